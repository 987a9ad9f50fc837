/*
 * Background worker that walks the shared selection and removes each Drive item through
 * DriveHelper. It then drops cached entries under currentDrivePath, empties the list and the
 * selection, and posts list-refresh and after-delete runnables to the UI handler. Items that fail
 * are reported and taken out of the selection during the loop.
 */
package com.peltevo.multiexplorador;

import android.app.ProgressDialog;
import com.peltevo.multiexplorador.api.DriveHelper;
import com.peltevo.multiexplorador.database.ExplorerDatabase;

/**
 * Worker for the Drive selection. Items under the account's trash folder are passed to
 * DriveHelper.deleteFile; all others go to DriveHelper.trashFile.
 */
class DeleteDriveFilesThread extends Thread
{
    private final ProgressDialog dialog;

    final ExploradorActivity activity;

    DeleteDriveFilesThread(final ExploradorActivity activity, final ProgressDialog dialog)
	{
        super();
        this.activity = activity;
		this.dialog = dialog;
	}

	public void run()
	{
		try
		{
			//Borrar archivos seleccionados (Papelera)
			for (int i=0; i<ExploradorActivity.selectedItems.size(); i++)
			{
				// The getType() value of a selected item is used as the Drive id handed to
				// DriveHelper.
				final String itemId = ExploradorActivity.selectedItems.get(i).getType();
				
				try
				{
					// Items under the account's trash folder are deleted for good.
					if (ExploradorActivity.selectedItems.get(i).getPath().startsWith("gdv://" + ExploradorActivity.googleDriveRoot + "/" + activity.getResources().getString(R.string.tPapeleraSSC) + "/"))
					{
						DriveHelper.deleteFile(itemId, ExploradorActivity.driveService);
					}
					else
					{
						DriveHelper.trashFile(itemId, ExploradorActivity.driveService);
					}
				}
				catch(Exception e)
				{
					activity.showMessage(activity.getResources().getString(R.string.eBorrar)+ExploradorActivity.selectedItems.get(i).getPath());
					// Removing the failed item shifts the next one into slot i, so i is stepped
					// back. With three items and a failure at index 1, the loop next reads the
					// former index 2 at index 1.
					ExploradorActivity.selectedItems.remove(i);
					i--;
				}
			}
			ExplorerDatabase ed = new ExplorerDatabase(activity, "multiexplorador.db", null, 12);
			ed.deleteTamanosByPrefix(ExploradorActivity.currentDrivePath);
			ed.closeDatabase();
			ExploradorActivity.listItems.clear();
			ExploradorActivity.handler.post(activity.updateListRunnable);
			dialog.dismiss();
			ExploradorActivity.selectedCount = 0;
			ExploradorActivity.selectedItems.clear();
			ExploradorActivity.handler.post(activity.afterDriveDeleteRunnable);
		}
		catch(Exception e)
		{
			//No controlado
		}
	}

}
