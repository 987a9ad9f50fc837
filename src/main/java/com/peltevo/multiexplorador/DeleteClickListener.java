/*
 * Forwards a click on its view to the activity's deleteSelection, ignoring the view itself.
 */
package com.peltevo.multiexplorador;

import android.view.View;

class DeleteClickListener implements android.view.View.OnClickListener {
	final ExploradorActivity activity;

	DeleteClickListener(ExploradorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.deleteSelection();
	}
}
