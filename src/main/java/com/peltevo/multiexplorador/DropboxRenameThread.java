/*
 * Moves or renames a remote entry from origen to destino through remoteApi on a background thread;
 * only a thrown exception shows the rename error, and success shows nothing.
 */
package com.peltevo.multiexplorador;

class DropboxRenameThread extends Thread
{

	final ExploradorActivity	activity;
	private final String		origen, destino;

	DropboxRenameThread(final ExploradorActivity activity,
			final String orig, final String dest)
	{
		this.activity = activity;
		this.origen = orig;
		this.destino = dest;
	}

	@Override
	public void run()
	{
		try
		{
			// Any exception shows the rename error.
			ExploradorActivity.remoteApi.move(origen, destino);
		}
		catch (final Exception e)
		{
			activity.showMessage(activity.getResources().getString(R.string.eRenombrar));
		}
	}
}
