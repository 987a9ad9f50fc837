package com.peltevo.multiexplorador;

import android.content.DialogInterface;

/*Listener para el cierre de la ventana de dialogo de espera y para resetear el explorador a un estado inicial*/
   class DismissAndResetListener implements DialogInterface.OnClickListener{				
        final ExploradorActivity activity;
        				
		@Override
		public void onClick(DialogInterface dialog, int which) {
									  
              // Dismisses first, then resets the explorer; both happen for any button, since which
              // is ignored.
              dialog.dismiss();
              activity.resetExplorer();
		}					   					 
				
			/**
             * <b>Constructor de la clase.</b>
             */
            DismissAndResetListener(ExploradorActivity activity) {
			
					this.activity = activity;
					 		
			}	
    }
