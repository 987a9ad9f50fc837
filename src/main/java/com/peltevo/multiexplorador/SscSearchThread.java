/*
 * Runs the SugarSync search off the UI thread. On success it posts the list refresh, closes the
 * dialog and calls refreshList. An exception posts the refresh, closes the dialog and posts the
 * connection-error runnable.
 */
package com.peltevo.multiexplorador;

import android.app.ProgressDialog;
import android.widget.EditText;

/**
 * Searches the SugarSync folder currentSscPath (ref sugarSyncFolder) for the lowercased input, then
 * refreshes the list.
 */
class SscSearchThread extends Thread
{
	private final ProgressDialog dialog;
	private final EditText input;

	final SscSearchClickListener clickListener;

	SscSearchThread(final SscSearchClickListener clickListener, final EditText inputEditText,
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
			// Both the current path and the folder reference are read from static fields when the
			// thread runs, so they reflect the state at that point, not when the dialog opened.
			clickListener.activity.searchSugarSync(ExploradorActivity.currentSscPath, ExploradorActivity.sugarSyncFolder,
							input.getText().toString().toLowerCase(ExploradorActivity.locale));
			ExploradorActivity.handler.post(clickListener.activity.updateListRunnable);
			dialog.dismiss();
			clickListener.activity.refreshList("", 0, 13);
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
