package com.peltevo.multiexplorador;

import android.app.ProgressDialog;

/**
 * Lists ftpPath, as the kind path, with the FTP login's user, password and port, then opens ftpPath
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
					ExploradorActivity.ftpUser,
					ExploradorActivity.ftpPassword,
					ExploradorActivity.ftpPort, true)) {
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
