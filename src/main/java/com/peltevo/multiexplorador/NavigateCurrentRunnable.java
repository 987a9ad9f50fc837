package com.peltevo.multiexplorador;

/**
 * When run, sends the activity back to rootPath.
 */
class NavigateCurrentRunnable implements Runnable {
	final ExploradorActivity activity;

	NavigateCurrentRunnable(ExploradorActivity activity) {
		this.activity = activity;
	}

	public void run() {
		activity.navigateRoot(ExploradorActivity.rootPath);
	}
}
