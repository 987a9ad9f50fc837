/*
 * Opens the zip creation dialog when at least one item is selected. Otherwise a short toast tells
 * the user that a selection is needed.
 */
package com.peltevo.multiexplorador;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

class ZipClickListener implements View.OnClickListener 
{
	final ExploradorActivity activity;
	
	ZipClickListener(ExploradorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) //BOTON GENERAR ZIP
    {
		// A count of 0 shows the toast. A negative count matches neither branch, so nothing
		// happens.
		if(ExploradorActivity.selectedCount >= 1)
    	{
			Dialog fileDialog = this.activity.createDialog(this.activity,"crearzip");
			
			fileDialog.setTitle(this.activity.getResources().getString(R.string.txtZip));
			fileDialog.show();
    	}
    	else if(ExploradorActivity.selectedCount == 0)
    	{
    		Context context = this.activity.getApplicationContext();
    		
            // The toast is shown only when an application context is available.
            if(context != null)
            {
            	CharSequence text = this.activity.getResources().getString(R.string.tSelMinimo);
            	int duration = Toast.LENGTH_SHORT;
            	Toast toast = Toast.makeText(context, text, duration);
            	toast.show();
            }
    	}
    }
}
