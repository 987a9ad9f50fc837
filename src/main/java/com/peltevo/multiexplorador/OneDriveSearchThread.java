/*
 * Runs the OneDrive search off the UI thread. On success it posts the list refresh, closes the
 * dialog and calls refreshList. An exception still posts the refresh and closes the dialog, but
 * also posts the connection-error runnable.
 */
package com.peltevo.multiexplorador;

import android.app.ProgressDialog;
import android.widget.EditText;

/**
 * Searches the OneDrive folder oneDriveFolderId for the lowercased input, then refreshes the list.
 */
class OneDriveSearchThread extends Thread
{
	private final ProgressDialog dialog;
	private final EditText input;

	final OneDriveSearchClickListener clickListener;

	OneDriveSearchThread(final OneDriveSearchClickListener clickListener, final EditText inputEditText,
	        final ProgressDialog dialog)
	{
		super();
		this.clickListener = clickListener;
		this.input = inputEditText;
		this.dialog = dialog;
	}

	public void run()
	{
		try
		{
			// The query is lowercased with ExploradorActivity.locale, so case folding follows that
			// locale.
			clickListener.activity.searchOneDrive(ExploradorActivity.oneDriveFolderId, input.getText().toString().toLowerCase(ExploradorActivity.locale));
			ExploradorActivity.handler.post(clickListener.activity.updateListRunnable);
			dialog.dismiss();
			clickListener.activity.refreshList("", 0, 14);
		}
		catch(Exception e)
		{
			//gestionado
			ExploradorActivity.handler.post(clickListener.activity.updateListRunnable);
			dialog.dismiss();
			ExploradorActivity.handler.post(clickListener.activity.connectionErrorRunnable);
		}
	}
}
