package com.google.android.gms.games;

/**
 * Stand-in for the Play Games SDK, which is not served here: the result codes that a sign-in
 * resolution returns to the activity beside Activity.RESULT_OK and RESULT_CANCELED.
 */
public final class GamesActivityResultCodes
{
	public static final int RESULT_SIGN_IN_FAILED = 10002;
	public static final int RESULT_LICENSE_FAILED = 10003;
	public static final int RESULT_APP_MISCONFIGURED = 10004;
}
