/*
 * Worker thread started by ConnectionListener once a Live sign-in reaches CONNECTED. Its run hands
 * the session's refresh token and access token to the listener's activity through onPeerConnected.
 */
package com.peltevo.multiexplorador;

class ConnectedThread extends Thread
{

	final ConnectionListener	listener;
	private final com.microsoft.live.LiveConnectSession	connection;

	ConnectedThread(final ConnectionListener listener,
			final com.microsoft.live.LiveConnectSession connection)
	{
		this.listener = listener;
		this.connection = connection;
	}

	@Override
	public void run()
	{
		final ExploradorActivity host = this.listener.activity;
		host.onPeerConnected(connection.getRefreshToken(), connection.getAccessToken());
	}
}
