/*
 * Opens a path on a background thread through openPath with the code 24, then posts updateRunnable
 * to the handler; an exception is swallowed and nothing is posted.
 */
package com.peltevo.multiexplorador;

class OpenFolderThread extends Thread
{

	final ExploradorActivity	activity;
	private final String		path;

	OpenFolderThread(final ExploradorActivity activity, final String pathAux)
	{
		this.activity = activity;
		this.path = pathAux;
	}

	@Override
	public void run()
	{
		try
		{
			activity.openPath(this.path, 24);
			ExploradorActivity.handler.post(activity.updateRunnable);
		}
		catch (final Exception e)
		{
		}
	}
}
