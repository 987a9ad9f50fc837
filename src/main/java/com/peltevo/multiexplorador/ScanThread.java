/*
 * Explores the shared explorePath with exploreFilter on a background thread. A result other than
 * -20 posts updateRunnable, dismisses the dialog and expands the path with -1 and 10. A result of
 * -20 dismisses the dialog and posts errorRunnable.
 */
package com.peltevo.multiexplorador;

import android.app.ProgressDialog;

class ScanThread extends Thread
{

	final ExploradorActivity	activity;
	private final ProgressDialog dialog;

	ScanThread(final ExploradorActivity activity, final ProgressDialog dialog)
	{
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public void run()
	{
		try
		{
			if (activity.explore(ExploradorActivity.explorePath, ExploradorActivity.exploreFilter, false, true) != -20)
			{
				ExploradorActivity.handler.post(activity.updateRunnable);
				this.dialog.dismiss();
				// expandir
				activity.expand(ExploradorActivity.explorePath, -1, 10);
			}
			else
			{
				this.dialog.dismiss();
				ExploradorActivity.handler.post(activity.errorRunnable);
			}
		}
		catch (final Exception e)
		{
		}
	}
}
