package com.google.android.gms.common.api;

/**
 * Stand-in for the Play Games SDK, which is not served here: the outcome of a call, where status
 * code 0 is a success.
 */
public class Status
{
	private final int m_StatusCode;

	public Status(int statusCode)
	{
		m_StatusCode = statusCode;
	}

	public boolean isSuccess()
	{
		return m_StatusCode == 0;
	}
}
