/*
 * Worker that pastes the clipboard items into pasteTargetPath through pasteItems, using the cut
 * flag and the clipboard service held on the activity. On success it refreshes the list at the
 * target path; on failure it closes the dialog and posts the load-error runnable.
 */
package com.peltevo.multiexplorador;

import android.app.ProgressDialog;

class PasteThread extends Thread
{
	private final ProgressDialog dialog;

    final ExploradorActivity activity;

    PasteThread(final ExploradorActivity activity, final ProgressDialog dialog)
	{
        super();
        this.activity = activity;
		this.dialog = dialog;
	}

	public void run()
	{
		try
		{
			if (activity.pasteItems(ExploradorActivity.pasteTargetPath, ExploradorActivity.clipboardItems,
                    ExploradorActivity.clipboardSourcePath, ExploradorActivity.cutMode, ExploradorActivity.clipboardService, true))
			{
				ExploradorActivity.handler.post(activity.updateListRunnable);
				dialog.dismiss();
				activity.refreshList(ExploradorActivity.pasteTargetPath, -1, 11);
			}
			else
			{
				dialog.dismiss();
				ExploradorActivity.handler.post(activity.loadErrorRunnable);
			}
		}
		catch(Exception e)
		{
			//gestionado
		}
	}
}
