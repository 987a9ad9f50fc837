package com.peltevo.multiexplorador;

import android.app.ProgressDialog;

/**
 * Lists ftpPath, as the kind remoteHost, with the FTP login's user, password and port, then opens
 * ftpPath with mode 11.
 */
class LoadRemotePathThread extends Thread {
	private final ProgressDialog progressDialog;

	final ExploradorActivity activity;
	private final int position;

	LoadRemotePathThread(ExploradorActivity activity,
			ProgressDialog progressDialog, int position) {
		this.activity = activity;
		this.progressDialog = progressDialog;
		this.position = position;
	}

	public void run() {
		try {
			if (!activity.listDirectory(ExploradorActivity.ftpPath,
					ExploradorActivity.remoteHost, ExploradorActivity.ftpUser,
					ExploradorActivity.ftpPassword,
					ExploradorActivity.ftpPort, true)) {
				// A listing that fails (no connection or login) shows the medium error.
				progressDialog.dismiss();
				ExploradorActivity.mainHandler.post(activity.errorRunnable);
				return;
			}
			// The refresh is queued before the dialog closes and the path opens.
			ExploradorActivity.mainHandler.post(activity.refreshRunnable);
			progressDialog.dismiss();
			activity.openPath(ExploradorActivity.ftpPath, position, 11);
		} catch (Exception xe) {
			progressDialog.dismiss();
			ExploradorActivity.mainHandler.post(activity.errorRunnable);
		}
	}
}
