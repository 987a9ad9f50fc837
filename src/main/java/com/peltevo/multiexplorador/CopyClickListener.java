/*
 * Forwards a click on its view to the activity's copySelection, ignoring the view itself.
 */
package com.peltevo.multiexplorador;

import android.view.View;

class CopyClickListener implements android.view.View.OnClickListener {
	final ExploradorActivity activity;

	CopyClickListener(ExploradorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.copySelection();
	}
}
