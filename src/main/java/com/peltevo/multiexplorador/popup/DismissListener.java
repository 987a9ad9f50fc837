package com.peltevo.multiexplorador.popup;

/**
 * Public interface fow the QuickAction dismiss action
 * 
 */
public interface DismissListener {
	/**
	 * Called when the popup closes for any reason other than an item click.
	 */
	public abstract void onDismissed();
}
