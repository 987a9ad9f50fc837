/*
 * Click handler for the OneDrive search dialog. It empties the shared list, resets the selection
 * and shows a non-cancelable progress dialog. It starts a OneDriveSearchThread with the input and
 * that dialog, and the thread dismisses it.
 */
package com.peltevo.multiexplorador;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.EditText;

/**
 * Shows a blocking progress dialog and starts OneDriveSearchThread with the single input.
 */
class OneDriveSearchClickListener implements View.OnClickListener
{
    private final EditText input;

	final ExploradorActivity activity;

	OneDriveSearchClickListener(final ExploradorActivity activity, final EditText inputEditText)
    {
		this.activity = activity;
        this.input = inputEditText;
    }

	public void onClick(final View v)
	{
        ExploradorActivity.listItems.clear();
        ExploradorActivity.setSelectedPosition(0);
        final ProgressDialog pd = new ProgressDialog(activity);
        pd.setCancelable(false);
        pd.setMessage(activity.getResources().getString(R.string.tCargando));
        pd.show();
		// Stored in the activity's createRemoteEntryThread field, replacing any earlier thread
		// held there.
		activity.createRemoteEntryThread = new OneDriveSearchThread(this, input, pd);
		activity.createRemoteEntryThread.start();
	}
}
