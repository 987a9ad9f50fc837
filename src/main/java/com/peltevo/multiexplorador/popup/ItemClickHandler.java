/*
 * Reports a tapped quick action row's position and action id to the popup's listener, then closes
 * the popup unless that item is selected.
 */
package com.peltevo.multiexplorador.popup;

import android.view.View;

class ItemClickHandler implements View.OnClickListener {
	private final int position;
	private final int itemId;
	final QuickActionPopup popup;

	ItemClickHandler(QuickActionPopup popup, int position, int itemId) {
		this.popup=popup;
		this.position = position;
		this.itemId = itemId;
	}

	@Override
	public void onClick(View view) {

		if (popup.listener != null) {
			popup.listener.onItemSelected(popup, position, itemId);
		}

		if (!popup.getItem(position).isSelected()) {
			// Set before closing so onDismiss skips the dismiss listener for this click-driven
			// close.
			popup.dismissing = true;
			view.post(new DismissRunnable(this));
		}
	}
}
