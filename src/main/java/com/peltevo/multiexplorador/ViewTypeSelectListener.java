/*
 * Applies the view type picked in the popup. It cancels any unfinished background task, stores 50
 * or 51 in ExploradorActivity.viewType, lets the activity apply it, and reloads the listing so the
 * rows are rebuilt in the new layout.
 */
package com.peltevo.multiexplorador;

import android.os.AsyncTask;

import com.peltevo.multiexplorador.popup.ItemSelectedListener;
import com.peltevo.multiexplorador.popup.QuickActionPopup;

class ViewTypeSelectListener implements ItemSelectedListener 
{
	final ViewTypeMenuClickListener outer;
	private final QuickActionPopup popup;
	
    ViewTypeSelectListener(ViewTypeMenuClickListener outer, QuickActionPopup popup) {
		this.outer = outer;
		this.popup = popup;
	}

	@Override
	public void onItemSelected(QuickActionPopup source, int pos, int actionId) 
    {
        popup.dismiss();
        
        if(ExploradorActivity.backgroundTask != null)
		{
			//si ya existia una tarea en segundo plano anterior trabajando, la eliminamos
			if(ExploradorActivity.backgroundTask.getStatus() != AsyncTask.Status.FINISHED)
			{
				ExploradorActivity.backgroundTask.cancel(true);
			}
		}
        		
        // Positions other than 0 and 1 leave viewType as it was, but applyViewType and the reload
        // still run.
        switch(pos)
        {			
	        case 0:
	        	ExploradorActivity.viewType = 50;
				break;
	        case 1:
	        	ExploradorActivity.viewType = 51;
				break;
       		default:
       			break;
        }
        
        this.outer.activity.applyViewType();
 	   	
 	   	// Only connection types 0 and 4 are reloaded here. For other types the list keeps its
 	   	// current entries.
 	   	if(ExploradorActivity.connectionType == 0 || ExploradorActivity.connectionType == 4)
 	   	{
	        if(ExploradorActivity.connectionType == 0)
	        	this.outer.activity.loadLocalDirectory(ExploradorActivity.localPath);
	        else if(ExploradorActivity.connectionType == 4)
	        	this.outer.activity.reloadRemoteDirectory(false);
        }
    }
}
