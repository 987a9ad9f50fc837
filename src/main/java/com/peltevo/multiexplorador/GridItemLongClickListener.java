/*
 * Passes a long press on a grid cell to onItemLongPress with its position; the returned flag tells
 * the AdapterView whether the press was consumed.
 */
package com.peltevo.multiexplorador;

import android.view.View;
import android.widget.AdapterView;

class GridItemLongClickListener implements AdapterView.OnItemLongClickListener {
	final ExploradorActivity activity;

	GridItemLongClickListener(ExploradorActivity activity) {
		this.activity = activity;
	}

	public boolean onItemLongClick(AdapterView<?> adapter, View v, int pos,
			long id) {
		return activity.onItemLongPress(pos);
	}
}
