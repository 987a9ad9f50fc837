/*
 * Reopens ExploradorActivity.currentFolder, read when run executes, through openFolder with -1 as
 * its second argument.
 */
package com.peltevo.multiexplorador;

class OpenCurrentFolderRunnable implements Runnable {
	final ExploradorActivity activity;

	OpenCurrentFolderRunnable(ExploradorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		this.activity.openFolder(ExploradorActivity.currentFolder, -1);
	}
}
