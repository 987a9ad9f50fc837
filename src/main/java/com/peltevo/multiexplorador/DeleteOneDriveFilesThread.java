/*
 * Background worker that deletes every selected Live item with LiveApi.deleteItem and reports and
 * drops each item that fails. It then clears cached entries under currentLivePath, empties the
 * list and the selection, and posts the refresh and after-delete runnables to the UI handler.
 */
package com.peltevo.multiexplorador;

import android.app.ProgressDialog;
import com.peltevo.multiexplorador.api.LiveApi;
import com.peltevo.multiexplorador.api.ApiResponse;
import com.peltevo.multiexplorador.database.ExplorerDatabase;

/**
 * Worker that sends one LiveApi.deleteItem request per selected Live item. It then drops cached
 * sizes and resets the selection.
 */
class DeleteOneDriveFilesThread extends Thread
{
    private final ProgressDialog dialog;

    final ExploradorActivity activity;

    DeleteOneDriveFilesThread(final ExploradorActivity activity, final ProgressDialog dialog)
	{
        super();
        this.activity = activity;
		this.dialog = dialog;
	}

	public void run()
	{
		try
		{
			//Borrar archivos seleccionados (Resto)
			for (int i=0; i<=ExploradorActivity.selectedItems.size()-1; i++)
			{
				final String itemId = ExploradorActivity.selectedItems.get(i).getType(); 
				
				try
				{
					//Borrar
					ApiResponse rt = LiveApi.deleteItem(itemId, ExploradorActivity.liveToken);
					// Any status above 299 counts as a failure, so 200 or 204 pass while 404 is
					// reported. A thrown exception takes the same path below.
					if (rt.getStatusCode() > 299)
					{
						activity.showMessage(activity.getResources().getString(R.string.eBorrar)+ExploradorActivity.selectedItems.get(i).getPath());
						ExploradorActivity.selectedItems.remove(i);
						//reset i
						i--;
					}
				}
				catch(Exception e)
				{
					activity.showMessage(activity.getResources().getString(R.string.eBorrar)+ExploradorActivity.selectedItems.get(i).getPath());
					ExploradorActivity.selectedItems.remove(i);
					//reset i
					i--;
				}
			}
			// Database entries matching the current Live path prefix are removed before the list
			// is rebuilt.
			ExplorerDatabase ed = new ExplorerDatabase(activity, "multiexplorador.db", null, 12);
			ed.deleteTamanosByPrefix(ExploradorActivity.currentLivePath);
			ed.closeDatabase();
			ExploradorActivity.listItems.clear();
			ExploradorActivity.handler.post(activity.updateListRunnable);
			dialog.dismiss();
			ExploradorActivity.selectedCount = 0;
			ExploradorActivity.selectedItems.clear();
			ExploradorActivity.handler.post(activity.afterLiveDeleteRunnable);
		}
		catch(Exception e)
		{
			//No controlado
		}
	}

}
