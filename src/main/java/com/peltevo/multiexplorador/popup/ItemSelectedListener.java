package com.peltevo.multiexplorador.popup;

/**
 * Listener for item click
 * 
 */
public interface ItemSelectedListener {

	/**
	 * pos is the index in add order. actionId is -1 for an item built with the no-argument
	 * constructor.
	 */
	public abstract void onItemSelected(QuickActionPopup source, int pos,
			int actionId);
}
