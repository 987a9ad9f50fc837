/*
 * Forwards a click on its view to the activity's refreshView, ignoring the view itself.
 */
package com.peltevo.multiexplorador;

import android.view.View;

class RefreshClickListener implements android.view.View.OnClickListener {
	final ExploradorActivity activity;

	RefreshClickListener(ExploradorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.refreshView();
	}
}
