/*
 * Forwards a click on its view to the activity's cutSelection, ignoring the view itself.
 */
package com.peltevo.multiexplorador;

import android.view.View;

class CutClickListener implements android.view.View.OnClickListener {
	final ExploradorActivity activity;

	CutClickListener(ExploradorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.cutSelection();
	}
}
