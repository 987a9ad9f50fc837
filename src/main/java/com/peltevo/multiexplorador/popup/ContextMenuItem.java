/*
 * Fixed row data for a ContextMenu: an icon resource id and a title, plus the menu that created
 * it.
 */
package com.peltevo.multiexplorador.popup;

@SuppressWarnings("unused")
class ContextMenuItem {
	
	final ContextMenu owner;
	final int icon;
	final String title;

	ContextMenuItem(ContextMenu owner,int icon, String title) {
		this.owner=owner;
		this.icon = icon;
		this.title = title;
	}
	
	final int getIcon() {
		return this.icon;
	}

	final String getTitle() {
		return this.title;
	}
}
