package com.peltevo.multiexplorador;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.EditText;

/**
 * Shows a blocking progress dialog and starts DropboxConnectThread with both inputs.
 */
class DropboxConnectClickListener implements View.OnClickListener
{
	private final EditText firstInput;
	private final EditText secondInput;
	final ExploradorActivity activity;

	DropboxConnectClickListener(final ExploradorActivity activity, final EditText firstInput, final EditText secondInput)
	{
		this.activity = activity;
		this.firstInput = firstInput;
		this.secondInput = secondInput;
	}

	public void onClick(final View v)
	{
		// The list is emptied and the selection reset before the worker adds the entry.
		ExploradorActivity.listItems.clear();
		ExploradorActivity.setSelectedPosition(0);
		final ProgressDialog pd = new ProgressDialog(activity);
		pd.setCancelable(false);
		pd.setMessage(activity.getResources().getString(R.string.tCargando));
		pd.show();
		activity.dropboxConnectThread = new DropboxConnectThread(this, firstInput, secondInput, pd);
		activity.dropboxConnectThread.start();
	}
}
