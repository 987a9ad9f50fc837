/*
 * Runs an SMB search off the UI thread. It opens the path typed in the first input with the shared
 * smbAuth, searches it for the second input's text, then posts updateListRunnable and refreshes
 * the list in mode 10. Every failure path dismisses the progress dialog and posts
 * connectionErrorRunnable to the shared handler.
 */
package com.peltevo.multiexplorador;

import android.app.ProgressDialog;
import android.widget.EditText;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

class SmbSearchThread extends Thread
{
	private final ProgressDialog dialog;
	private final EditText firstInput;
	private final EditText secondInput;

	final SmbSearchClickListener clickListener;

	SmbSearchThread(final SmbSearchClickListener clickListener, final EditText firstInput,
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
			SmbFile testFile;
			testFile = new SmbFile("smb:/" + firstInput.getText().toString(), ExploradorActivity.smbAuth);

			if (testFile.exists())
			{
				// Workgroups, servers and shares are refused with the connection error, just as exists()
				// returning false is.
				if ((testFile.getType() == SmbFile.TYPE_WORKGROUP) || (testFile.getType() == SmbFile.TYPE_SERVER)
				        || (testFile.getType() == SmbFile.TYPE_SHARE))
				{
					dialog.dismiss();
					ExploradorActivity.handler.post(clickListener.activity.connectionErrorRunnable);
				}
				else
				{
					clickListener.activity.searchSmb(testFile, "smbfolder/*", secondInput.getText().toString());
					// The list update is posted before the dialog closes, and refreshList then
					// runs on this worker thread.
					ExploradorActivity.handler.post(clickListener.activity.updateListRunnable);
					dialog.dismiss();
					clickListener.activity.refreshList("", 0, 10);
				}
			}
			else
			{
				dialog.dismiss();
				ExploradorActivity.handler.post(clickListener.activity.connectionErrorRunnable);
			}
		}
		catch(final SmbException se)
		{
			dialog.dismiss();
			ExploradorActivity.handler.post(clickListener.activity.connectionErrorRunnable);
		}
		catch(final Exception e)
		{
			//gestionado
			dialog.dismiss();
			ExploradorActivity.handler.post(clickListener.activity.connectionErrorRunnable);
		}
	}
}
