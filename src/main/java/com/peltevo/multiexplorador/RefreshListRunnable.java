/*
 * Reloads the folder in currentPath with currentMediumType as a Runnable that can be posted to a
 * handler.
 */
package com.peltevo.multiexplorador;

class RefreshListRunnable implements Runnable{
	final ExploradorActivity activity;
	
	        
             @Override
             public void run(){
             
            	  // The last argument is false here, while the reload threads pass true.
            	  activity.loadDirectory(ExploradorActivity.currentPath,ExploradorActivity.currentMediumType,ExploradorActivity.reloadCurrent,false);
             }
    	   
    	   
	         /**
             * <b>Constructor de la clase.</b>
             */
            RefreshListRunnable(ExploradorActivity activity) {
	    
            	 this.activity = activity;     	    
	     }
 }
