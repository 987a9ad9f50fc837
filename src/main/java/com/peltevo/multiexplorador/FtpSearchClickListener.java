/*
 * Click handler for the FTP search dialog. It empties the shared list, resets the selection to 0
 * and shows a progress dialog that the back key cannot close. It then starts an FtpSearchThread
 * with both inputs and that dialog.
 */
package com.peltevo.multiexplorador;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.EditText;

/**
 * Shows a blocking progress dialog and starts FtpSearchThread with the folder and text inputs.
 */
class FtpSearchClickListener implements View.OnClickListener
{
    private final EditText firstInput;
    private final EditText secondInput;
    final ExploradorActivity activity;

    FtpSearchClickListener(final ExploradorActivity activity, final EditText firstInput, final EditText secondInput)
	{
        super();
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
		// The running search thread is stored in the activity's ftpConnectThread field,
		// overwriting any earlier one.
		activity.ftpConnectThread = new FtpSearchThread(this, firstInput, secondInput, pd);
        activity.ftpConnectThread.start();
    }

}
