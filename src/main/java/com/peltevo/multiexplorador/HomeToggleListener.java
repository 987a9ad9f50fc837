/*
 * Handles the home toggle. Checking it clears the selection, and unchecking it navigates to a top
 * path. That path is rootPath unless connectionType is 4; in that case remoteType picks the top
 * path of the current remote kind. Exceptions are swallowed.
 */
package com.peltevo.multiexplorador;

import android.view.View;
import android.widget.ToggleButton;

class HomeToggleListener implements android.view.View.OnClickListener {
	final ExploradorActivity activity;
	
	HomeToggleListener(ExploradorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		try {
			boolean isChecked = ((ToggleButton)v).isChecked();
			if(isChecked) {
				activity.clearSelection();
			} else {			
				String newPath = ExploradorActivity.rootPath;				
				if(ExploradorActivity.connectionType == 4) {
					switch(ExploradorActivity.remoteType) {
					case 10:
						// For type 10 the top path is derived from the current address by
						// replacing rootPrefix with rootReplacement inside remotePath.
						newPath = ExploradorActivity.remotePath.replace(ExploradorActivity.rootPrefix,
								ExploradorActivity.rootReplacement);
					break;
					case 11:
						newPath = ExploradorActivity.ftpTopPath;
					break;
					case 12:
						newPath = ExploradorActivity.dropboxTopPath;
					break;
					case 13:
						newPath = ExploradorActivity.sugarSyncTopPath;
					break;
					case 14:
						newPath = ExploradorActivity.oneDriveTopPath;
					break;
					case 15:
						newPath = ExploradorActivity.googleDriveTopPath;
					break;
					// Any other remote type keeps rootPath as the destination.
					default:
					break;
					}
				}
				activity.navigateToPath(newPath);
			}
		} catch(Exception ex) {
			
		}
	}
}
