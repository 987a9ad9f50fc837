package com.peltevo.multiexplorador;

import android.app.ProgressDialog;
import android.widget.EditText;

class DropboxSearchThread extends Thread
{
	private final ProgressDialog dialog;
	private final EditText firstInput;
	private final EditText secondInput;

	final DropboxSearchClickListener clickListener;

	DropboxSearchThread(final DropboxSearchClickListener clickListener, final EditText firstInput,
						 final EditText secondInput, final ProgressDialog dialog)
	{
		super();
		this.clickListener = clickListener;
		this.firstInput = firstInput;
		this.secondInput = secondInput;
		this.dialog = dialog;
	}

	public void run()
	{
		try
		{
			final String folder = firstInput.getText().toString();
			String server = "dbx://"+ExploradorActivity.dropboxRoot;
			if (folder != null)
			{
				server += folder;
			}
			final String text = secondInput.getText().toString();
			
			// The search text needs at least 3 characters, so "abc" is accepted and "ab" is not. Shorter
			// input shows the tSelDbx message and adds nothing.
			if ((text != null) && (text.length() >= 3))
			{
				clickListener.activity.searchDropbox(server, secondInput.getText().toString());
				ExploradorActivity.handler.post(clickListener.activity.updateListRunnable);
				dialog.dismiss();
				clickListener.activity.refreshList("", 0, 12);
			}
			else
			{
				dialog.dismiss();
				//Aviso para Dropbox
				clickListener.activity.showMessage(clickListener.activity.getResources().getString(R.string.tSelDbx));
			}
		}
		catch(Exception e)
		{
			//gestionado
			ExploradorActivity.handler.post(clickListener.activity.updateListRunnable);
			// Any exception, including one from searchDropbox, still posts the list update and
			// closes the dialog before the connection error is posted.
			dialog.dismiss();
			ExploradorActivity.handler.post(clickListener.activity.connectionErrorRunnable);
		}
	}
}
