package com.peltevo.multiexplorador;

import android.content.DialogInterface;

/** Cierra el cuadro de dialogo
 */

class SearchCancelListener implements DialogInterface.OnClickListener {
	final ExploradorActivity activity;

	SearchCancelListener(ExploradorActivity ds) {
		activity = ds;
	}

	//Al aceptar se cierra el cuadro de diálogo
	public void onClick(DialogInterface v, int id) {
		// Only dismisses, so no cancel listener runs, unlike cancel().
		v.dismiss();
		
		}
}
