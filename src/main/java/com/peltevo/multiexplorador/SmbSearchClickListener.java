/*
 * Click handler for the SMB search dialog. It empties the shared list, resets the selection and
 * shows a progress dialog that cannot be cancelled. It starts an SmbSearchThread with the folder
 * input, the text input and that dialog.
 */
package com.peltevo.multiexplorador;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.EditText;

/**
 * Shows a blocking progress dialog and starts SmbSearchThread with the folder and text inputs.
 */
class SmbSearchClickListener implements View.OnClickListener
{
    private final EditText firstInput;

    private final EditText secondInput;

	final ExploradorActivity activity;

    SmbSearchClickListener(final ExploradorActivity activity, final EditText firstInput, final EditText secondInput)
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
		// Stored in the activity's smbConnectThread field, replacing any earlier reference.
		activity.smbConnectThread = new SmbSearchThread(this, firstInput, secondInput, pd);
		activity.smbConnectThread.start();
    }

}
