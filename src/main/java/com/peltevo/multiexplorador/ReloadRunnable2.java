package com.peltevo.multiexplorador;

class ReloadRunnable2 implements Runnable {
	final ExploradorActivity activity;

	ReloadRunnable2(ExploradorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// Reopens the current folder, passing -1 as the second argument.
		this.activity.openFolder(ExploradorActivity.currentFolder, -1);
	}
}
