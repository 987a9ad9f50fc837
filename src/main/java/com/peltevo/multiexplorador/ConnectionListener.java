/*
 * Receives Live authentication callbacks on behalf of an activity. Errors are ignored, and only a
 * CONNECTED status starts a ConnectedThread that passes the session's tokens on.
 */
package com.peltevo.multiexplorador;

class ConnectionListener implements com.microsoft.live.LiveAuthListener
{

	final ExploradorActivity	activity;

	ConnectionListener(final ExploradorActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onAuthError(final com.microsoft.live.LiveAuthException exception, final Object obj)
	{
	}

	@Override
	public void onAuthComplete(final com.microsoft.live.LiveStatus state, final com.microsoft.live.LiveConnectSession conn,
			final Object obj)
	{
		// Any other status does nothing, so no tokens reach the activity.
		if (state == com.microsoft.live.LiveStatus.CONNECTED)
		{
			new ConnectedThread(this, conn).start();
		}
	}
}
