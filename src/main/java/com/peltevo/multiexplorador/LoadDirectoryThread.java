package com.peltevo.multiexplorador;

import android.app.ProgressDialog;

/**
 * Lists path under ftpPath with the stored SMB user, password and port, then opens ftpPath
 * with mode 11.
 */
class LoadDirectoryThread extends Thread {
	private final ProgressDialog progressDialog;

	final ExploradorActivity activity;
	private final int position;
	private final String path;

	LoadDirectoryThread(ExploradorActivity activity, String path,
			ProgressDialog progressDialog, int position) {
		this.activity = activity;
		this.path = path;
		this.progressDialog = progressDialog;
		this.position = position;
	}

	public void run() {
		try {
			if (!activity.listDirectory(ExploradorActivity.ftpPath, path,
					ExploradorActivity.sambaUser,
					ExploradorActivity.sambaPassword,
					ExploradorActivity.sambaPort, true)) {
				// A listing that fails (no connection or login) shows the medium error.
				progressDialog.dismiss();
				ExploradorActivity.mainHandler.post(activity.errorRunnable);
				return;
			}
			// The refresh is queued before the progress dialog is dismissed.
			ExploradorActivity.mainHandler.post(activity.refreshRunnable);
			progressDialog.dismiss();
			activity.openPath(ExploradorActivity.ftpPath, position, 11);
		} catch (Exception xe) {
			progressDialog.dismiss();
			ExploradorActivity.mainHandler.post(activity.errorRunnable);
		}
	}
}
