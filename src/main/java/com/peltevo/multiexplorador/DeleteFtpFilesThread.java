/*
 * Deletes the current FTP selection off the UI thread and then rebuilds the view of ftpPath.
 * Stored sizes under that path and the cached items are cleared, the folder is listed again
 * through listDirectory, the dialog is dismissed, and the selection and folder info are reset.
 * Each failing item is reported and taken out of selectedItems, so i advances only after a
 * success.
 */
package com.peltevo.multiexplorador;

import android.app.ProgressDialog;

import com.peltevo.multiexplorador.database.ExplorerDatabase;

/**
 * Removes each selected item from ftpSession. Files go through deleteFile; folders
 * go through deleteFtpFolder.
 */
class DeleteFtpFilesThread extends Thread {
	final ExploradorActivity activity;
	
	/* (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	@Override public void run(){
		try{
			//Recorremos todos los elementos
			for(int i=0;i<ExploradorActivity.selectedItems.size();){
			
				
				try{
					String myPath;
            	 		            	 
					// Strips baseRoot+ftpHost+"/" to get the server-side path, e.g. that prefix
					// followed by "pub/a.txt" leaves "pub/a.txt".
					myPath=ExploradorActivity.selectedItems.get(i).getPath().replace(ExploradorActivity.baseRoot+ExploradorActivity.ftpHost+"/", "");
    	                			         				    	                		
					// The row's kind tells a file from a folder.
					if(!ExploradorActivity.selectedItems.get(i).getName().endsWith("folder/*")){
    	            				
    	            		//Borramos el elemento
    		                if(!activity.ftpSession.deleteFile(myPath)){
		            		    		
		            		    showError(activity.getResources().getString(R.string.eBorrar)+ExploradorActivity.selectedItems.get(i).getPath());
		            		    ExploradorActivity.selectedItems.remove(i);
		            		    		
		            		//Proseguimos el bucle
		            		}else{
		            		    		
		            		    i++;
		            		}
		            		// Skips the folder branch once deleteFile has handled the item.
		            		continue;
    	            }
    	            				
		            // Folder paths always reach deleteFtpFolder ending in a slash: "pub/docs"
		            // becomes "pub/docs/", while "pub/docs/" is left as it is.
		            if(!myPath.endsWith("/")){
		                			
		                myPath+="/";
		            }
			            		    
    		        //Borramos la carpeta
					if(!activity.deleteFtpFolder(myPath)){
						    		
	            		showError(activity.getResources().getString(R.string.eBorrar)+ExploradorActivity.selectedItems.get(i).getPath());
		            	ExploradorActivity.selectedItems.remove(i);
	            		    		
	            	//Proseguimos el bucle
	            	}else{
	            		    		
	            		i++;
	            	}
					
		            	
				}catch(Exception e){
						
					// An exception from either delete is handled like a false result: the item is
					// reported and removed, and the loop continues at the same index.
					showError(activity.getResources().getString(R.string.eBorrar)+ExploradorActivity.selectedItems.get(i).getPath());
					ExploradorActivity.selectedItems.remove(i);
				}
			}
				
		    ExplorerDatabase edb=new ExplorerDatabase(activity,"multiexplorador.db",null,12);
            edb.deleteTamanosByPrefix(ExploradorActivity.ftpPath);
			edb.closeDatabase();
			
			ExploradorActivity.cachedItems.clear();
			   
			// updateListRunnable is posted once after the cache is cleared and again after
			// listDirectory has run.
			ExploradorActivity.uiHandler.post(activity.updateListRunnable);
			
		    activity.listDirectory(ExploradorActivity.ftpPath,ExploradorActivity.ftpFolderKind,ExploradorActivity.ftpUser,ExploradorActivity.ftpPassword,ExploradorActivity.ftpPort,true);
			rd.dismiss();
			ExploradorActivity.uiHandler.post(activity.updateListRunnable);
				
    		ExploradorActivity.selectedCount=0;
    		ExploradorActivity.selectedItems.clear();
    		
     		activity.refreshDirectoryInfo(ExploradorActivity.ftpPath,-1,11);
		}catch(Exception e){
			// If the work after the loop throws, the dialog still closes and the error names
			// ftpPath; selectedCount and selectedItems then keep their values.
			rd.dismiss();
			showError(activity.getResources().getString(R.string.eBorrar)+ExploradorActivity.ftpPath);
		}
	}
	
	/**
	 * <b>Metodo:</b> muestra el mensaje de error en la actividad.
	 */
	private void showError(String message){
		
		activity.showError(message);
	}
	
	/**
	 * <b>Constructor de la clase.</b>
	 */
	DeleteFtpFilesThread(ExploradorActivity activity,final ProgressDialog rd) {
		
		this.activity = activity;		
		this.rd = rd;
	}
		
	private final ProgressDialog rd;
}
