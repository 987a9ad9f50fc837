/*
 * Closes the popup of the given click handler; posted so the close runs after click handling.
 */
package com.peltevo.multiexplorador.popup;

class DismissRunnable implements Runnable {
	final ItemClickHandler clickHandler;

	DismissRunnable(ItemClickHandler clickHandler) {
		this.clickHandler = clickHandler;
	}

	@Override
	public void run() {
		clickHandler.popup.dismiss();
	}
}
