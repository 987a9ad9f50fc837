package com.peltevo.multiexplorador;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

/**
 * Shows the "MENSAJE" text of each message as a long toast using the application context.
 */
class ToastHandler extends Handler{
    	           
    	           @Override
                 /**
                  * <b>Metodo:</b> manejar el mensaje generado para lanzar un Toast.
                  */
                 public void handleMessage(Message msg) {
                        
    		   try{
    			   
    			   //Comprobamos que el mensaje recibido no este vacio
    			   assert(msg.getData()!=null);
    			   assert(msg.getData().getString("MENSAJE")!=null);
    			   
    			   //Lo parseamos
    			   final String mensaje=msg.getData().getString("MENSAJE");
            
    			   // Java assertions are off unless enabled, so this check is what skips messages
    			   // without text.
    			   if(mensaje!=null){
    				   
                    	   Toast.makeText(ExploradorActivity.appContext,mensaje,Toast.LENGTH_LONG).show();
    			   }
               }catch(Exception e){}
         }
    }
