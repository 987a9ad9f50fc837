package com.peltevo.multiexplorador;

import android.app.ProgressDialog;

/**
 * Reloads the FTP folder on screen. When delete_partition is set and a device is mounted, it first
 * releases the mounted partition.
 */
class CloseSourceAndReloadThread extends Thread {
	final ExploradorActivity activity;
	
			
	/**
 	  * <b>Constructor de la clase.</b>
 	  */
 	 CloseSourceAndReloadThread(ExploradorActivity activity,final boolean delete_partition,final ProgressDialog rd) {
 		 
 		 this.activity = activity;
 		 this.delete_partition = delete_partition;
 	 	 
 		 this.rd=rd;
 	 }
	        
 	 private final boolean delete_partition;
	 private final ProgressDialog rd; 
        /* (non-Javadoc)
         * @see java.lang.Thread#run()
         */
        @Override public void run(){
        	try{
        	      /*-- Si es necesario desmontar las particiones --*/
				
			   //Si hay algun device montado
			   if(!ExploradorActivity.mountedDevice.equals("none")){
				
				   //Si la ruta se encuentra en el device montado
				   if(delete_partition){
					    					   
                        if(activity.mountedPartition!=null){
				    
                    	    // The partition calls run only when isConnected() returns true.
                    	    if(activity.mountedPartition.isConnected()){
				    
						     activity.mountedPartition.logout();
						     activity.mountedPartition.disconnect();
					        
						     // Global mount state resets to "none" and baseRoot only after both
						     // calls return. If either throws, the reload below is skipped and the
						     // medium error shows.
						     ExploradorActivity.mountedDevice="none";
						     ExploradorActivity.currentRoot=ExploradorActivity.baseRoot;
                     	    }
				          
			   		    }
				    }  
			   	}
           	    
                   // Runs whether or not a partition was released.
                   if(!activity.listDirectory(ExploradorActivity.ftpPath,ExploradorActivity.ftpFolderKind,ExploradorActivity.ftpUser,ExploradorActivity.ftpPassword,ExploradorActivity.ftpPort,true)){
                       // A listing that fails (no connection or login) shows the medium error.
                       rd.dismiss();
                       ExploradorActivity.uiHandler.post(activity.errorRunnable);
                       return;
                   }
		    	       
                   ExploradorActivity.uiHandler.post(activity.updateListRunnable);
                   rd.dismiss();
                   activity.refreshDirectoryInfo(ExploradorActivity.ftpPath,-1,11);
                  
        	}catch(Exception e){
        		rd.dismiss();
        		ExploradorActivity.uiHandler.post(activity.errorRunnable);
        	}
        }
        
 }
