/*
 * Creates a Google Drive folder under parentId on a background thread, using the shared
 * driveSession. It then appends a matching folder item to the activity's list and posts a refresh.
 * If authorization needs user action, it launches the recovery intent with request code 23; that
 * case and any other I/O error show the create-folder error followed by the folder name.
 */
package com.peltevo.multiexplorador;

import com.peltevo.multiexplorador.api.DriveHelper;
import java.io.IOException;

class DriveCreateFolderThread extends Thread {
	final ExploradorActivity activity;
	private final String parentId;
	private final String folderName;

	DriveCreateFolderThread(ExploradorActivity activity, String folderName,
			String parentId) {
		this.activity = activity;
		this.folderName = folderName;
		this.parentId = parentId;
	}

	public void run() {
		try {
			com.google.api.services.drive.model.File driveFolder = DriveHelper.createFolder(folderName,
					parentId, ExploradorActivity.driveSession);
			// The new entry takes the next index (the current list size) and a path built from
			// currentPath plus folderName, ending in "/".
			ExplorerItem item = new ExplorerItem(activity,
					ExploradorActivity.listItems.size(), activity.getResources()
							.getDrawable(R.drawable.ic_carpeta),
					ExploradorActivity.currentPath + folderName + "/",
					"gdvfolder/*", "", driveFolder.getId(), "", "", false);
			// The item is added before the refresh is posted, so the refreshed view already
			// contains the new folder.
			activity.addItem(item);
			ExploradorActivity.mainHandler.post(activity.refreshRunnable);
		} catch (com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException e) {
			// The folder was not created, so the error is shown even as the consent screen opens;
			// its result returns to the activity under code 23.
			activity.startActivityForResult(e.getIntent(), 23);
			activity.showError(activity.getResources().getString(
					R.string.eCrearDirectorio)
					+ " " + folderName);
		} catch (IOException e) {
			activity.showError(activity.getResources().getString(
					R.string.eCrearDirectorio)
					+ " " + folderName);
		}
	}
}
