package com.peltevo.multiexplorador;

import android.os.Handler;
import android.os.Message;

   /**
    * For each "DIRECTORIO" message, it starts a thumbnail task for the given position and type.
    * When folder sizes are enabled, it also starts a size task.
    */
   class DirectoryChangeHandler extends Handler{
    	           
                 @Override
                 public void handleMessage(Message msg) {
                        
                         try{
                    
    	     	          //Comprobamos que el mensaje recibido no este vacio
    	     	          assert(msg.getData()!=null);
    	     	          assert(msg.getData().getString("DIRECTORIO")!=null);
                    
    	     	          final String directorio=msg.getData().getString("DIRECTORIO");
    	     	          // getInt returns 0 when "POSICION" or "TIPO" is missing.
    	     	          final int position=msg.getData().getInt("POSICION");
    	     	          final int type =msg.getData().getInt("TIPO");
                       
    	     	          //Obtenemos la miniatura en caso de ser un fichero
    	     	          ExploradorActivity.thumbnailTask = new ThumbnailTask();

    	     	          // Runs before the directory checks, so thumbnails are requested even for
    	     	          // an empty directory.
    	     	          ExploradorActivity.thumbnailTask.execute(-1,type,position);
    	     	          
    	     	          assert(directorio!=null);
    	   			 
    	     	          //Si tenemos habilitado el calculo del tamano de los directorios
                   
    	     	          if(ExploradorActivity.folderSizeSetting>0){	
                      
    	     	        	  //No creamos el hilo si estamos en la raiz
    	     	        	  if(!directorio.equals("")){
		   		   			   
    	     	        		  // Only reached when folderSizeSetting is positive and the
    	     	        		  // directory is non-empty. Each run replaces the shared
    	     	        		  // folderSizeTask reference.
    	     	        		  ExploradorActivity.folderSizeTask = new FolderSizeTask();
		   		   			   
    	     	        		  ExploradorActivity.folderSizeTask.execute(-1,directorio);
    	     	        	  }
    	     	          }
    	     	         
    	     	 
                       }catch(Exception e){}
                     	 
                 }
     }
