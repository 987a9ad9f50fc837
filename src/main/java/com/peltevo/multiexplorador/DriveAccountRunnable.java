package com.peltevo.multiexplorador;

import android.app.Activity;

/**
 * Handles the Drive consent screen's result; resultCode is the Activity result
 * code.
 */
class DriveAccountRunnable implements Runnable{
	final ExploradorActivity activity;
	
	
             @Override
             public void run(){
            	 
            	 try{
         		
            		   //Comprobamos si la seleccion de la cuenta al servicio fue correcta
            		   if(resultCode==Activity.RESULT_OK){
            		       
            			   //Obtenemos los datos de la cuenta
                    	   final String name_directory=ExploradorActivity.googleCredential.getSelectedAccount().name;
                    	 
                    	   //Obtenemos el id de la cuenta
                    	   final String account_id=ExploradorActivity.googleCredential.getSelectedAccountName();
                    	 
                    	   //Mostramos el explorador virtual
                    	   activity.openVirtualExplorer(name_directory,account_id,"gdv");
            		   
            		   }else{
            		   
                	     // Any result other than RESULT_OK starts the credential's intent again
                	     // with request code 22.
                	     activity.startActivityForResult(ExploradorActivity.googleCredential.newChooseAccountIntent(), 22);
            		   }
            		   
            	  }catch(Exception e){}
             }
    	   
    	   
    	        /**
               * <b>Constructor de la clase.</b>
               */
              DriveAccountRunnable(ExploradorActivity activity,final int resultCode) {
       	   
            	   this.activity = activity;
                     this.resultCode=resultCode;
                     
              } 
    	           
              private final int resultCode;
 }
