/*
 * Stand-in for Google Play services' sign-in (com.google.android.gms.auth.GoogleAuthUtil), which no
 * registry serves: GoogleAccountCredential asks it for the account's OAuth token. It hands back a
 * token named after the account and the scope; the Drive stand-in server takes any bearer token.
 */
package com.google.android.gms.auth;

import android.content.Context;

public final class GoogleAuthUtil {
	private GoogleAuthUtil() {
	}

	public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
		if (accountName == null) {
			throw new GoogleAuthException("no account");
		}
		return "token:" + accountName + ":" + scope;
	}

	public static void invalidateToken(Context context, String token) {
	}
}
