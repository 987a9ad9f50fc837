/*
 * Stand-in for the Dropbox SDK's Android session (com.dropbox.client2.android.AndroidAuthSession),
 * which no registry serves: the rest of the SDK (org.syncloud:dropbox-client) takes it as its session.
 * Only what the project calls is here: the constructors and the token pair of AbstractSession.
 */
package com.dropbox.client2.android;

import com.dropbox.client2.session.AbstractSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;

public class AndroidAuthSession extends AbstractSession {
	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type) {
		super(appKeyPair, type);
	}

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type, AccessTokenPair accessTokenPair) {
		super(appKeyPair, type, accessTokenPair);
	}
}
