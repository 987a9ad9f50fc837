/*
 * Stand-in for the Live SDK's sign-in client (com.microsoft.live), which no registry serves. It shows
 * no screen: login hands the listener at once a connected session with a new token, the same value as
 * access and refresh token (the Live stand-in server, standin.LiveServer, keeps an account's files
 * under its token).
 */
package com.microsoft.live;

import android.app.Activity;
import android.content.Context;

import java.util.UUID;

public class LiveAuthClient {
	public LiveAuthClient(Context context, String clientId) {
	}

	public void login(Activity activity, Iterable<String> scopes, LiveAuthListener listener) {
		String token = "live" + UUID.randomUUID().toString().replace("-", "");
		listener.onAuthComplete(LiveStatus.CONNECTED, new LiveConnectSession(token, token), null);
	}
}
