/*
 * Reloads networkPath on a background thread with both loadDirectory flags true. On success it
 * posts updateListRunnable and refreshes the folder info; when the medium is unavailable or
 * loading throws, it posts mediumErrorRunnable.
 */
package com.peltevo.multiexplorador;

import android.app.ProgressDialog;

class ReloadSmbFolderThread extends Thread {
	final ExploradorActivity activity;
	
		
	/**
 	  * <b>Constructor de la clase.</b>
 	  */
 	 ReloadSmbFolderThread(ExploradorActivity activity,final ProgressDialog rd) {
 		 
 		 this.activity = activity;
 		 this.rd=rd;
 	 }
 	 
 	 private final ProgressDialog rd;
    /* (non-Javadoc)
     * @see java.lang.Thread#run()
     */
    @Override public void run(){
    	try{
    		//Obtenemos el tipo de medio que es - tipo -20 = medio no disponible -
    		int tipo=activity.loadDirectory(ExploradorActivity.networkPath, ExploradorActivity.networkMediumType, true,true);
    		
    		// The dialog is dismissed on every branch, including the exception path.
    		if(tipo!=-20){
    				    			
    			ExploradorActivity.uiHandler.post(activity.updateListRunnable);
    			rd.dismiss();
    			activity.refreshDirectoryInfo(ExploradorActivity.networkPath,-1,10);
    		}else{
    			
    			//Noticamos del error
    			rd.dismiss();
    			ExploradorActivity.uiHandler.post(activity.mediumErrorRunnable);
    		}
    	}catch(Exception e){
    		rd.dismiss();
    		ExploradorActivity.uiHandler.post(activity.mediumErrorRunnable);
    	}
    	              	
    }
    
   
}
