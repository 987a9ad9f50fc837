/*
 * When run, navigates the activity to the shared rootPath through navigateRoot.
 */
package com.peltevo.multiexplorador;

class NavigateRootRunnable implements Runnable {
	final ExploradorActivity activity;

	NavigateRootRunnable(ExploradorActivity activity) {
		this.activity = activity;
	}

	public void run() {
		activity.navigateRoot(ExploradorActivity.rootPath);
	}
}
