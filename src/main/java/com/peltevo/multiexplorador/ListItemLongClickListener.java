/*
 * Passes a long press on a list row to onItemLongPress with its position; the returned flag tells
 * the AdapterView whether the press was consumed.
 */
package com.peltevo.multiexplorador;

import android.view.View;
import android.widget.AdapterView;

class ListItemLongClickListener implements AdapterView.OnItemLongClickListener {
	final ExploradorActivity activity;

	ListItemLongClickListener(ExploradorActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		return activity.onItemLongPress(position);
	}
}
