/*
 * Runs the Drive search off the UI thread: searchDrive fills the list from the lowercased query,
 * then the refresh runnable is posted, the dialog is closed and refreshList runs. On any exception
 * the list refresh is still posted and the dialog closed, and a connection-error runnable is
 * posted as well.
 */
package com.peltevo.multiexplorador;

import android.app.ProgressDialog;
import android.widget.EditText;

/**
 * Calls searchDrive with the lowercased input, then refreshes the list.
 */
class DriveSearchThread extends Thread
{
	private final ProgressDialog dialog;
	private final EditText input;

	final DriveSearchClickListener clickListener;

	DriveSearchThread(final DriveSearchClickListener clickListener, final EditText inputEditText,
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
            // Lowercasing uses ExploradorActivity.locale, so the query follows that locale's case
            // rules rather than the device default.
            clickListener.activity.searchDrive(input.getText().toString().toLowerCase(ExploradorActivity.locale));
            ExploradorActivity.handler.post(clickListener.activity.updateListRunnable);
            dialog.dismiss();
            clickListener.activity.refreshList("", 0, 15);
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
