/*
 * Loads a folder off the UI thread through loadFtpFolder, using the activity's stored port, user
 * and password. On success it posts refreshRunnable, closes the dialog, may record a history entry
 * and reopens currentPath at position; on failure it closes the dialog and posts errorRunnable.
 */
package com.peltevo.multiexplorador;

import android.app.ProgressDialog;

class OpenFtpFolderThread extends Thread {
	final ExploradorActivity activity;
	private final int itemIndex, position;
	private final String source, target;
	private final ProgressDialog dialog;
	
	OpenFtpFolderThread( ExploradorActivity activity, String folderFrom, ProgressDialog dialogLoading, String dest, int posicion_lista, int opcion ){
		super();
		this.activity = activity;
		source = folderFrom;
		dialog = dialogLoading;
		target = dest;
		itemIndex = posicion_lista;
		position = opcion;
	}

	@Override
	public void run(){
		try {
			if ( ExploradorActivity.loadFtpFolder( activity, ExploradorActivity.currentPath, source, ExploradorActivity.serverPort, ExploradorActivity.serverUser, ExploradorActivity.serverPassword, true ) ) {
				
		    	ExploradorActivity.handler.post( activity.refreshRunnable );
		    	dialog.dismiss();
		    	
		    	if ( source.equals( "ftpfolder/*" ) && target.equals( ExploradorActivity.currentPath )==false ) {
		    		ExploradorActivity.explorerDb.insertDirectoryEntry( "Pftp", target, ExploradorActivity.serverAddress, itemIndex, ExploradorActivity.sourceType, ExploradorActivity.connectionMode );
		    	}
		    	
				// openFolder runs on this worker thread after the dialog has been dismissed.
				activity.openFolder( ExploradorActivity.currentPath, position, 11 );
			} else {
				dialog.dismiss();
				ExploradorActivity.handler.post( activity.errorRunnable );
			}
		} catch ( Exception e ) {}
	}
}
