package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the Play Games SDK, which is not served here: a result that a call hands on to its
 * callback later, on the main thread.
 */
public interface PendingResult<R>
{
	void setResultCallback(ResultCallback<R> callback, long time, TimeUnit units);
}
