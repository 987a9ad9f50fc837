/*
 * Loads a path into fileListView off the UI thread. Unless loadPath returns -20, it posts
 * loadDoneRunnable, closes the progress dialog, may record a connection history entry and restores
 * the list position; a -20 result instead closes the dialog and posts loadErrorRunnable.
 */
package com.peltevo.multiexplorador;

import android.app.ProgressDialog;

class OpenSmbFolderThread extends Thread {
	final ExploradorActivity activity;
	private final String path;
	private final ProgressDialog progressDialog;
	private final boolean saveToHistory;
	private final String user;
	private final String password;
	private final int port;
	private final int position;

	OpenSmbFolderThread(ExploradorActivity activity, String path,
			ProgressDialog progressDialog, boolean saveToHistory,
			String user, String password, int port, int position) {
		this.activity = activity;
		this.path = path;
		this.progressDialog = progressDialog;
		this.saveToHistory = saveToHistory;
		this.user = user;
		this.password = password;
		this.port = port;
		this.position = position;
	}

	@Override
	public void run() {
		try {
			// -20 is the only result checked here; any other value is handled as success.
			int r = this.activity.loadPath(ExploradorActivity.fileListView, this.path, true, true);

			if (r != -20) {
				ExploradorActivity.handler.post(this.activity.loadDoneRunnable);
				this.progressDialog.dismiss();

				// History is saved only for smb or workgroup paths, only when requested, and never
				// for paths containing "fparent".
				if ((this.path.startsWith("smb") || this.path.startsWith("workgroup"))
						&& !this.path.contains("fparent")
						&& this.saveToHistory == true) {
					// The entry stores the user, password and port passed to the constructor, not
					// the path itself.
					ExploradorActivity.connectionHistory.insertDirectoryEntry("Psamba", this.user, this.password,
							this.port, ExploradorActivity.connectionType, ExploradorActivity.connectionMode);
				}

				// restorePosition is called on this worker thread with the saved position and 10
				// as its last argument.
				this.activity.restorePosition(ExploradorActivity.fileListView, this.position, 10);
			} else {
				this.progressDialog.dismiss();
				ExploradorActivity.handler.post(this.activity.loadErrorRunnable);
			}
		} catch (Exception e) {
		}
	}
}
