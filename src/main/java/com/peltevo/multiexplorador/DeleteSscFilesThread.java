/*
 * Background worker for the SugarSync selection. Items whose path lies under the account's trash
 * folder are deleted for good: folders through deleteSscFolder and files through
 * CollectionClient.deleteResource. Every other item is moved into the trash path with
 * CollectionClient.updateEntry. Each failure is shown and removed from the selection before the
 * loop goes on. Afterwards cached entries under currentSscPath are dropped, the list and the
 * selection are emptied, and refresh and after-delete runnables are posted to the UI handler.
 */
package com.peltevo.multiexplorador;

import android.app.ProgressDialog;
import com.peltevo.multiexplorador.api.CollectionClient;
import com.peltevo.multiexplorador.api.ApiResponse;
import com.peltevo.multiexplorador.database.ExplorerDatabase;

class DeleteSscFilesThread extends Thread
{
	private final ProgressDialog dialog;

    final ExploradorActivity activity;

    DeleteSscFilesThread(final ExploradorActivity activity, final ProgressDialog dialog)
	{
        super();
        this.activity = activity;
		this.dialog = dialog;
	}

	public void run()
	{
		try
		{
			//Borrar archivos seleccionados (SSC)
			if (ExploradorActivity.selectedItems.get(0).getPath().startsWith("ssc://"+ExploradorActivity.sscAccount+"/"+activity.getResources().getString(R.string.tPapeleraSSC)+"/"))
			{
				//Borrado definitivo (SSC)
				activity.showMessage(activity.getResources().getString(R.string.tBorrarPapelera));
			}
			// The warning above is raised once and checks only the first selected item, but each
			// item below is routed by its own path.
			for (int i=0; i<ExploradorActivity.selectedItems.size(); i++)
			{
				try
				{
					final String itemId = ExploradorActivity.selectedItems.get(i).getType();
					//SSC
					if (ExploradorActivity.selectedItems.get(i).getPath().startsWith("ssc://"+ExploradorActivity.sscAccount+"/"+activity.getResources().getString(R.string.tPapeleraSSC)+"/"))
					{
						// An item counts as a folder when its name contains "folder" anywhere.
						// That picks deleteSscFolder, which reports success as a boolean, instead
						// of a single-resource delete.
						if (ExploradorActivity.selectedItems.get(i).getName().contains("folder"))
						{
							if (!activity.deleteSscFolder(itemId, ExploradorActivity.sscToken))
							{
								activity.showMessage(activity.getResources().getString(R.string.eBorrar)+ExploradorActivity.selectedItems.get(i).getPath());
								ExploradorActivity.selectedItems.remove(i);
								i--;
							}
						}
						else
						{
							if (CollectionClient.deleteResource(itemId, ExploradorActivity.sscToken).getStatusCode() > 299)
							{
								activity.showMessage(activity.getResources().getString(R.string.eBorrar)+ExploradorActivity.selectedItems.get(i).getPath());
								ExploradorActivity.selectedItems.remove(i);
								i--;
							}
						}
					}
					else
					{
						// The trash destination is looked up again for every item moved, using the
						// current token.
						final String dst = ExploradorActivity.getSscTrashPath(ExploradorActivity.sscToken);
						ApiResponse ct;
						if (ExploradorActivity.selectedItems.get(i).getName().contains("folder"))
						{
							ct = CollectionClient.updateEntry(dst, itemId, "moverCarpeta", ExploradorActivity.sscToken);
						}
						else
						{
							ct = CollectionClient.updateEntry(dst, itemId, "moverFichero", ExploradorActivity.sscToken);
						}
						// As with deletes, a status above 299 marks the move as failed.
						if (ct.getStatusCode() > 299)
						{
							activity.showMessage(activity.getResources().getString(R.string.eBorrar)+ExploradorActivity.selectedItems.get(i).getPath());
							ExploradorActivity.selectedItems.remove(i);
							i--;
						}
					}
				}
				catch(Exception e)
				{
					activity.showMessage(activity.getResources().getString(R.string.eBorrar)+ExploradorActivity.selectedItems.get(i).getPath());
					// Same removal and step back as in the other failure branches, so no item is
					// skipped.
					ExploradorActivity.selectedItems.remove(i);
					i--;
				}
			}
			ExplorerDatabase ed = new ExplorerDatabase(activity, "multiexplorador.db", null, 12);
			ed.deleteTamanosByPrefix(ExploradorActivity.currentSscPath);
			ed.closeDatabase();
			ExploradorActivity.listItems.clear();
			ExploradorActivity.handler.post(activity.updateListRunnable);
			dialog.dismiss();
			ExploradorActivity.selectedCount = 0;
			ExploradorActivity.selectedItems.clear();
			ExploradorActivity.handler.post(activity.afterSscDeleteRunnable);
		}
		catch(Exception e)
		{
			//No controlado
		}
	}

}
