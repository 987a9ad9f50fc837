/*
 * Deletes every item in ExploradorActivity.selectedItems from Dropbox on a background thread. It
 * then clears the stored sizes under dropboxPath and the cached items, dismisses the dialog,
 * resets the shared selection and posts dropboxDeleteDoneRunnable. The loop reads and shrinks the
 * static selection list in place.
 */
package com.peltevo.multiexplorador;

import android.app.ProgressDialog;

import com.peltevo.multiexplorador.database.ExplorerDatabase;

class DeleteDropboxFilesThread extends Thread {
	final ExploradorActivity activity;
	
	/* (non-Javadoc)
     * @see java.lang.Thread#run()
     */
    @Override public void run(){
    	try{
		     for(int i=0;i<ExploradorActivity.selectedItems.size();){
		    	 
		    	 try{
			    	String path=ExploradorActivity.selectedItems.get(i).getPath().replace("dbx://"+ExploradorActivity.dropboxAccount, "");
			    		    	  			    	  
			    	ExploradorActivity.dropboxApi.delete(path);
			    	i++;
			    	  
		    	 }catch(Exception e){
		    	     	
		    	   activity.showError(this.activity.getResources().getString(R.string.eBorrar)+ExploradorActivity.selectedItems.get(i).getPath());
				   // Removing the failed item instead of advancing i leaves the next item at the
				   // same index: with three items and the second failing, i stays 1 and then
				   // reaches the third.
				   ExploradorActivity.selectedItems.remove(i);
		    	 }
		    	            		
		     }
		    	
		      ExplorerDatabase edb=new ExplorerDatabase(activity,"multiexplorador.db",null,12);
              edb.deleteTamanosByPrefix(ExploradorActivity.dropboxPath);
        	  edb.closeDatabase();
        	  
        	  ExploradorActivity.cachedItems.clear();
        	  
        	  ExploradorActivity.uiHandler.post(activity.updateListRunnable);
		      rd.dismiss();
	             
    	      ExploradorActivity.uiHandler.post(activity.updateListRunnable);
	         	      
	          ExploradorActivity.selectedCount=0;
	          ExploradorActivity.selectedItems.clear();	         
	         	     
	          ExploradorActivity.uiHandler.post(activity.dropboxDeleteDoneRunnable);
	          return;
        	         	
    	 }catch(Exception e){}
    }
    
  /**
	 * <b>Constructor de la clase.</b>
	 */
	DeleteDropboxFilesThread(ExploradorActivity activity,final ProgressDialog rd) {
		
		this.activity = activity;		
		this.rd = rd;
	}
        
    private final ProgressDialog rd;
}
