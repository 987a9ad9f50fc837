/*
 * Scans for SMB servers on a background thread, but only when the shared smbServers list is empty.
 * An explore result of -20 posts errorRunnable, while any other result, or a non-empty list, posts
 * updateRunnable; each branch dismisses the dialog.
 */
package com.peltevo.multiexplorador;

import android.app.ProgressDialog;

class ScanSmbThread extends Thread
{

	final ExploradorActivity	activity;
	private final ProgressDialog dialog;

	ScanSmbThread(final ExploradorActivity activity, final ProgressDialog dialog)
	{
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public void run()
	{
		// An exception is swallowed before any post or dismissal happens.
		try
		{
			if (ExploradorActivity.smbServers.size() == 0)
			{
				if (activity.explore("smb://", "smbraiz/*", true, true) != -20)
				{
					ExploradorActivity.handler.post(activity.updateRunnable);
					this.dialog.dismiss();
				}
				else
				{
					this.dialog.dismiss();
					ExploradorActivity.handler.post(activity.errorRunnable);
				}
			}
			else
			{
				this.dialog.dismiss();
				ExploradorActivity.handler.post(activity.updateRunnable);
			}
		}
		catch (final Exception e)
		{
		}
	}
}
