package com.peltevo.multiexplorador;

import android.app.ProgressDialog;

/**
 * Same flow as RefreshListingThread, except that a new connection starts at initialPath instead of
 * a caller-given path.
 */
class ConnectAndListThread extends Thread {

	private final ProgressDialog progressDialog;

	final ExploradorActivity activity;
	private final int position;

	ConnectAndListThread(ExploradorActivity activity,
			ProgressDialog progressDialog, int position) {
		this.activity = activity;
		this.progressDialog = progressDialog;
		this.position = position;
	}

	public void run() {
		try {
			if (ExploradorActivity.remotePath.equalsIgnoreCase("smb://")) {
				activity.loadSmbRoot();
				progressDialog.dismiss();
				ExploradorActivity.mainHandler.post(activity.refreshRunnable);
				activity.openPath("", position, 10);
			} else if (ExploradorActivity.listItems.size() == 0) {
				// A result of -20 posts errorRunnable; any other value opens remotePath with mode
				// 10.
				if (activity.connectRemote(ExploradorActivity.remotePath,
						ExploradorActivity.initialPath, true, true) != -20) {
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
