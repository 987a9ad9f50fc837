/*
 * Forwards a click on its view to the activity's showFilterMenu, ignoring the view itself.
 */
package com.peltevo.multiexplorador;

import android.view.View;

class FilterMenuClickListener implements android.view.View.OnClickListener {
	final ExploradorActivity activity;

	FilterMenuClickListener(ExploradorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.showFilterMenu();
	}
}
