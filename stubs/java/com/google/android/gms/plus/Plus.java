package com.google.android.gms.plus;

/**
 * Stand-in for the Play Games SDK's Plus API, which is not served here: the names the client is
 * built with.
 */
public final class Plus
{
	/**
	 * Plain strings in this stub, whereas the Play services library declares API as an Api object
	 * and SCOPE_PLUS_LOGIN as a Scope.
	 */
	public static final String API = "plus";
	public static final String SCOPE_PLUS_LOGIN = "plus.login";
}
