/*
 * Builds a server string from ftpBase plus the first input and runs the activity's searchFtp with
 * the second input's text off the UI thread. On success it posts the list update and refreshes; a
 * refused address or any exception instead dismisses the dialog and posts connectionErrorRunnable.
 */
package com.peltevo.multiexplorador;

import android.app.ProgressDialog;
import android.widget.EditText;

class FtpSearchThread extends Thread
{
	private final ProgressDialog dialog;
    private final EditText firstInput;
    private final EditText secondInput;

    final FtpSearchClickListener clickListener;

	FtpSearchThread(final FtpSearchClickListener clickListener, final EditText firstInput,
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
			final String server = ExploradorActivity.ftpBase + firstInput.getText().toString();
			// An address equal, ignoring case, to ftpBase + ftpHost + "/" is refused with the
			// connection error instead of being added.
			if (!server.equalsIgnoreCase(ExploradorActivity.ftpBase + ExploradorActivity.ftpHost + "/"))
			{
				clickListener.activity.searchFtp(server, "ftpfolder/*", secondInput.getText().toString());
				// The list update is posted to the handler before the dialog closes, and
				// refreshList then runs on this worker thread with 11 as its last argument.
				ExploradorActivity.handler.post(clickListener.activity.updateListRunnable);
				dialog.dismiss();
				clickListener.activity.refreshList("", 0, 11);
			}
			else
			{
				dialog.dismiss();
				ExploradorActivity.handler.post(clickListener.activity.connectionErrorRunnable);
			}
		}
		catch(Exception e)
		{
			//gestionado
			dialog.dismiss();
			ExploradorActivity.handler.post(clickListener.activity.connectionErrorRunnable);
		}
	}
}
