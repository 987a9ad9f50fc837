package com.peltevo.multiexplorador;

class ConnectedThread extends Thread
{

	final ConnectionListener	listener;
	private final com.b.a.u	connection;

	ConnectedThread(final ConnectionListener listener,
			final com.b.a.u connection)
	{
		this.listener = listener;
		this.connection = connection;
	}

	@Override
	public void run()
	{
		final ExploradorActivity host = this.listener.activity;
		// onPeerConnected runs on this new thread, not on the thread that delivered the state
		// callback.
		host.onPeerConnected(connection.b(), connection.a());
	}
}
