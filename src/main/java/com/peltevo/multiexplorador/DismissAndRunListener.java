package com.peltevo.multiexplorador;

import android.content.DialogInterface;

 /*Listener para el cierre de la ventana de dialogo de espera y lanzado del explorador*/
   class DismissAndRunListener implements DialogInterface.OnClickListener{				
         final ExploradorActivity activity;
	        
	     @Override
	     public void onClick(DialogInterface dialog, int which) {
	  		
	           // The dialog is closed before the explorer is launched; which is ignored.
	           dialog.dismiss();
	           activity.launchExplorer();
	    	 }					   					 
						
	    /**
	      * <b>Constructor de la clase.</b>
	      */
	    DismissAndRunListener(ExploradorActivity activity) {
				
	    	this.activity = activity;					
		}	
   }
