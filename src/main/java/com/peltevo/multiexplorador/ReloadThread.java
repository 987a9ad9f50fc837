/*
 * Rebuilds the activity's contents on a background thread, then posts updateRunnable; an exception
 * is swallowed and the post is skipped.
 */
package com.peltevo.multiexplorador;

class ReloadThread extends Thread
{

	final ExploradorActivity	activity;

	ReloadThread(final ExploradorActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void run()
	{
		try
		{
			activity.rebuildContents();
			ExploradorActivity.handler.post(activity.updateRunnable);
		}
		catch (final Exception e)
		{
		}
	}
}
