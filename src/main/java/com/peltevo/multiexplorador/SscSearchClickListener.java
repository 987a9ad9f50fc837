/*
 * Click handler for the SugarSync search dialog. It empties the shared list, resets the selection
 * and shows a non-cancelable progress dialog. It then starts an SscSearchThread with the input and
 * that dialog.
 */
package com.peltevo.multiexplorador;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.EditText;

/**
 * Shows a blocking progress dialog and starts SscSearchThread with the single input.
 */
class SscSearchClickListener implements View.OnClickListener
{
	private final EditText input;

	final ExploradorActivity activity;

	SscSearchClickListener(final ExploradorActivity activity, final EditText inputEditText)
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
		// Stored in the activity's createLocalEntryThread field, replacing any earlier thread
		// there.
		activity.createLocalEntryThread = new SscSearchThread(this, input, pd);
		activity.createLocalEntryThread.start();
	}
}
