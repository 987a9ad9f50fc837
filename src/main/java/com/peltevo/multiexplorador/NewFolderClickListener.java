/*
 * Click handler that empties the shared list, calls updateView(0), resets the selection and shows
 * a non-cancelable progress dialog. It then starts a NewFolderThread with both inputs; the thread
 * runs a local search and dismisses the dialog.
 */
package com.peltevo.multiexplorador;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.EditText;

class NewFolderClickListener implements View.OnClickListener
{
    private final EditText firstInput;

    private final EditText secondInput;

    final ExploradorActivity activity;

    NewFolderClickListener(final ExploradorActivity activity, final EditText firstInput, final EditText secondInput)
	{
        super();
        this.activity = activity;
		this.firstInput = firstInput;
		this.secondInput = secondInput;
	}

    public void onClick(final View v)
    {
        ExploradorActivity.listItems.clear();
        // updateView(0) runs here on the UI thread right after the list is emptied, before the
        // worker starts.
        ExploradorActivity.updateView(0);
        ExploradorActivity.setSelectedPosition(0);
        final ProgressDialog pd = new ProgressDialog(activity);
        pd.setCancelable(false);
        pd.setMessage(activity.getResources().getString(R.string.tCargando));
        pd.show();
        activity.newFolderThread = new NewFolderThread(this, firstInput, secondInput, pd);
        activity.newFolderThread.start();
    }

}
