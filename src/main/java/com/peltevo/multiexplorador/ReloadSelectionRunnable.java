package com.peltevo.multiexplorador;

class ReloadSelectionRunnable implements Runnable {
	final ExploradorActivity activity;

	ReloadSelectionRunnable(ExploradorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// Repeats a load under sugarSyncTopPath with the stored pending position and path, passing
		// false as the last argument.
		activity.loadDirectory(ExploradorActivity.sugarSyncTopPath,
				ExploradorActivity.pendingPosition, ExploradorActivity.pendingPath, false);
	}
}
