/*
 * Forwards a tap on an item to selectItem with its position and false; ItemClickSelectListener
 * passes true instead.
 */
package com.peltevo.multiexplorador;

import android.view.View;
import android.widget.AdapterView;

class ItemClickOpenListener implements AdapterView.OnItemClickListener {
	final ExploradorActivity activity;

	ItemClickOpenListener(ExploradorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		activity.selectItem(position, false);
	}
}
