/*
 * Supplies the context menu's rows, one per ContextMenuItem, reusing recycled row views. Each row
 * is a single TextView whose background follows the owning menu's theme and whose left icon, text
 * and minimum height come from the item and the menu.
 */
package com.peltevo.multiexplorador.popup;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.peltevo.multiexplorador.R;

import java.util.ArrayList;

@SuppressWarnings("unused")
class ContextMenuAdapter extends ArrayAdapter<ContextMenuItem> {

    final ContextMenu owner;
    final ArrayList<ContextMenuItem> items;
    final Activity activity;

    ContextMenuAdapter(ContextMenu owner, Activity activity, ArrayList<ContextMenuItem> items) {
	super(activity, R.layout.item_menu, items);
	this.owner=owner;
	this.items = items;
	this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
	View view = null;
	
	try {

	    // A new row is inflated only when no recycled view is offered; its label is cached as the
	    // view's tag so reuse skips findViewById.
	    if (convertView == null) {
		
		view = activity.getLayoutInflater().inflate(R.layout.item_menu, null);
		
		// Set up the ViewHolder
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.label = view != null ? (TextView) view.findViewById(R.id.txtItemMenu) : null;

		// Store the holder with the view
		assert view != null;
		view.setTag(viewHolder);
		
	    }
	    else{
		view=convertView;		
	    }

	    ViewHolder holder = (ViewHolder) view.getTag();

	    // Dark theme names pick the dark selector; every other name, the light ones included, gets
	    // the light selector.
	    if(owner.theme.equals("oscuroHolo") || owner.theme.equals("oscuroHoloGris")){
		holder.label.setBackgroundResource(R.drawable.exploradorselectoscuro);
	    }else{
		holder.label.setBackgroundResource(R.drawable.exploradorselmenu);
	    }

	    holder.label.setCompoundDrawablesWithIntrinsicBounds(items.get(position).getIcon(), 0, 0, 0);
	    holder.label.setText(items.get(position).getTitle());
	    holder.label.setMinimumHeight(owner.itemMinHeight);
	    
	} catch (Exception e) {
	    Log.e("Explorador","Error:");
	}

	return view;
    }
}
