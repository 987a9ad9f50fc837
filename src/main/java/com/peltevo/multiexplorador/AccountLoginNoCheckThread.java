/*
 * Background thread that logs into the account held in ExploradorActivity's static FTP fields with
 * the last flag true. Then, without checking the result, it posts refreshRunnable, closes the wait
 * dialog and shows the accounts for ftpTopPath with -1 and 11.
 */
package com.peltevo.multiexplorador;

import android.app.ProgressDialog;

/** Hilo que realiza el proceso de conexión con el servidor
 * 
 * @param dialog: progressbar del diálogo
 */

 class AccountLoginNoCheckThread extends Thread{
	final ExploradorActivity activity;
	private final ProgressDialog dialog;

	AccountLoginNoCheckThread(
			ExploradorActivity exploradorActivity, ProgressDialog pd) {
		activity = exploradorActivity;
		dialog = pd;
	}
	
	public void run() {
		try{
			// The boolean that loginAccount returns is not read here; AccountLoginThread passes
			// false and branches on it.
			activity.loginAccount(ExploradorActivity.ftpTopPath,ExploradorActivity.ftpTopKind,ExploradorActivity.accountUser,ExploradorActivity.accountPassword,ExploradorActivity.ftpPort,true);
    		ExploradorActivity.handler.post(activity.refreshRunnable);
    		dialog.dismiss();
			activity.showAccounts(ExploradorActivity.ftpTopPath, -1,11);
			
		}catch(Exception e){}
	}
}
