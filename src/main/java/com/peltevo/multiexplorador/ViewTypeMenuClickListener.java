/*
 * Shows a two-entry popup under the clicked view for choosing how the file list is laid out.
 * ViewTypeSelectListener handles the choice by the entry's position.
 */
package com.peltevo.multiexplorador;

import android.util.TypedValue;
import android.view.View;

import com.peltevo.multiexplorador.popup.QuickActionItem;
import com.peltevo.multiexplorador.popup.QuickActionPopup;

class ViewTypeMenuClickListener implements View.OnClickListener 
{
	final ExploradorActivity activity;
	
    ViewTypeMenuClickListener(ExploradorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View vista) {
    	try
    	{
        	// The popup width is 200 dp converted to pixels. For example, a screen density of 2.0
        	// gives 400 px.
        	int grosorPopup =(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, this.activity.getResources().getDisplayMetrics());
        	
            QuickActionPopup popupViewTypes = new QuickActionPopup(this.activity, grosorPopup, ExploradorActivity.themeName);
            // Entry order matters: ViewTypeSelectListener maps positions 0 and 1 to view types 50
            // and 51.
            popupViewTypes.addItem(new QuickActionItem(0, this.activity.getResources().getString(R.string.btnTipoLista), this.activity.getResources().getDrawable(R.drawable.ic_tipo_lista)));
            popupViewTypes.addItem(new QuickActionItem(1, this.activity.getResources().getString(R.string.btnTipoMosaico), this.activity.getResources().getDrawable(R.drawable.ic_tipo_mosaico)));
            popupViewTypes.setItemClickListener(new ViewTypeSelectListener(this, popupViewTypes));
            popupViewTypes.show(vista, true);
            popupViewTypes.setArrowPosition(3);
            
    	}
    	catch(Exception e)
    	{
    	}
    }
}
