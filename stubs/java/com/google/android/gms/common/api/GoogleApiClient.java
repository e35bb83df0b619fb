package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

/**
 * Stand-in for the Play Games SDK, which is not served here; a sign-in service is not rebuilt.
 * connect() always succeeds: the client is connecting until the main thread runs the connection,
 * which then calls onConnected.
 */
public class GoogleApiClient
{
	public interface ConnectionCallbacks
	{
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder
	{
		private final ConnectionCallbacks m_Callbacks;

		/**
		 * This stub never calls the listener, because connect() always succeeds. The real client
		 * reports failed connections to it, and its addApi takes an Api object, not a String.
		 */
		public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener listener)
		{
			m_Callbacks = callbacks;
		}

		public Builder addApi(String api)
		{
			return this;
		}

		public Builder addScope(String scope)
		{
			return this;
		}

		public GoogleApiClient build()
		{
			return new GoogleApiClient(m_Callbacks);
		}
	}

	private final ConnectionCallbacks m_Callbacks;
	private final Handler m_Handler = new Handler(Looper.getMainLooper());
	private boolean m_bConnected;
	private boolean m_bConnecting;

	private GoogleApiClient(ConnectionCallbacks callbacks)
	{
		m_Callbacks = callbacks;
	}

	public void connect()
	{
		if (m_bConnected || m_bConnecting)
		{
			return;
		}

		m_bConnecting = true;
		m_Handler.post(new Runnable() {
			@Override
			public void run()
			{
				if (m_bConnecting)
				{
					m_bConnecting = false;
					m_bConnected = true;
					m_Callbacks.onConnected(null);
				}
			}
		});
	}

	public void disconnect()
	{
		m_bConnecting = false;
		m_bConnected = false;
	}

	public boolean isConnected()
	{
		return m_bConnected;
	}

	public boolean isConnecting()
	{
		return m_bConnecting;
	}
}
