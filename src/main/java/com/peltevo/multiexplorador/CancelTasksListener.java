/*
 * Cancels any running listing task and any unfinished connect task, then resets the view, unchecks
 * the toggle button it was given and sets the shared selectionMode back to 1, the only mode in
 * which the location and mode menus respond.
 */
package com.peltevo.multiexplorador;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ToggleButton;

class CancelTasksListener implements android.view.View.OnClickListener {
	final ExploradorActivity activity;
	private final ToggleButton toggleButton;

	CancelTasksListener(ExploradorActivity activity, ToggleButton btn) {
		this.activity = activity;
		this.toggleButton = btn;
	}

	@Override
	public void onClick(View v) {
		// The listing task is cancelled only while runningTasks is positive and the task has not
		// finished; cancel(true) also interrupts its worker thread.
		if ((ExploradorActivity.listingTask != null)
				&& (ExploradorActivity.runningTasks > 0)
				&& ((ExploradorActivity.listingTask.getStatus() != AsyncTask.Status.FINISHED))) {
			ExploradorActivity.listingTask.cancel(true);
		}
		if ((ExploradorActivity.connectTask != null)
				&& (ExploradorActivity.connectTask.getStatus() != AsyncTask.Status.FINISHED)) {
			ExploradorActivity.connectTask.cancel(true);
		}
		activity.resetView();
		this.toggleButton.setChecked(false);
		ExploradorActivity.selectionMode = 1;
	}
}
