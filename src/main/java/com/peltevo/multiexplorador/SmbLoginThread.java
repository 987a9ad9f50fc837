/*
 * Background thread for SMB logins that calls connect with networkHost, networkPath and both flags
 * false, treating a result of -20 as failure. On success it posts refreshRunnable, closes the wait
 * dialog and shows accounts for networkHost with -1 and 10. On failure or any exception it closes
 * the dialog and posts errorRunnable.
 */
package com.peltevo.multiexplorador;

import android.app.ProgressDialog;

/** Hilo que realiza proceso de conexión con el servidor
 * 
 * @param dialog: progressbar del diálogo
 */

 class SmbLoginThread extends Thread {
	final ConnectDialogListener listener;
	private final ProgressDialog dialog;
	
	SmbLoginThread(ConnectDialogListener l,
			ProgressDialog p) {
		listener = l;
		dialog = p;
	}
	
	public void run() {
		try{
			if (listener.activity.connect(ExploradorActivity.networkHost,ExploradorActivity.networkPath,false,false)!=-20){				
	    		ExploradorActivity.handler.post(listener.activity.refreshRunnable);
	    		dialog.dismiss();
				listener.activity.showAccounts(ExploradorActivity.networkHost, -1,10);
			}else{
				dialog.dismiss();
				ExploradorActivity.handler.post(listener.activity.errorRunnable);
			}
		}catch(Exception e){
			dialog.dismiss();
			ExploradorActivity.handler.post(listener.activity.errorRunnable);
		}
	}
}
