package com.peltevo.multiexplorador;

import android.content.DialogInterface;

/*Listener para el cierre de la ventana de dialogo*/
     class DismissDialogListener2 implements DialogInterface.OnClickListener{
         final ExploradorActivity activity;
				
         @Override
         public void onClick(DialogInterface dialog, int which) {
        	 
              // Dismisses the dialog for any button; the which argument is not checked.
              dialog.dismiss();
         }
         
			         /**
             * <b>Constructor de la clase.</b>
             */
            DismissDialogListener2(ExploradorActivity activity) {
		
					this.activity = activity;
			}
   }
