/*
 * Hands a click straight to the activity's navigateUp method, so the navigation logic stays in
 * ExploradorActivity.
 */
package com.peltevo.multiexplorador;

import android.view.View;

class NavigateUpClickListener implements View.OnClickListener {
	final ExploradorActivity activity;

	NavigateUpClickListener(ExploradorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		this.activity.navigateUp();
	}
}
