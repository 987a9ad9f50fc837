/*
 * Reacts to a choice in the location popup. It dismisses the popup first, then opens the chosen
 * position through the owning listener's activity.
 */
package com.peltevo.multiexplorador;

import com.peltevo.multiexplorador.popup.ItemSelectedListener;
import com.peltevo.multiexplorador.popup.QuickActionPopup;

class LocationMenuCallback implements ItemSelectedListener {
	final LocationMenuListener owner;
	private final QuickActionPopup popupMenu;

	LocationMenuCallback(LocationMenuListener owner, QuickActionPopup menu) {
		this.owner = owner;
		this.popupMenu = menu;
	}

	@Override
	public void onItemSelected(QuickActionPopup source, int pos, int actionId) {
		this.popupMenu.dismiss();
		this.owner.activity.openLocation(pos);
	}
}
