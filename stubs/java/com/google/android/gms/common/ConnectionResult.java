package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

/**
 * Stand-in for the Play Games SDK, which is not served here: why a connection failed, with the
 * pending intent, if any, that lets the player resolve it.
 */
public class ConnectionResult
{
	private final int m_ErrorCode;
	private final PendingIntent m_Resolution;

	public ConnectionResult(int errorCode, PendingIntent resolution)
	{
		m_ErrorCode = errorCode;
		m_Resolution = resolution;
	}

	public boolean hasResolution()
	{
		return m_Resolution != null;
	}

	/**
	 * Starts the resolution; its outcome comes back to the activity's onActivityResult under
	 * requestCode.
	 */
	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException
	{
		if (m_Resolution != null)
		{
			activity.startIntentSenderForResult(m_Resolution.getIntentSender(), requestCode, null, 0, 0, 0);
		}
	}

	@Override
	public String toString()
	{
		return "ConnectionResult{errorCode=" + m_ErrorCode + ", resolution=" + m_Resolution + "}";
	}
}
