/*
 * Handles a choice in the server popup. It dismisses the popup, then calls openServerType with the
 * chosen position, whose meaning depends on which item set ServerMenuListener built.
 */
package com.peltevo.multiexplorador;

import com.peltevo.multiexplorador.popup.ItemSelectedListener;
import com.peltevo.multiexplorador.popup.QuickActionPopup;

class ServerMenuCallback implements ItemSelectedListener {
	final ServerMenuListener owner;
	private final QuickActionPopup popupMenu;

	ServerMenuCallback(ServerMenuListener owner, QuickActionPopup popupMenu) {
		this.owner = owner;
		this.popupMenu = popupMenu;
	}

	@Override
	public void onItemSelected(QuickActionPopup source, int pos,
			int actionId) {
		popupMenu.dismiss();
		owner.activity.openServerType(pos);
	}
}
