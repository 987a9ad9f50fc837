/*
 * Renames a remote file or folder on a background thread through CollectionClient.updateEntry with
 * the shared authToken, choosing the operation string by isFolder. A status above 299, or any
 * exception, shows the rename error.
 */
package com.peltevo.multiexplorador;

import com.peltevo.multiexplorador.api.CollectionClient;

class SscRenameThread extends Thread
{

	final ExploradorActivity	activity;
	private final boolean		isFolder;
	private final String		oldName,
			newName;

	SscRenameThread(final ExploradorActivity activity,
			final boolean isFolder,
			final String oldName,
			final String newName)
	{
		this.activity = activity;
		this.isFolder = isFolder;
		this.oldName = oldName;
		this.newName = newName;
	}

	@Override
	public void run()
	{

		try
		{
			// For example, with isFolder true the call sends renombrarCarpeta, and a 404 reply is
			// above 299, so the error is shown.
			if ((this.isFolder ? CollectionClient.updateEntry(this.newName, this.oldName, "renombrarCarpeta",
					ExploradorActivity.authToken)
					:
					CollectionClient.updateEntry(this.newName, this.oldName, "renombrarFichero",
							ExploradorActivity.authToken)).getStatusCode() > 299)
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
