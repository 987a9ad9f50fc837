package com.peltevo.multiexplorador;

import android.app.ProgressDialog;

/**
 * Fills the list view from "/mnt" in the background, then posts the list update and closes the
 * dialog.
 */
class MntListThread extends Thread {
	
	final ExploradorActivity activity;
		
	/**
 	  * <b>Constructor de la clase.</b>
 	  */
 	 MntListThread(ExploradorActivity activity,final ProgressDialog rd) {
 		 
 		 this.activity = activity;
 		
    	 this.rd=rd;
 	 }
 	 
 	 private final ProgressDialog rd;
     
        /* (non-Javadoc)
         * @see java.lang.Thread#run()
         */
        @Override public void run(){
        	try{
        		//Obtenemos los directorios del dispositivo que se van a mostrar
  				activity.showMntList("/mnt","folder/*");
  				
  				ExploradorActivity.uiHandler.post(activity.updateListRunnable);
  				rd.dismiss();
        	}catch(Exception e){rd.dismiss(); ExploradorActivity.uiHandler.post(activity.errorRunnable);}
        }
 }
