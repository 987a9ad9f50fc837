/*
 * Gets a OneDrive download URL for one path through LiveApi and liveClient, sets it with the MIME
 * type on the given intent and starts it unless packname names this app. With requestCode 21 the
 * state is saved first and the activity finishes at the end. Any exception ends the thread with no
 * message.
 */
package com.peltevo.multiexplorador;

import android.content.Intent;
import android.net.Uri;

class OpenWithOneDriveThread extends Thread {
	final ExploradorActivity activity;
	
	/* (non-Javadoc)
         * @see java.lang.Thread#run()
         */
        @Override public void run(){
        	try{
        	   
        	   if(requestCode==21){
        		   
    	    	   // The state is saved before the network call, so it is stored even if getting
    	    	   // the link then fails.
    	    	   activity.saveLiveState(ExploradorActivity.liveState);
        	   }
        	   
        	   String link=com.peltevo.multiexplorador.api.LiveApi.getDownloadUrl(path, ExploradorActivity.liveClient);
        	   
        	   //Asociamos el enlace de descarga con el intent
  			   intent.setDataAndType(Uri.parse(link), mimetype);
  			   
  			   if(!packname.equalsIgnoreCase("com.peltevo.multiexplorador")){
  				   
  				   activity.startActivity(intent);
  			   }
  			   
  			   if(requestCode==21){
  				   
  				  activity.finish();
  			   }
        	   
        	}catch(Exception e){}
        }
        
        /**
    	 * <b>Constructor de la clase.</b>
    	 */
    	OpenWithOneDriveThread(ExploradorActivity activity,final int requestCode,final String path,final Intent intent,final String mimetype,final String packname) {
    		
    		this.activity = activity;
    		this.requestCode=requestCode; 		
    		this.path=path;
    		this.intent=intent;
    		this.mimetype=mimetype;
    		this.packname=packname;
    	}
        
        private final int requestCode;
    	private final String path;
    	private final Intent intent;
    	private final String mimetype;
    	private final String packname;
        
 }
