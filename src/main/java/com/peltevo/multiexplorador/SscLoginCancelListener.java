package com.peltevo.multiexplorador;

import android.content.DialogInterface;

/*Listener para el cierre de la ventana de dialogo*/
	 class SscLoginCancelListener implements DialogInterface.OnClickListener{			
		 
         final ExploradorActivity activity;
				
		 @Override
		 public void onClick(DialogInterface dialog, int which) {
			
			// Closes the dialog whichever button was pressed; which is ignored.
			dialog.dismiss();			
		 }
				/**
				 * <b>Constructor de la clase.</b>
				 */
				SscLoginCancelListener(ExploradorActivity activity){
							
				   this.activity = activity;		 		
				}	
}
