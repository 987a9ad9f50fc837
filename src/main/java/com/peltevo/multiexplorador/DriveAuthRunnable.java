package com.peltevo.multiexplorador;

import android.content.Intent;

/**
 * Binds the chosen Google account, builds the Drive service and opens the virtual explorer with
 * "gdv".
 */
class DriveAuthRunnable implements Runnable{
	final ExploradorActivity activity;
	
	
             @Override
             public void run(){
            	 
            	 // The root query runs before the explorer opens. If it throws the exception
            	 // caught below, the explorer stays closed and that exception's intent is started
            	 // for request code 23.
            	 try{
            		 
            		   //Obtenemos el nombre de la cuenta de Google Drive
            		   final String name=intent.getStringExtra("authAccount");
            		   
            		   //Establecemos el nombre de la cuenta a usar
                	   if(name!=null){
                		
                		   // Only set when the intent carries "authAccount"; otherwise the
                		   // credential keeps its current account.
                		   ExploradorActivity.googleCredential.setSelectedAccountName(name);
                	   }
                	   
                	   //Instanciamos el servicio
                	   ExploradorActivity.driveService = new com.google.api.services.drive.Drive.Builder(
      	                         com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(), new com.google.api.client.json.gson.GsonFactory(), ExploradorActivity.googleCredential).setRootUrl(activity.driveRootUrl()).build();
                     
                     //Obtenemos los items de la raiz
                     ExploradorActivity.driveService.files().list().setQ("'root' in parents").execute();
                     
                     //Obtenemos el id de la cuenta
                	 final String account_id=ExploradorActivity.googleCredential.getSelectedAccountName();
                	 
                	 //Obtenemos los datos de la cuenta
                	 final String name_directory=ExploradorActivity.googleCredential.getSelectedAccount().name;
                
                	 //Mostramos el explorador virtual
                	 activity.openVirtualExplorer(account_id,name_directory,"gdv");
            		   
             	 }catch(com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException e){
            		   
            		 //Gestionamos la excepcion para obtener el permiso del usuario al servicio
            		   activity.startActivityForResult(e.getIntent(), 23);
            		   
            	 }catch(Exception e){
            		 ExploradorActivity.handler.post(activity.errorRunnable);
            	 }
            	       	 
             }
    	          
    	           /**
                * <b>Constructor de la clase.</b>
                */
               DriveAuthRunnable(ExploradorActivity activity,final Intent intent) {
                      
            	   this.activity = activity;
                      this.intent=intent;
                      
    	    }
    	   
    	   private final Intent intent;
 }
