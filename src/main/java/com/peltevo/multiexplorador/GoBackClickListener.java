/*
 * Forwards a click on its view to the activity's goBack, ignoring the view itself.
 */
package com.peltevo.multiexplorador;

import android.view.View;

class GoBackClickListener implements android.view.View.OnClickListener {
	final ExploradorActivity activity;

	GoBackClickListener(ExploradorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.goBack();
	}
}
