/*
 * Forwards a quick-action popup choice to the activity. The chosen item's subtitle, description
 * and extra reach handleItemAction as the clicked item, the action code and the extra.
 */
package com.peltevo.multiexplorador;

import com.peltevo.multiexplorador.popup.ItemSelectedListener;
import com.peltevo.multiexplorador.popup.QuickActionPopup;

class ItemActionListener implements ItemSelectedListener {
	final ExploradorActivity activity;
	private final QuickActionPopup popup;

	ItemActionListener(ExploradorActivity activity, QuickActionPopup popup) {
		this.activity = activity;
		this.popup = popup;
	}

	@Override
	public void onItemSelected(QuickActionPopup source, int pos, int actionId) {
		// Values are read by position from the popup given to the constructor, not from source.
		// actionId is not used.
		String clickedItem = this.popup.getItem(pos).getSubtitle();
		String code = this.popup.getItem(pos).getDescription();
		String extra = this.popup.getItem(pos).getExtra();

		this.popup.dismiss();

		this.activity.handleItemAction(clickedItem, code, extra);
	}
}
