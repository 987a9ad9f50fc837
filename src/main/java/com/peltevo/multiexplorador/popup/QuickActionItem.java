package com.peltevo.multiexplorador.popup;

import android.graphics.drawable.Drawable;

/**
 * 
 * QuickActionItem represents a single track in
 * the popup window.
 *  
 */
public class QuickActionItem {

	/**
	 * No setter exists here, so selected stays false and every click dismisses the popup.
	 */
	private boolean selected;
	private String title;
	private String subtitle = null;
	private String description = null;
	private String extra = null;
	private Drawable icon;
	private int actionId;

	/**
	 * Gives action id -1 with no title or icon. addItem hides the label when both are null.
	 */
	public QuickActionItem() {
		this(-1, null, null);
	}

	public QuickActionItem(int actionId, String title, Drawable icon) {
		
		this.actionId = -1;
		
		this.title = title;
		this.icon = icon;
		this.actionId = actionId;
	}
	
	/**
	 * QuickActionPopup.addItem renders only title and icon. Subtitle, extra and description are
	 * only stored.
	 */
	public QuickActionItem(int actionId, String title, Drawable icon, String subtitle, String extra, String description) {
		
		this.actionId = -1;
		
		this.title = title;
		this.icon = icon;
		this.actionId = actionId;
		this.subtitle = subtitle;
		this.extra =extra;
		this.description = description;
	}
	
	/**
	 * Get action item title
	 * 
	 * @return action item title
	 */
	public String getTitle() {
		return title;
	}
	
	/**
	 * Get action item subtitle
	 * 
	 * @return action item subtitle
	 */
	public String getSubtitle() {
		return subtitle;
	}
	
	/**
	 * Get action item description
	 * 
	 * @return action item description
	 */
	public String getDescription() {
		return description;
	}
	
	/**
	 * Get action item extra
	 * 
	 * @return action item extra
	 */
	public String getExtra() {
		return extra;
	}
	/**
	 * Get action item icon
	 * 
	 * @return action item icon
	 */
	public Drawable getIcon() {
		return icon;
	}

	/**
	 * Get action id of an action item
	 * 
	 * @return action id of an action item
	 */
	public int getActionId() {
		return actionId;
	}

	/**
	 * Check if item is selected
	 * 
	 * @return true or false
	 */
	public boolean isSelected() {
		return selected;
	}
}
