package com.google.android.gms.common.api;

/**
 * Stand-in for the Play Games SDK, which is not served here: receives a PendingResult's result.
 */
public interface ResultCallback<R>
{
	void onResult(R result);
}
