/*
 * Stand-in for the Live SDK's session (com.microsoft.live): the tokens a sign-in hands back.
 */
package com.microsoft.live;

public class LiveConnectSession {
	private final String accessToken;
	private final String refreshToken;

	public LiveConnectSession(String accessToken, String refreshToken) {
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}
}
