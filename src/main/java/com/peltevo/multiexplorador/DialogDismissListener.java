package com.peltevo.multiexplorador;

import android.content.DialogInterface;

/*Listener para el cierre de la ventana de dialogo*/
		 class DialogDismissListener implements DialogInterface.OnClickListener{	
			
           final ExploradorActivity activity;
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
					
						// Dismisses the dialog regardless of the button in which.
						dialog.dismiss();
						
			}					   					 
					
					/**
                     * <b>Constructor de la clase.</b>
                     */
                    DialogDismissListener(ExploradorActivity activity) {
					
							this.activity = activity;
							
										
					}	
	}
