/*
 * Forwards a click on its view to the activity's pasteSelection, ignoring the view itself.
 */
package com.peltevo.multiexplorador;

import android.view.View;

class PasteClickListener implements android.view.View.OnClickListener {
	final ExploradorActivity activity;

	PasteClickListener(ExploradorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.pasteSelection();
	}
}
