/*
 * Exercises DwarfGooglePlayGames against the sign-in stubs. There, connect() always succeeds on
 * the next main-loop turn, so tests call idle() to finish a connection and feed failures in by
 * hand through onConnectionFailed. Events are read back from native.log as type and result, and
 * each expected list is traced from the calls in its test.
 */
package com.syvolor.dwarf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.syvolor.dwarf.gameservice.DwarfGooglePlayGames;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.List;

/** Play Games on the sign-in stand-in; native.log shows the events "type result" that the game hears. */
@RunWith(RobolectricTestRunner.class)
public class DwarfGooglePlayGamesTest
{
	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<String> events(DwarfActivity activity) throws Exception
	{
		return DwarfHost.nativeCalls(activity, "onGameServiceEvent");
	}

	@Test
	public void signInConnectsOnceAndTheActivityStopDisconnects() throws Exception
	{
		ActivityController<? extends DwarfActivity> controller = DwarfHost.launch();
		DwarfGooglePlayGames games = controller.get().getGooglePlayGames();
		games.signInSilent();
		assertTrue(games.isConnecting());
		idle();
		assertTrue(games.isConnected());
		games.signInSilent();
		// The second signInSilent while connected adds no event. Pausing and stopping the activity
		// then disconnects and adds 0 1.
		controller.pause().stop();
		assertFalse(games.isConnected());
		assertEquals(Arrays.asList("0 0", "0 1"), events(controller.get()));
	}

	@Test
	public void aFailedSignInIsErrorUnknownWhenSilentAndIsResolvedInUIMode() throws Exception
	{
		DwarfActivity activity = DwarfHost.launch().get();
		DwarfGooglePlayGames games = activity.getGooglePlayGames();
		ConnectionResult resolvable = new ConnectionResult(4,
			PendingIntent.getActivity(activity, 0, new Intent("resolve"), PendingIntent.FLAG_IMMUTABLE));
		ShadowActivity shadow = shadowOf(activity);

		games.signInSilent();
		idle();
		// This drops the stub connection before the hand-fed failure arrives. In silent mode, even
		// a resolvable failure gives 0 5 and starts no resolution.
		games.onActivityStop();
		games.onConnectionFailed(resolvable);
		assertNull(shadow.getLastIntentSenderRequest());

		games.signInUI();
		idle();
		games.onActivityStop();
		// In UI mode, a failure without a resolution still gives 0 5. The resolvable failure that
		// follows starts the resolution under RC_SIGN_IN and adds no event.
		games.onConnectionFailed(new ConnectionResult(4, null));
		games.onConnectionFailed(resolvable);
		assertEquals(DwarfGooglePlayGames.RC_SIGN_IN, shadow.getLastIntentSenderRequest().requestCode);
		// Failures while the resolution is up are ignored.
		games.onConnectionFailed(resolvable);

		for (int result : new int[] {GamesActivityResultCodes.RESULT_APP_MISCONFIGURED,
				GamesActivityResultCodes.RESULT_LICENSE_FAILED, GamesActivityResultCodes.RESULT_SIGN_IN_FAILED,
				Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
			// These results give, in turn, 0 2, 0 4, 0 3 and 0 5. RESULT_OK reconnects instead,
			// and after idle() it adds 0 0.
			activity.onActivityResult(DwarfGooglePlayGames.RC_SIGN_IN, result, null);
		}
		idle();
		assertTrue(games.isConnected());
		assertEquals(Arrays.asList("0 0", "0 5", "0 0", "0 5", "0 2", "0 4", "0 3", "0 5", "0 0"), events(activity));
	}

	@Test
	public void signOutTellsHowTheSignOutEnded() throws Exception
	{
		DwarfActivity activity = DwarfHost.launch().get();
		DwarfGooglePlayGames games = activity.getGooglePlayGames();
		// Signing out while not connected gives 1 1, which differs from the 1 2 of a sign-out that
		// started while connected and then failed.
		games.signOut();

		games.signInSilent();
		idle();
		games.signOut();
		idle();
		assertFalse(games.isConnected());

		// Disconnected before the sign-out completes: the sign-out fails.
		games.signInSilent();
		idle();
		games.signOut();
		// This disconnects before the posted sign-out callback runs, so the stub reports status 1
		// and the event is 1 2. The sign-out before it succeeded with 1 0.
		games.onActivityStop();
		idle();
		assertEquals(Arrays.asList("1 1", "0 0", "1 0", "0 0", "1 2"), events(activity));
	}

	@Test
	public void achievementsAndLeaderboardsWorkWhileConnected() throws Exception
	{
		DwarfActivity activity = DwarfHost.launch().get();
		DwarfGooglePlayGames games = activity.getGooglePlayGames();
		ShadowActivity shadow = shadowOf(activity);
		games.unlockAchievement("early");
		games.incrementAchievement("early", 1);
		// While disconnected, none of these calls reaches the stub: nothing is unlocked, no steps
		// are added and no view is started.
		games.showAchievments();
		assertFalse(Games.Achievements.isUnlocked("early"));
		assertEquals(0, Games.Achievements.getSteps("early"));
		assertNull(shadow.getNextStartedActivityForResult());

		games.signInSilent();
		idle();
		games.unlockAchievement("first");
		games.incrementAchievement("steps", 2);
		games.incrementAchievement("steps", 3);
		assertTrue(Games.Achievements.isUnlocked("first"));
		// Steps add up in the stub: 2 + 3 = 5.
		assertEquals(5, Games.Achievements.getSteps("steps"));

		games.showAchievments();
		ShadowActivity.IntentForResult shown = shadow.getNextStartedActivityForResult();
		assertEquals(DwarfGooglePlayGames.RC_SHOWACHIEVMENT_INTENT, shown.requestCode);
		shadow.receiveResult(shown.intent, Activity.RESULT_CANCELED, null);
		games.showLeaderboards();
		shown = shadow.getNextStartedActivityForResult();
		assertEquals(DwarfGooglePlayGames.RC_SHOWLEADERBOARDS_INTENT, shown.requestCode);
		shadow.receiveResult(shown.intent, Activity.RESULT_CANCELED, null);
		// The views add 3 0 for achievements and 2 0 for leaderboards, both closed with
		// RESULT_CANCELED.
		assertEquals(Arrays.asList("0 0", "3 0", "2 0"), events(activity));
	}
}
