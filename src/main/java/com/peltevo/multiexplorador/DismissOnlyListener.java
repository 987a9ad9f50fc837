package com.peltevo.multiexplorador;

import android.content.DialogInterface;

/*Listener para el cierre de la ventana de dialogo*/
     class DismissOnlyListener implements DialogInterface.OnClickListener{				
        final ExploradorActivity activity;
        				
		@Override
		public void onClick(DialogInterface dialog, int which) {
						
             // Only closes the dialog; which button was pressed does not matter.
             dialog.dismiss();
		}					   					 
				
			/**
             * <b>Constructor de la clase.</b>
             */
            DismissOnlyListener(ExploradorActivity activity) {
			
					this.activity = activity;					
			}	
    }
