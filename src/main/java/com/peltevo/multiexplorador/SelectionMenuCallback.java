/*
 * Handles a choice in the selection popup. It dismisses the popup, then passes the chosen position
 * and the toggle view the popup was anchored to on to onSelectionMenuItem, so the handler receives
 * the toggle as well.
 */
package com.peltevo.multiexplorador;

import android.view.View;
import com.peltevo.multiexplorador.popup.ItemSelectedListener;
import com.peltevo.multiexplorador.popup.QuickActionPopup;

class SelectionMenuCallback implements ItemSelectedListener {
	private final QuickActionPopup popupMenu;
	private final View anchorView;
	final SelectionMenuToggleListener owner;

	SelectionMenuCallback(SelectionMenuToggleListener owner,
			QuickActionPopup menu, View anchor) {
		this.owner = owner;
		this.popupMenu = menu;
		this.anchorView = anchor;

	}

	@Override
	public void onItemSelected(QuickActionPopup source, int pos, int actionId) {
		this.popupMenu.dismiss();
		this.owner.activity.onSelectionMenuItem(pos, anchorView);
	}
}
