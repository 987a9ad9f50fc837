package com.peltevo.multiexplorador;

import android.app.ProgressDialog;

/**
 * Fills the details view from "/mnt" in the background, then starts thumbnail loading.
 */
class MntDetailsThread extends Thread {
	final ExploradorActivity activity;
		
	/**
 	  * <b>Constructor de la clase.</b>
 	  */
 	 MntDetailsThread(ExploradorActivity activity,final ProgressDialog rd) {
 		 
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
  				activity.showMntDetails("/mnt","folder/*");
  				
  				ExploradorActivity.uiHandler.post(activity.updateListRunnable);
  				rd.dismiss();
  				
  				//Obtenemos las thumbnails en caso de ser necesario
                 	ExploradorActivity.thumbnailTask = new ThumbnailTask();
                 	
                 	ExploradorActivity.thumbnailTask.execute(-1,0);
        	}catch(Exception e){rd.dismiss(); ExploradorActivity.uiHandler.post(activity.errorRunnable);}
        }
 }
