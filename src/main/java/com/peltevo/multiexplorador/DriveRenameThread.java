package com.peltevo.multiexplorador;

import com.peltevo.multiexplorador.api.DriveHelper;

class DriveRenameThread extends Thread
{

	final ExploradorActivity	activity;
	private final String		name,
			path;

	DriveRenameThread(final ExploradorActivity activity,
			final String name, final String path)
	{
		this.activity = activity;
		this.name = name;
		this.path = path;
	}

	@Override
	public void run()
	{

		try
		{
			// Success requires the returned title to equal the requested name. Any mismatch
			// shows the rename error.
			if (!DriveHelper.renameFile(this.name, this.path,
					ExploradorActivity.driveService).getTitle().equals(this.name))
			{
				activity.showMessage(activity.getResources().getString(R.string.eRenombrar));
			}
		}
		catch (final com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException e)
		{
			// The exception's Intent is launched with request code 23 before the error message is
			// shown.
			activity.startActivityForResult(e.getIntent(),
					23);
			activity.showMessage(activity.getResources().getString(R.string.eRenombrar));
		}
		catch (final Exception e)
		{
			activity.showMessage(activity.getResources().getString(R.string.eRenombrar));
		}
	}
}
