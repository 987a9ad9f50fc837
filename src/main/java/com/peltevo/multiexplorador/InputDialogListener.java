/*
 * Positive-button handler installed by DialogShowListener. It reads the dialog's text and runs the
 * action named by the action string: rename, create a folder, shortcut or zip, select by pattern,
 * add a bookmark, save one of four kinds of cloud account, or start an IP scan. Each matched
 * branch dismisses the dialog, except that an invalid network address shows a toast and leaves the
 * dialog open for correction. An unknown action does nothing and leaves the dialog open.
 */
package com.peltevo.multiexplorador;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.regex.Pattern;

/** Obtiene el valor del texto y ejecuta la acción correspondiente
 */
 class InputDialogListener implements View.OnClickListener {
	final DialogShowListener parent;
	private final EditText input;
	private final String action;
	private final AlertDialog dialog;
	private final int accountId;

	InputDialogListener(DialogShowListener ds,
			EditText input,String action, AlertDialog dialog,
			int account) {
		parent = ds;
		this.input=input;
		this.action = action;
		this.dialog = dialog;
		this.accountId = account;
	}

	//Al aceptar el diálogo se ejecuta la acción con el texto introducido
	public void onClick(View v) {
		try{
		assert this.input.getText() != null;
		// The first four actions are matched case-sensitively with equals; the rest use
		// equalsIgnoreCase.
		if (action.equals("renombrar")) {
			
			this.parent.activity.renameFile(this.input.getText().toString());
			dialog.dismiss();
			
		} else if (action.equals("crearcarpeta")) {
			this.parent.activity.createFolder(this.input.getText().toString());
			dialog.dismiss();
			
		} else if (action.equals("crearaccesodirecto")) {
			this.parent.activity.createShortcut(this.input.getText().toString());
			dialog.dismiss();
			
		} else if (action.equals("escanearip")) {
			Pattern p;
			p = Pattern.compile("^((25[0-5]|2[0-4][0-9]|[0-1][0-9]{2}|[1-9][0-9]|[0-9])\\.){3}" + "((25[0-5]|2[0-4][0-9]|[0-1][0-9]{2}|[1-9][0-9]|[0-9])){1}" + "(/(16|24)){1}$");
			if(p.matcher(this.input.getText().toString()).matches()){
				String host = this.input.getText().toString().substring(0,this.input.getText().toString().lastIndexOf("/"));
				int mr = Integer.valueOf(this.input.getText().toString().substring(this.input.getText().toString().lastIndexOf("/")+1));
				new IpScanThread(this,host, mr).start();
				dialog.dismiss();
			}else{
				Context c = this.parent.activity.getApplicationContext();
				if (c != null){
					Toast.makeText(c, this.parent.activity.getResources().getString(R.string.eRedErronea)+this.input.getText().toString(), Toast.LENGTH_LONG).show();
				}
			}
		} else if(action.equalsIgnoreCase("seleccionarpatron")){
			this.parent.activity.selectByPattern(this.input.getText().toString().toLowerCase(ExploradorActivity.locale));
			dialog.dismiss();
		} else if (action.equalsIgnoreCase("crearzip")){
			this.parent.activity.createZip(this.input.getText().toString());
			dialog.dismiss();
		} else if (action.equalsIgnoreCase("Dropbox")){
			// Dropbox is saved with address 0 and the other three kinds with an empty address. All
			// four use empty user, password and protocol, port -1 and the given accountId.
			this.parent.activity.saveAccount(this.accountId,this.input.getText().toString(), "0","","","", "dbx",
					-1);
			dialog.dismiss();
		} else if (action.equalsIgnoreCase("SugarSync")){
			this.parent.activity.saveAccount(this.accountId,this.input.getText().toString(), 
					"","","","", "ssc",-1);
			dialog.dismiss();
		} else if (action.equalsIgnoreCase("OneDrive")){
			this.parent.activity.saveAccount(this.accountId,this.input.getText().toString(), 
					"","","","", "ode",-1);
			dialog.dismiss();
		} else if (action.equalsIgnoreCase("GoogleDrive")){
			this.parent.activity.saveAccount(this.accountId,this.input.getText().toString(), 
					"","","","", "gdv",-1);
			dialog.dismiss();
		} else if (action.equalsIgnoreCase("marcador")){
			this.parent.activity.addBookmark(this.input.getText().toString());
			dialog.dismiss();
		}
		}catch(Exception e){}
	}
}
