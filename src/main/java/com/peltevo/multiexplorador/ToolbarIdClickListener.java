/*
 * Passes the clicked view's id to onToolbarClick, so one listener can serve several toolbar
 * buttons.
 */
package com.peltevo.multiexplorador;

import android.view.View;

class ToolbarIdClickListener implements android.view.View.OnClickListener {
	final ExploradorActivity activity;

	ToolbarIdClickListener(ExploradorActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		activity.onToolbarClick(v.getId());
	}
}
