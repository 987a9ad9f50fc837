/*
 * Opens the mode menu anchored on the clicked view, but only when selectionMode is 1; otherwise
 * the click is ignored.
 */
package com.peltevo.multiexplorador;

import android.view.View;

class ModeClickListener implements android.view.View.OnClickListener {
	final ExploradorActivity activity;

	ModeClickListener(ExploradorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View instance_current) {
		if (ExploradorActivity.selectionMode == 1)
			activity.showModeMenu( instance_current);
	}
}
