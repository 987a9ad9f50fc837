package com.peltevo.multiexplorador;

class ConnectionListener implements com.b.a.t
{

	final ExploradorActivity	activity;

	ConnectionListener(final ExploradorActivity activity)
	{
		this.activity = activity;
	}

	/**
	 * Messages are ignored here, and only the state callback acts.
	 */
	@Override
	public void a(final com.b.a.s jugMsg, final Object obj)
	{
	}

	@Override
	public void a(final com.b.a.w state, final com.b.a.u conn,
			final Object obj)
	{
		// Only CONNECTED starts a thread, and every other state is ignored.
		if (state == com.b.a.w.CONNECTED)
		{
			new ConnectedThread(this, conn).start();
		}
	}
}
