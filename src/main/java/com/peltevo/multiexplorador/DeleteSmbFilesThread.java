/*
 * Deletes the selected network items with jcifs SmbFile and networkAuth. It then clears the stored
 * sizes under networkPath and the cache, reloads the folder through loadDirectory and dismisses
 * the dialog. Finally it sends the UI handler the first visible position taken before the deletes,
 * resets the selection and calls refreshDirectoryInfo.
 */
package com.peltevo.multiexplorador;

import android.app.ProgressDialog;
import android.os.Message;

import com.peltevo.multiexplorador.database.ExplorerDatabase;

/**
 * Deletes each selected network item with networkAuth. Failures are reported and removed from
 * the selection.
 */
class DeleteSmbFilesThread extends Thread {
	final ExploradorActivity activity;

	/* (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	@Override public void run(){
		try{
			// The position is read from listView only when layoutType is 0 and viewStyle is 50;
			// every other case reads gridView.
			int position;
			
			//Recuperamos la posicion actual del listview
			if(ExploradorActivity.layoutType==0 && ExploradorActivity.viewStyle==50){
				
				position =ExploradorActivity.listView.getFirstVisiblePosition();
			
			}else{
				
				position=ExploradorActivity.gridView.getFirstVisiblePosition();
			}
			
			//Recorremos todos los ficheros seleccionados
			for(int i=0;i<ExploradorActivity.selectedItems.size();){
			
				
				try{
					
					jcifs.smb.SmbFile fo=new jcifs.smb.SmbFile(ExploradorActivity.selectedItems.get(i).getPath(),ExploradorActivity.networkAuth);
    	                            	 
					fo.delete();
					i++;
					
				}catch(Exception e){
						
					// A failed delete is reported and removed, so i stays put and now points at
					// the next item.
					activity.showError(this.activity.getResources().getString(R.string.eBorrar)+ExploradorActivity.selectedItems.get(i).getPath());
					ExploradorActivity.selectedItems.remove(i);
				}
			}
				  
			ExplorerDatabase edb=new ExplorerDatabase(activity,"multiexplorador.db",null,12);
            edb.deleteTamanosByPrefix(ExploradorActivity.networkPath);
            edb.closeDatabase();
		    	
			ExploradorActivity.cachedItems.clear();
			
			ExploradorActivity.uiHandler.post(activity.updateListRunnable);
			
		    activity.loadDirectory(ExploradorActivity.networkPath,ExploradorActivity.networkMediumType,false,true);
			rd.dismiss();
			
			// Only arg1 is set on this message; it carries the position recorded before the folder
			// was reloaded.
			Message m=new Message();
			
			m.arg1=position;
			
			ExploradorActivity.uiHandler.sendMessage(m);
			
    		ExploradorActivity.selectedCount=0;
    		ExploradorActivity.selectedItems.clear();
    		
     		activity.refreshDirectoryInfo(ExploradorActivity.networkPath,-1,10);
		}catch(Exception e){
			rd.dismiss();
			activity.showError(this.activity.getResources().getString(R.string.eBorrar)+ExploradorActivity.networkPath);
		}
	}
	
	/**
	 * <b>Constructor de la clase.</b>
	 */
	DeleteSmbFilesThread(ExploradorActivity activity,final ProgressDialog rd) {
		
		this.activity = activity;		
		this.rd = rd;
	}
		
	private final ProgressDialog rd;
}
