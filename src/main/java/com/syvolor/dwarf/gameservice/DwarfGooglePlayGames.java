package com.syvolor.dwarf.gameservice;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.plus.Plus;
import com.syvolor.dwarf.DwarfActivity;

import java.util.concurrent.TimeUnit;

/**
 * Wraps GoogleApiClient for sign-in, achievements and leaderboards. Outcomes go to native code
 * through onGameServiceEvent, but only when getNativeApp() is non-zero.
 */
public class DwarfGooglePlayGames implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener
{

	//-----------------------------------------------------------------------------------------------
	// Constants
	//-----------------------------------------------------------------------------------------------
	
	private static final String LOG_VERBOSE_TAG = "DwarfGooglePlayGames";
	
	/**
	 * Request codes passed to startActivityForResult and startResolutionForResult.
	 * onActivityResult dispatches on them, so they must differ from any other request codes the
	 * activity uses.
	 */
	public static final int RC_SIGN_IN = 9001;
	public static final int RC_SHOWLEADERBOARDS_INTENT = 9002;
	public static final int RC_SHOWACHIEVMENT_INTENT = 9003;

	/**
	 * Result values for EventType_Disconnected. The native side must use the same numbers.
	 */
	public static final int DisconnectResponse_Success = 0;
	public static final int DisconnectResponse_AlreadyDisconnected = 1;
	public static final int DisconnectResponse_ErrorUnknown = 2;

	/**
	 * Result values for EventType_Connected. The native side must use the same numbers.
	 */
	public static final int ConnectResponse_Success = 0;
	public static final int ConnectResponse_AlreadyConnected = 1;
	public static final int ConnectResponse_AppMisconfigured = 2;
	public static final int ConnectResponse_SignInFailed = 3;
	public static final int ConnectResponse_LicenseFailed = 4;
	public static final int ConnectResponse_ErrorUnknown = 5;

	/**
	 * Event types sent to native code. The dismissed events always carry result 0.
	 */
	public static final int EventType_Connected = 0;
	public static final int EventType_Disconnected = 1;
	public static final int EventType_LeaderboardsDismissed = 2;
	public static final int EventType_AchievmentsDismissed = 3;

	//-----------------------------------------------------------------------------------------------
	// Vars
	//-----------------------------------------------------------------------------------------------

	private DwarfActivity m_Activity;

	private boolean m_bVerbose = true;

	private GoogleApiClient m_GoogleApiClient;

	/** Modes the client can be in **/
	enum SignInMode
	{
		/**
		 * In Silent mode failures are reported without UI. In UI mode a failure with a resolution
		 * starts the resolution flow.
		 */
		SignInMode_Silent, SignInMode_UI
	};

	/**
	 * Constructor
	 * 
	 * @param activity
	 */
	public DwarfGooglePlayGames(DwarfActivity activity)
	{
		this.m_Activity = activity;

	} // end DwarfGooglePlayGames()

	
	//-----------------------------------------------------------------------------------------------
	// JNI Methods
	//-----------------------------------------------------------------------------------------------
	
	/**
	 * Game service event sent to the native app
	 * 
	 * @param nativeApp
	 */
	private native void onGameServiceEvent(int nativeApp, int eventType, int result);

	
	
	//-----------------------------------------------------------------------------------------------
	// Private Members
	//-----------------------------------------------------------------------------------------------

	/** Sign-in mode of the current attempt **/
	private SignInMode m_SignInMode = SignInMode.SignInMode_Silent;

	/** Set while a connection failure resolution is in progress **/
	private boolean m_bResolvingConnectionFailure = false;

	/**
	 * Output logging info when verbose
	 * 
	 * @param message
	 */
	private void logVerbose(String message)
	{
		if (m_bVerbose)
		{
			Log.v(LOG_VERBOSE_TAG, message);
		}
	} // end logVerbose()

	/**
	 * Sigin to Google Play
	 * 
	 * @param signInMode
	 *            whether the UI may prompt the client
	 */
	private void signIn(SignInMode signInMode)
	{
		this.m_SignInMode = signInMode;
		// A new attempt clears any stale resolving flag so that failures from this attempt are not
		// ignored.
		m_bResolvingConnectionFailure = false;

		// Only create the client once
		if (m_GoogleApiClient == null)
		{
			// Built once with this object as both callbacks. The APIs and scopes are fixed at the
			// first sign-in, and later calls reuse the client.
			m_GoogleApiClient = new GoogleApiClient.Builder(m_Activity, this,
					this).addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN)
					.addApi(Games.API).addScope(Games.SCOPE_GAMES).build();
		}

		// When already connected, onConnected will not fire again, so the game is told
		// AlreadyConnected directly.
		if (m_GoogleApiClient.isConnected() == false)
		{
			m_GoogleApiClient.connect();
		}
		else
		{
			// let the game know it is already connected
			int nativeApp = m_Activity.getNativeApp();
			// Zero means there is no native app to notify, and the event is dropped.
			if (nativeApp != 0)
			{
				onGameServiceEvent(nativeApp, EventType_Connected, ConnectResponse_AlreadyConnected);
			}
		}

	} // end signIn()

	
	//-----------------------------------------------------------------------------------------------
	// Public Methods
	//-----------------------------------------------------------------------------------------------

	/**
	 * Increment an achievment by numberStpes
	 * 
	 * @param achivmentId
	 * @param numberSteps
	 */
	public void incrementAchievement(String achivmentId, int numberSteps)
	{
		logVerbose("incrementAchievement: " + achivmentId + " " + numberSteps);

		// While disconnected the increment is dropped, not queued.
		if (isConnected())
		{
			Games.Achievements.increment(m_GoogleApiClient, achivmentId,
					numberSteps);
		}
		else
		{
			logVerbose("incrementAchievement: disconnected!");
		}
	} // end incrementAchievment()

	/**
	 * Check if we are connected
	 * 
	 * @return are we connected right now
	 */
	public boolean isConnected()
	{
		boolean result = false;

		if (m_GoogleApiClient != null)
		{
			result = m_GoogleApiClient.isConnected();
		}

		return result;
	} // end isConnected()

	/**
	 * Check if we are currently connecting
	 * 
	 * @return are we in the process of connecting
	 */
	public boolean isConnecting()
	{
		boolean result = false;

		if (m_GoogleApiClient != null)
		{
			result = m_GoogleApiClient.isConnecting();
		}

		return result;
	} // end isConnecting()

	/**
	 * The activity must forward its results here, or dismiss events and sign-in resolutions are
	 * never handled.
	 */
	public void onActivityResult(int request, int response, Intent data)
	{
		// any pending resolution has finished
		m_bResolvingConnectionFailure = false;
		if (m_GoogleApiClient == null)
		{
			// Before any sign-in there is no client, and dismiss events are not reported.
			return;
		}

		int nativeApp = m_Activity.getNativeApp();
		
		if (request == RC_SHOWLEADERBOARDS_INTENT)
		{
			if (nativeApp != 0)
			{
				onGameServiceEvent(nativeApp, EventType_LeaderboardsDismissed, 0);				
			}
		}
		else if (request == RC_SHOWACHIEVMENT_INTENT)
		{
			if (nativeApp != 0)
			{
				onGameServiceEvent(nativeApp, EventType_AchievmentsDismissed, 0);					
			}
		}
		else if (request == RC_SIGN_IN)
		{
			// the resolution succeeded, so connect again
			if (response == Activity.RESULT_OK)
			{
				// The outcome arrives later through onConnected or onConnectionFailed.
				m_GoogleApiClient.connect();
			}
			else 
			{
				// map the failure to a connect response for the game
				int connectResponse = ConnectResponse_ErrorUnknown;
				// Cancellation and any other code not listed become ConnectResponse_ErrorUnknown.
				switch (response)
				{
				case GamesActivityResultCodes.RESULT_APP_MISCONFIGURED:
				{
					connectResponse = ConnectResponse_AppMisconfigured;
				} break;
				case GamesActivityResultCodes.RESULT_LICENSE_FAILED:
				{
					connectResponse = ConnectResponse_LicenseFailed; 
				} break;
				case GamesActivityResultCodes.RESULT_SIGN_IN_FAILED:
				{
					connectResponse = ConnectResponse_SignInFailed;
					
				} break;
				default:
					break;
					
				}

				if (nativeApp != 0)
				{
					onGameServiceEvent(nativeApp, EventType_Connected, connectResponse);
				}
			}
		}
	} // end onActivityResult()

	public void onActivityStart()
	{

	} // end onActivityStart()

	/**
	 * The client is disconnected on stop. onActivityStart does nothing, so the game must sign in
	 * again to reconnect.
	 */
	public void onActivityStop()
	{
		if (isConnected())
		{
			m_GoogleApiClient.disconnect();
		}
	} // end onActivityStop();

	/**
	 * The client has successfully connected
	 */
	@Override
	public void onConnected(Bundle connectionHint)
	{
		logVerbose("GoogleApiClient.onConnected()");
		int nativeApp = m_Activity.getNativeApp();
		if (nativeApp != 0)
		{
			onGameServiceEvent(nativeApp, EventType_Connected, ConnectResponse_Success);
		}
	} // end onConnected()

	/**
	 * Connection has failed in its current configuration Certain configurations
	 * will show a GUI prompt encouraging the client to perform some action to
	 * fix the failed connection
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result)
	{
		logVerbose("GoogleApiClient.onConnectionFailed(): " + result);

		// While the resolution UI is up, further failures are ignored. The flag is cleared by
		// onActivityResult, signIn and signOut.
		if (m_bResolvingConnectionFailure)
		{
			logVerbose("onConnectionFailed() ignoring connection failure; already resolving.");
			return;
		}

		// Silent mode, or a failure without a resolution, is reported as
		// ConnectResponse_ErrorUnknown.
		if (m_SignInMode == SignInMode.SignInMode_UI && result.hasResolution())
		{
			try
			{
				// Set before starting the resolution so that failures arriving meanwhile are
				// ignored.
				m_bResolvingConnectionFailure = true;
				result.startResolutionForResult(m_Activity, RC_SIGN_IN);
			}
			catch (IntentSender.SendIntentException e)
			{
				// If the resolution intent cannot be sent, connecting is simply tried again.
				m_GoogleApiClient.connect();
			}
		}
		else
		{
			// let the game know it failed to connect
			int nativeApp = m_Activity.getNativeApp();
			if (nativeApp != 0)
			{
				onGameServiceEvent(nativeApp, EventType_Connected, ConnectResponse_ErrorUnknown);
			}
		}

	} // end onConnecitonFailed()

	/**
	 * Connection was interrupted, just try and reconnect
	 * 
	 * @param cause
	 */
	@Override
	public void onConnectionSuspended(int cause)
	{
		logVerbose("GoogleApiClient.onConnectionSuspended()");

		// A suspended connection is reconnected at once, and the game receives no event.
		m_GoogleApiClient.connect();
	} // end onConnectionSuspended()

	/**
	 * Show the Achievment view
	 */
	public void showAchievments()
	{
		logVerbose("showAchievments()");

		if (isConnected())
		{
			// Closing the view returns through onActivityResult, which sends
			// EventType_AchievmentsDismissed.
			m_Activity.startActivityForResult(Games.Achievements
					.getAchievementsIntent(m_GoogleApiClient),
					RC_SHOWACHIEVMENT_INTENT);
		}

	} // end showAchievements()

	/**
	 * Show the Leaderboard view with all leaderboards
	 */
	public void showLeaderboards()
	{
		logVerbose("GameSerivces showLeaderboards()");

		if (isConnected())
		{
			// Closing the view returns through onActivityResult, which sends
			// EventType_LeaderboardsDismissed.
			m_Activity.startActivityForResult(
					Games.Leaderboards.getAllLeaderboardsIntent(m_GoogleApiClient),
							RC_SHOWLEADERBOARDS_INTENT);
		}
	} // end showLeaderboards()

	/**
	 * Sign in without prompting the user to resolve connection failures
	 */
	public void signInSilent()
	{
		signIn(SignInMode.SignInMode_Silent);
	} // end signInSilent()

	/**
	 * Sign in, prompting the user through the UI to resolve connection failures
	 */
	public void signInUI()
	{
		signIn(SignInMode.SignInMode_UI);
	} // end signInUI()

	/**
	 * Sign the user out from the play client
	 */
	public void signOut()
	{
		m_bResolvingConnectionFailure = false;

		if (isConnected())
		{
			// The event and disconnect wait for the sign-out result, or at most 10 seconds.
			PendingResult<Status> result = Games.signOut(m_GoogleApiClient);

			result.setResultCallback(new ResultCallback<Status>() {

				@Override
				public void onResult(Status status)
				{
					int nativeApp = m_Activity.getNativeApp();
					if (nativeApp != 0)
					{
						// A failed or timed-out sign-out is told to the game as ErrorUnknown.
						onGameServiceEvent(nativeApp, EventType_Disconnected, status.isSuccess()
								? DisconnectResponse_Success : DisconnectResponse_ErrorUnknown);
					}

					// The disconnect comes after the notification, so the native side hears of the
					// sign-out first.
					m_GoogleApiClient.disconnect();
				}
			}, 10, TimeUnit.SECONDS);

		}
		else
		{
			int nativeApp = m_Activity.getNativeApp();
			if (nativeApp != 0)
			{
				onGameServiceEvent(nativeApp, EventType_Disconnected, DisconnectResponse_AlreadyDisconnected);
			}
		}
	} // end signOut()

	/**
	 * Unlock the given achievment
	 * 
	 * @param achivementId
	 */
	public void unlockAchievement(String achivementId)
	{
		logVerbose("unlockAchievement: " + achivementId);

		if (isConnected())
		{
			// While disconnected the unlock is dropped, not queued.
			Games.Achievements.unlock(m_GoogleApiClient, achivementId);
		}
		else
		{
			logVerbose("unlockAchievement: disconnected!");
		}
	} // end unlockAchievement()

} // end DwarfGooglePlayGames
