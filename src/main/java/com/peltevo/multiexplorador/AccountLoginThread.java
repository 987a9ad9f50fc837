/*
 * Background thread started by ConnectDialogListener for the accountType 11 login. It logs in with
 * the static FTP account fields and the last flag false. On success it posts refreshRunnable,
 * closes the wait dialog and lists the accounts for ftpTopPath; on failure it closes the dialog
 * and posts errorRunnable.
 */
package com.peltevo.multiexplorador;

import android.app.ProgressDialog;

/** Hilo que realiza el proceso de conexión con el servidor
 * 
 * @param dialog: progressbar del dialogo
 */

 class AccountLoginThread extends Thread{
	final ConnectDialogListener listener;
	private final ProgressDialog dialog;

	AccountLoginThread(
			ConnectDialogListener c,
			ProgressDialog p) {
		listener = c;
		dialog = p;
	}
	
	public void run() {
		try{
			if (listener.activity.loginAccount(ExploradorActivity.ftpTopPath,ExploradorActivity.ftpTopKind,ExploradorActivity.accountUser,ExploradorActivity.accountPassword,ExploradorActivity.ftpPort,false)){				
	    		ExploradorActivity.handler.post(listener.activity.refreshRunnable);
	    		dialog.dismiss();
				listener.activity.showAccounts(ExploradorActivity.ftpTopPath, -1,11);
			}else{
				dialog.dismiss();
				ExploradorActivity.handler.post(listener.activity.errorRunnable);
			}
		}catch(Exception e){}
	}
}
