/*
 * Forwards a click on its view to the activity's goForward, ignoring the view itself.
 */
package com.peltevo.multiexplorador;

import android.view.View;

class GoForwardClickListener implements android.view.View.OnClickListener {
	final ExploradorActivity activity;

	GoForwardClickListener(ExploradorActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		activity.goForward();
	}
}
