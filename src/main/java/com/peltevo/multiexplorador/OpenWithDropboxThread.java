/*
 * Gets a Dropbox link for one file, attaches it to the given intent with the MIME type and starts
 * that intent unless packname names this app. With requestCode 17 the activity finishes
 * afterwards; any failure shows the open error followed by the path.
 */
package com.peltevo.multiexplorador;

import android.content.Intent;
import android.net.Uri;

class OpenWithDropboxThread extends Thread {
	final ExploradorActivity activity;
	
	/* (non-Javadoc)
     * @see java.lang.Thread#run()
     */
    @Override public void run(){
    	try{
	    	   assert(path!=null);
	    	   com.dropbox.client2.DropboxAPI.DropboxLink entry;
	    	   
	    	   //Recuperamos el link
   			   entry=ExploradorActivity.dropboxApi.media(path.replace("dbx://"+ExploradorActivity.dropboxAccount, ""),false);
   			   	   			   
   			   //Asociamos el enlace de descarga con el intent
   			   intent.setDataAndType(Uri.parse(entry.url), mimetype);
   			   
   			   // The package check ignores case; for this app's own package the intent gets its
   			   // data but is not started.
   			   if(!packname.equalsIgnoreCase("com.peltevo.multiexplorador")){
   				   
   				   activity.startActivity(intent);
   			   }
   			   
   			   if(requestCode==17){
   				   
   				  activity.finish();
   			   }
  			}catch(Exception e){
  				activity.showError(activity.getResources().getString(R.string.eAbrir)+path);
  			}
    }
    
    /**
	 * <b>Constructor de la clase.</b>
	 */
	OpenWithDropboxThread(ExploradorActivity activity,final String path,final Intent intent,final String mimetype,final String packname,final int requestCode) {
		
		
		this.activity = activity;		
		this.path=path;
		this.intent=intent;
		this.mimetype=mimetype;
		this.packname=packname;
		this.requestCode=requestCode;
	}
    private final String path;
	private final Intent intent;
	private final String mimetype;
	private final String packname;
	private final int requestCode;
    
}
