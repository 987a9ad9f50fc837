/*
 * Background thread that checks whether the linked Dropbox user is already stored in the
 * ServidoresRemotos table. If not, it saves the user as a dbx account, with the display name as
 * name, the uid as address and the token key and secret as user and password. It then posts
 * refreshRunnable and closes the wait dialog; a DropboxException instead is logged, closes the
 * dialog and posts errorRunnable.
 */
package com.peltevo.multiexplorador;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.util.Log;

import com.peltevo.multiexplorador.database.ExplorerDatabase;

/**Thread that stores the Dropbox account if it is not saved yet
 * @param client: tokens of the Dropbox session
 * @param dialog: wait dialog
 */

class DropboxAccountThread extends Thread{
	final ExploradorActivity activity;
	private final com.dropbox.client2.session.AccessTokenPair client;
	private final ProgressDialog dialog;

	DropboxAccountThread(
			ExploradorActivity exploradorActivity, com.dropbox.client2.session.AccessTokenPair session,
			ProgressDialog pd) {
		activity = exploradorActivity;
		client = session;
		dialog = pd;
	}
	
	public void run() {
		try{
		    Cursor cursor = null;
			long userId = (ExploradorActivity.dropboxApi.accountInfo().uid);
			boolean find = false;
			ExplorerDatabase db = 
    				new ExplorerDatabase(activity, "multiexplorador.db", 
    						null, 12);
			try{
				if(!db.isTableEmpty("ServidoresRemotos")){
					cursor = db.queryAll("ServidoresRemotos");
					cursor.moveToFirst();
					while(!cursor.isAfterLast()){
						// Column 2 of each row is compared with the uid, and a match on any row
						// counts as already saved, so the scan stops there.
						if(cursor.getLong(2)==
								userId){
							find = true;
							break;
						}
						cursor.moveToNext();
					}
				}
			}finally{
				// The finally block closes the cursor and the database whether or not the query
				// throws.
				if(cursor!=null&&!cursor.isClosed()){
					cursor.close();
				}
				db.closeDatabase();
			}
			// The display name is fetched again from accountInfo only when a new account has to be
			// saved.
			if(!find){
				activity.saveAccount(
						-1,ExploradorActivity.dropboxApi.accountInfo().displayName, String.valueOf(userId), client.key,
						    client.secret, "", "dbx", -1);
			}
			ExploradorActivity.handler.post(activity.refreshRunnable);
    		dialog.dismiss();
		}catch(com.dropbox.client2.exception.DropboxException de){
			Log.e("Explorador", "Error al obtener la cuenta"+de.getMessage());
			dialog.dismiss();
			ExploradorActivity.handler.post(activity.errorRunnable);
		}
		}
}
