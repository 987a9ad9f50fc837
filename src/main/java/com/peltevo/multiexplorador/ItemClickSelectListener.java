/*
 * Forwards a tap on an item to selectItem with its position and true; ItemClickOpenListener passes
 * false instead.
 */
package com.peltevo.multiexplorador;

import android.view.View;
import android.widget.AdapterView;

class ItemClickSelectListener implements AdapterView.OnItemClickListener {
	final ExploradorActivity activity;

	ItemClickSelectListener(ExploradorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		activity.selectItem(position, true);
	}
}
