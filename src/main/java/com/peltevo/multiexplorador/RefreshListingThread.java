package com.peltevo.multiexplorador;

import android.app.ProgressDialog;

class RefreshListingThread extends Thread {
	private final ProgressDialog progressDialog;

	final ExploradorActivity activity;
	private final int position;
	private final String path;

	RefreshListingThread(ExploradorActivity activity,
			ProgressDialog progressDialog, int position, String path) {
		this.activity = activity;
		this.progressDialog = progressDialog;
		this.position = position;
		this.path = path;
	}

	public void run() {
		try {
			if (ExploradorActivity.remotePath.equalsIgnoreCase("smb://")) {
				activity.loadSmbRoot();
				progressDialog.dismiss();
				ExploradorActivity.mainHandler.post(activity.refreshRunnable);
				activity.openPath("", position, 10);
			} else if (ExploradorActivity.listItems.size() == 0) {
				// A return of -20 from connectRemote means failure and shows the error; any other
				// value goes on to open the listing.
				if (activity.connectRemote(ExploradorActivity.remotePath,
						this.path, true, true) != -20) {
					ExploradorActivity.mainHandler.post(activity.refreshRunnable);
					progressDialog.dismiss();
					activity.openPath(ExploradorActivity.remotePath,
							position, 10);
				} else {
					progressDialog.dismiss();
					ExploradorActivity.mainHandler.post(activity.errorRunnable);
				}
			} else {
				progressDialog.dismiss();
				ExploradorActivity.mainHandler.post(activity.refreshRunnable);
				activity.openPath("", position, 10);
			}
		} catch (Exception xe) {
			progressDialog.dismiss();
			ExploradorActivity.mainHandler.post(activity.errorRunnable);
		}
	}
}
