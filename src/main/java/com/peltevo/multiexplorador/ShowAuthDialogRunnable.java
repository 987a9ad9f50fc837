/*
 * Builds dialog type 31, the type for which ConnectDialogListener starts a login, through
 * createDialog with dialogContext and -1. It then gives the dialog the authentication title and
 * shows it.
 */
package com.peltevo.multiexplorador;

import android.app.Dialog;

/** Muestra la ventana de identificación de cuentas
 */

 class ShowAuthDialogRunnable implements Runnable {
	final ExploradorActivity activity;

	ShowAuthDialogRunnable(
			ExploradorActivity exploradorActivity) {
		activity = exploradorActivity;
	}

	public void run() {
		try{	
		Dialog d = activity.createDialog(ExploradorActivity.dialogContext, 31,-1);
		d.setTitle(activity.getResources().getText(R.string.tAutentificacion).toString());
        d.show();
		}catch(Exception e){}
	}
}
