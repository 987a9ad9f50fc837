/*
 * Click handler for the Dropbox search dialog. It empties the shared list, resets the selection
 * and shows a non-cancelable progress dialog. It passes that dialog with both inputs to a
 * DropboxSearchThread, which is left to dismiss it.
 */
package com.peltevo.multiexplorador;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.EditText;

/**
 * Shows a blocking progress dialog and starts DropboxSearchThread with both inputs.
 */
class DropboxSearchClickListener implements View.OnClickListener
{
	private final EditText firstInput;
	private final EditText secondInput;
	final ExploradorActivity activity;

	DropboxSearchClickListener(final ExploradorActivity activity, final EditText firstInput, final EditText secondInput)
	{
		this.activity = activity;
		this.firstInput = firstInput;
		this.secondInput = secondInput;
	}

	public void onClick(final View v)
	{
		ExploradorActivity.listItems.clear();
		ExploradorActivity.setSelectedPosition(0);
		final ProgressDialog pd = new ProgressDialog(activity);
		pd.setCancelable(false);
		pd.setMessage(activity.getResources().getString(R.string.tCargando));
		pd.show();
		// The thread is kept in the activity's dropboxConnectThread field, replacing any earlier
		// reference.
		activity.dropboxConnectThread = new DropboxSearchThread(this, firstInput, secondInput, pd);
		activity.dropboxConnectThread.start();
	}
}
