package com.bda.controller;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the game-controller SDK, which is not served here; a controller is a device. It only
 * logs, under the tag "Controller", the pause and resume that the activity passes on to it.
 */
public class Controller
{
	private static final String LOG_TAG = "Controller";

	private static Controller s_Instance;

	public static synchronized Controller getInstance(Context context)
	{
		if (s_Instance == null)
		{
			s_Instance = new Controller();
		}

		return s_Instance;
	}

	public void onPause()
	{
		Log.i(LOG_TAG, "onPause");
	}

	public void onResume()
	{
		Log.i(LOG_TAG, "onResume");
	}
}
