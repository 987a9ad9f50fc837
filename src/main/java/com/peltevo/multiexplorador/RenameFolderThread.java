/*
 * Renames through the activity's fileClient on a background thread. A false return or an exception
 * shows the rename error, while true shows nothing.
 */
package com.peltevo.multiexplorador;

class RenameFolderThread extends Thread
{

	final ExploradorActivity	activity;
	private final String		oldName,
			newName;

	RenameFolderThread(final ExploradorActivity activity, final String oldName,
			final String newName)
	{
		this.activity = activity;
		this.oldName = oldName;
		this.newName = newName;
	}

	@Override
	public void run()
	{
		try
		{
			if (!activity.fileClient.rename(this.oldName, this.newName))
			{
				activity.showMessage(activity.getResources().getString(R.string.eRenombrar));
			}
		}
		catch (final Exception e)
		{
			activity.showMessage(activity.getResources().getString(R.string.eRenombrar));
		}
	}
}
