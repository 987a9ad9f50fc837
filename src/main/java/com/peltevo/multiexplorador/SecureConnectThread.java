package com.peltevo.multiexplorador;

import android.app.ProgressDialog;

/** Clase que inicia la conexión con la cuenta del servidor
 * 
 * @param progDialog: progressbar
 */

 class SecureConnectThread extends Thread {
	final ExploradorActivity activity;
	private final ProgressDialog dialog;

	SecureConnectThread(
			ExploradorActivity exploradorActivity, ProgressDialog pd) {
		activity = exploradorActivity;
		dialog = pd;
	}
	
	public void run() {
		try{
			// Same flow as SmbLoginThread, but the last connect flag is true.
			if (activity.connect(ExploradorActivity.networkHost,ExploradorActivity.networkPath,false,true)!=-20){				
	    		ExploradorActivity.handler.post(activity.refreshRunnable);
	    		dialog.dismiss();
				activity.showAccounts(ExploradorActivity.networkHost, -1,10);
			}else{
				dialog.dismiss();
				ExploradorActivity.handler.post(activity.errorRunnable);
			}
		}catch(Exception e){}
	}
}
