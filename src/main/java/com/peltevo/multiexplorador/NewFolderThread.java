package com.peltevo.multiexplorador;

import android.app.ProgressDialog;
import android.widget.EditText;

class NewFolderThread extends Thread
{
	private final ProgressDialog dialog;
	private final EditText firstInput;
	private final EditText secondInput;

    final NewFolderClickListener clickListener;

    NewFolderThread(final NewFolderClickListener clickListener, final EditText firstInput, final EditText secondInput,
            final ProgressDialog dialog)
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
			// These asserts run only when assertions are enabled. Otherwise a null text throws at
			// the call below and is reported.
			assert (firstInput.getText() != null);
			assert (secondInput.getText() != null);
			clickListener.activity.searchLocal(firstInput.getText().toString(), "folder/*", secondInput.getText().toString());
			ExploradorActivity.handler.post(clickListener.activity.updateListRunnable);
			dialog.dismiss();
			// The thumbnail task starts only after the dialog is dismissed, and a fresh instance
			// replaces the shared static one on each run.
			ExploradorActivity.thumbnailTask = new ThumbnailTask();
			ExploradorActivity.thumbnailTask.execute(-1, 0);
		}
		catch(Exception e)
		{
			//gestionado
			dialog.dismiss();
			ExploradorActivity.handler.post(clickListener.activity.errorRunnable);
		}
	}
}
