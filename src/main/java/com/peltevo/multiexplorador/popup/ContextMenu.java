/*
 * Builds an AlertDialog that shows a list of icon-and-title rows, styled by a theme name. The
 * constructor inflates the list layout, binds a ContextMenuAdapter to a list that addItem fills
 * later, and creates the dialog. show and dismiss pass straight through to that dialog.
 */
package com.peltevo.multiexplorador.popup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.peltevo.multiexplorador.R;

import java.util.ArrayList;

public class ContextMenu {

	private Dialog dialog;
	private ArrayList<ContextMenuItem> items;
	private ListView listView = null;
	/**
	 * Read by the adapter as each row's minimum height; theme also picks the adapter's row
	 * background.
	 */
	int itemMinHeight = 0;
	String theme = null;
	
	public ListView getListView(){
		return listView;
	}

	public ContextMenu(Activity parent,int itemMinHeight,String theme) {

		try {

		this.itemMinHeight=itemMinHeight;
		this.theme=theme;

		AlertDialog.Builder builder = new AlertDialog.Builder(parent);
		View layout = parent.getLayoutInflater().inflate(R.layout.menucontextual, null);

		listView = layout != null ? (ListView) layout.findViewById(R.id.lvMenuContextual) : null;
		// The adapter holds this same list, so rows added through addItem are the ones it renders.
		items = new ArrayList<ContextMenuItem>();
		listView.setAdapter(new ContextMenuAdapter(this,parent, items));
		
		// Light theme names get a light blue list and a forced inverse dialog background; dark
		// ones get black; any other name leaves the list and dialog unstyled and without an icon.
		if(theme.equals("luzHolo") | theme.equals("luzHoloGris")){
			listView.setBackgroundColor(Color.rgb(176,196,222));
		}else if(theme.equals("oscuroHolo") | theme.equals("oscuroHoloGris")){
			listView.setBackgroundColor(Color.BLACK);
		}

		builder.setView(layout);
		
		if(theme.equals("luzHolo") | theme.equals("luzHoloGris")){
			builder.setInverseBackgroundForced(true).setIcon(R.drawable.ic_menucontextual);
		}else if(theme.equals("oscuroHolo") | theme.equals("oscuroHoloGris")){
			builder.setIcon(R.drawable.ic_menucontextual);
		}
		
		dialog = builder.create();

		} catch (Exception e) {
			Log.e("Explorador","Error:");
		}
	}

	public void show() {
		dialog.show();
	}

	public void addItem(int icon, String title) {
		items.add(new ContextMenuItem(this,icon, title));
	}

	public void dismiss() {
		dialog.dismiss();
	}
}
