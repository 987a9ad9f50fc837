/*
 * Worker that reloads the current folder: an empty shared list triggers loadPath, while a
 * non-empty one is only shown again through refreshList.
 */
package com.peltevo.multiexplorador;

import android.app.ProgressDialog;

class RefreshListThread extends Thread
{
	private final ProgressDialog dialog;

    final ExploradorActivity activity;

    RefreshListThread(final ExploradorActivity activity, final ProgressDialog dialog)
	{
        super();
        this.activity = activity;
		this.dialog = dialog;
	}

	public void run()
	{
		try
		{
			//SMB en nivel raiz
			if (ExploradorActivity.currentPath.equalsIgnoreCase("smb://"))
			{
				activity.prepareSmbRoot();	
			}
			
			if (ExploradorActivity.listItems.size() == 0)
			{
				// A loadPath result of -20 is the one value treated as failure; any other result
				// shows the list and refreshes at currentPath.
				if (activity.loadPath(ExploradorActivity.currentPath, ExploradorActivity.navigationLevel, true, true) != -20)
				{
					ExploradorActivity.handler.post(activity.updateListRunnable);
					dialog.dismiss();
					activity.refreshList(ExploradorActivity.currentPath, -1, 10);
				}
				else
				{
					dialog.dismiss();
					ExploradorActivity.handler.post(activity.loadErrorRunnable);
				}
			}
			else
			{
				dialog.dismiss();
				ExploradorActivity.handler.post(activity.updateListRunnable);
				activity.refreshList("", -1, 10);
			}
		}
		catch(Exception e)
		{
			//gestionado
			dialog.dismiss();
			// Exceptions close the dialog and post the same load-error runnable as a failed load.
			ExploradorActivity.handler.post(activity.loadErrorRunnable);
		}
	}
}
