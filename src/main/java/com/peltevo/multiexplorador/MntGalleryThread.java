package com.peltevo.multiexplorador;

import android.app.ProgressDialog;

/**
 * Fills the gallery view from "/mnt" in the background, then starts thumbnail loading.
 */
class MntGalleryThread extends Thread {
	final ExploradorActivity activity;
	
	
	/**
 	  * <b>Constructor de la clase.</b>
 	  */
 	 MntGalleryThread(ExploradorActivity activity,final ProgressDialog rd) {
 		 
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
  				activity.showMntGallery("/mnt","folder/*");
  				
  				ExploradorActivity.uiHandler.post(activity.updateListRunnable);
  				rd.dismiss();
  				
  				//Obtenemos las thumbnails en caso de ser necesario
                 	ExploradorActivity.thumbnailTask = new ThumbnailTask();
                 	
                 	ExploradorActivity.thumbnailTask.execute(-1,0);
        	}catch(Exception e){rd.dismiss(); ExploradorActivity.uiHandler.post(activity.errorRunnable);}
        }
 }
