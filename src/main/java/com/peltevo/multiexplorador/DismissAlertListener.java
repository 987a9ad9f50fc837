package com.peltevo.multiexplorador;

import android.content.DialogInterface;

/*Listener para el cierre de la ventana de dialogo*/
    class DismissAlertListener implements DialogInterface.OnClickListener{				
                final ExploradorActivity activity;
        		
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
						   // Closes the alert for any button; which is not examined here.
						   dialog.dismiss();
				}					   					 
						
					/**
                     * <b>Constructor de la clase.</b>
                     */
                    DismissAlertListener(ExploradorActivity activity) {
					
							this.activity = activity;					
					}	
            }
