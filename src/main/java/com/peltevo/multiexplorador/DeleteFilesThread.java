/*
 * Deletes the selected local items on a background thread, using either a shell rm -r command or
 * java.io.File.delete for each one. It then clears stored sizes under localPath, resets the shared
 * selection and posts localDeleteDoneRunnable. An item counts as deleted only when its command
 * exits with 0 or delete() returns true. Otherwise an error is shown and the item is dropped from
 * selectedItems, so i advances only on success.
 */
package com.peltevo.multiexplorador;

import android.app.ProgressDialog;

import com.peltevo.multiexplorador.database.ExplorerDatabase;

import java.io.File;

class DeleteFilesThread extends Thread {
	final ExploradorActivity activity;
	
	/* (non-Javadoc)
     * @see java.lang.Thread#run()
     */
    @Override public void run(){
    	try{
		     for(int i=0;i<ExploradorActivity.selectedItems.size();){
		    	 
		    	 String path=ExploradorActivity.selectedItems.get(i).getPath();
		    	 
		    	 // The shell is used when the owner string ends in "d" or rootMode is on; any
		    	 // other item goes through File.delete, which returns false for a non-empty
		    	 // directory.
		    	 if(ExploradorActivity.selectedItems.get(i).getOwner().endsWith("d") || ExploradorActivity.rootMode){
			    	 
			    	//Ruta entre comillas simples para que la shell no la interprete
			    	String cmd="rm -r '"+ExploradorActivity.selectedItems.get(i).getPath().replace("'","'\\''")+"'";

			    	// Each quote inside the path becomes '\'' so the path stays one shell
			    	// argument: a'b is passed as 'a'\''b'.
			    	com.stericson.RootTools.execution.CommandCapture command;
			    	 
			    	  if(ExploradorActivity.rootMode){
			    		
			    		   String args[]=activity.remountCommands(ExploradorActivity.selectedItems.get(i).getPath());
			    		   
			    		   if(args!=null){
			    		
			    		       // s=$? keeps the exit status of rm, args[1] then runs, and (exit
			    		       // $s) returns that saved status, so exitCode() reports the deletion
			    		       // rather than args[1].
			    		       command=new com.stericson.RootTools.execution.CommandCapture(0,args[0],cmd+"; s=$?",args[1]+"; (exit $s)");
			    		       
			    		   }else{
			    			   
			    			   command=new com.stericson.RootTools.execution.CommandCapture(0,cmd);			    			   
			    		   }
			    	  
			    	  }else{
			    		  
				    		command=new com.stericson.RootTools.execution.CommandCapture(0,cmd);
				    		
			    	  }
			    	  
			    	try{
				    	 
				    	 if(ExploradorActivity.rootMode){
				    	    
				    		 // waitForFinish blocks this thread until the command ends, so
				    		 // exitCode() is read only after the result is known; getShell(true)
				    		 // asks for the root shell.
				    		 com.stericson.RootTools.RootTools.getShell(true).add(command).waitForFinish();
				    	    
				    	 }else{
				    		 
				    		 com.stericson.RootTools.RootTools.getShell(false).add(command).waitForFinish();
				    	 }
				    	 
				    	 
				            // Only an exitCode() of 0 counts as success; any other value is handled
				            // like an exception.
				            if(command.exitCode()==0){
				                
				            	i++;
				                
				            }else{
				                
				            	
				            	activity.showError(this.activity.getResources().getString(R.string.eBorrar)+ExploradorActivity.selectedItems.get(i).getPath());
					 	 		ExploradorActivity.selectedItems.remove(i);
				            }
				            
				        }catch(Exception e){
				        	
				        	activity.showError(this.activity.getResources().getString(R.string.eBorrar)+ExploradorActivity.selectedItems.get(i).getPath());
            	  	   		ExploradorActivity.selectedItems.remove(i);
				        }
			    	  
			    	 
		    	 }else{
		    	 
		    		    
            	  	//Borramos el fichero						            	  	
            	  	if(!(new File(path)).delete()){
            	    
            	  		activity.showError(this.activity.getResources().getString(R.string.eBorrar)+path);
            	  		ExploradorActivity.selectedItems.remove(i);
            	  	}else{
            	  		
            	  		i++;
            	  	}
		    	 }
		     }
		     
		     // The database is opened with the same file name and version as in the other delete
		     // threads, and it is closed again before the selection is reset.
		     rd.dismiss();
		        	       
		     ExplorerDatabase edb=new ExplorerDatabase(activity,"multiexplorador.db",null,12);
             edb.deleteTamanosByPrefix(ExploradorActivity.localPath);
           	 edb.closeDatabase();
	        	
	     	 ExploradorActivity.selectedCount=0;
	     	 ExploradorActivity.selectedItems.clear();
      	 	 ExploradorActivity.uiHandler.post(activity.localDeleteDoneRunnable);
	     	 return;
		 	        	
    	 }catch(Exception e){}
    	         	
    }
    
  /**
	 * <b>Constructor de la clase.</b>
	 */
	DeleteFilesThread(ExploradorActivity activity,final ProgressDialog rd) {
		
		this.activity = activity;		
		this.rd = rd;
	}
        
    private final ProgressDialog rd;
}
