package com.google.android.gms.games;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the Play Games SDK, which is not served here; a sign-in service is not rebuilt.
 * Achievements are kept in memory, and the views are plain intents for startActivityForResult.
 */
public final class Games
{
	public static final String API = "games";
	public static final String SCOPE_GAMES = "games.scope";

	public static final class Achievements
	{
		private static final Set<String> s_Unlocked = new HashSet<String>();
		private static final Map<String, Integer> s_Steps = new HashMap<String, Integer>();

		public static Intent getAchievementsIntent(GoogleApiClient client)
		{
			return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
		}

		public static synchronized int getSteps(String id)
		{
			Integer steps = s_Steps.get(id);
			return steps == null ? 0 : steps;
		}

		public static synchronized void increment(GoogleApiClient client, String id, int numSteps)
		{
			s_Steps.put(id, getSteps(id) + numSteps);
		}

		public static synchronized boolean isUnlocked(String id)
		{
			return s_Unlocked.contains(id);
		}

		/**
		 * The stub ignores the client and records the unlock in static memory even when the client
		 * is not connected. The real call needs a connected client, and its achievements live with
		 * the Play Games service.
		 */
		public static synchronized void unlock(GoogleApiClient client, String id)
		{
			s_Unlocked.add(id);
		}
	}

	public static final class Leaderboards
	{
		public static Intent getAllLeaderboardsIntent(GoogleApiClient client)
		{
			return new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS");
		}
	}

	/**
	 * The sign-out completes on the main thread; it succeeds while the client is still connected
	 * then, and fails with status code 1 otherwise.
	 */
	public static PendingResult<Status> signOut(final GoogleApiClient client)
	{
		return new PendingResult<Status>() {
			@Override
			public void setResultCallback(final ResultCallback<Status> callback, long time, TimeUnit units)
			{
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run()
					{
						callback.onResult(new Status(client.isConnected() ? 0 : 1));
					}
				});
			}
		};
	}
}
