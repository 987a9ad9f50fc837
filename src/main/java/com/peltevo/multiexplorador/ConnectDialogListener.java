/*
 * Handles the positive button of the connect and account dialog, choosing its work by the type
 * given at construction. Types 30 and 32 save a network account, 33 and 34 a new FTP or FTPS
 * account, 35 an FTP or FTPS account for the owner stored in item id of fileItems, and 36 a set of
 * credentials. Type 31 starts a login instead: with serviceType 4 and accountType 10 it builds
 * NTLM credentials and runs SmbLoginThread, and with accountType 11 it fills the static account
 * fields and runs AccountLoginThread. After the switch the dialog is cancelled.
 */
package com.peltevo.multiexplorador;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

/** Inicia la conexión remota o guarda la cuenta según el tipo de diálogo
 */

 class ConnectDialogListener implements DialogInterface.OnClickListener {
	final ExploradorActivity activity;
	private final EditText userField;
	private final EditText passwordField;
	/**
	 * Dialog type, 30 to 36, that picks the switch branch; any other value only cancels the
	 * dialog.
	 */
	private final int type;
	private final EditText addressField;
	private final EditText nameField;
	/**
	 * When this is checked, or when the user field is empty, the user becomes guest (cases 30, 32
	 * and the SMB login) or anonymous (the FTP cases) and the password becomes empty.
	 */
	private final CheckBox anonimo;
	/**
	 * Index into ExploradorActivity.fileItems whose owner string gives the owner id in cases 32
	 * and 35; the onClick parameter of the same name shadows it, so those cases read this.id.
	 */
	private final int id;
	private final EditText portField;
	private final RadioGroup radioGroup;

	ConnectDialogListener(
			ExploradorActivity ds, EditText user, EditText password, 
			int protocolo, EditText address, EditText name,CheckBox cb,
			int identificador, EditText port, RadioGroup rg) {
		activity = ds;
		userField = user;
		passwordField = password;
		type = protocolo;
		addressField = address;
		nameField = name;
		anonimo = cb;
		id = identificador;
		portField = port;
		radioGroup = rg;
	}

	//Al hacer click en aceptar en el diálogo de conexión
	//se inicia la conexión remota o la obtención de cuentas
	public void onClick(DialogInterface v, int id) {
			
			assert this.userField.getText() != null;
			assert this.passwordField.getText() != null;
			String usuario;
			String clave;
			int aux;
			String prot;
			
			// The port field takes digits only (RegexTextWatcher); left empty, it saves the port it
			// shows at first.
			if(this.portField.getText().toString().equals("")){
				this.portField.setText("21");
			}
			switch(type){
			case 30:
				assert this.addressField.getText() != null;
				assert this.nameField.getText() != null;
				usuario = this.userField.getText().toString();
				clave = this.passwordField.getText().toString();
				//Si se selecciona el check anónimo o el campo usuario está vacío
				if(this.anonimo.isChecked()||usuario.equals("")){
					usuario="guest";
					clave="";
				}
				// The arguments are the name, address, user and password; -1 is passed where case 32
				// passes an owner id.
				this.activity.saveNetworkAccount(this.nameField.getText().toString(),this.addressField.getText().toString(),
						usuario, clave, -1);			
				break;
			case 31:
				if(ExploradorActivity.serviceType == 4 && ExploradorActivity.accountType == 10){
					usuario = this.userField.getText().toString();
					clave = this.passwordField.getText().toString();
					if(this.anonimo.isChecked()||usuario.equals("")){
						usuario="guest";
						clave="";
					}
					// One NtlmPasswordAuthentication with a null domain is stored in all three
					// static credential fields before the thread starts.
					ExploradorActivity.credentials = ExploradorActivity.smbAuth = ExploradorActivity.networkAuth = new jcifs.smb.NtlmPasswordAuthentication(null, usuario, clave);
					// Both login branches clear the file list and refresh the view with code 0
					// before the progress dialog appears, so the old listing is not shown during
					// the login.
					ExploradorActivity.fileItems.clear();
					ExploradorActivity.updateView(0);
					ProgressDialog progDialog = new ProgressDialog(activity);
		    		progDialog.setCancelable(true);
		    		progDialog.setMessage(activity.getResources().getString(R.string.tCargando));
					progDialog.show();
					this.activity.connectThread = new SmbLoginThread(this,progDialog);
					this.activity.connectThread.start();
					// This break stops the accountType 11 check from running; if neither check
					// holds, case 31 only cancels the dialog.
					break;
				}
				if(ExploradorActivity.serviceType == 4 && ExploradorActivity.accountType == 11){
					// Here the user and password go into static fields, which AccountLoginThread
					// passes to loginAccount.
					ExploradorActivity.accountUser = this.userField.getText().toString();
					ExploradorActivity.accountPassword = this.passwordField.getText().toString();
					if(this.anonimo.isChecked()||ExploradorActivity.accountUser.equals("")){
						ExploradorActivity.accountUser = "anonymous";
						ExploradorActivity.accountPassword ="";
					}
					ExploradorActivity.fileItems.clear();
					ExploradorActivity.updateView(0);
					ProgressDialog progDialog = new ProgressDialog(activity);
		    		progDialog.setCancelable(true);
		    		progDialog.setMessage(activity.getResources().getString(R.string.tCargando));
					progDialog.show();
					this.activity.loginThread = new AccountLoginThread(this,progDialog);
					this.activity.loginThread.start();
				}
				break;
			case 32:
				usuario = this.userField.getText().toString();
				clave = this.passwordField.getText().toString();
				assert this.addressField.getText() != null;
				assert this.nameField.getText() != null;
				if(this.anonimo.isChecked()||usuario.equals("")){
					usuario="guest";
					clave="";
				}
				this.activity.saveNetworkAccount(this.nameField.getText().toString(),this.addressField.getText().toString(),
						usuario, clave, Integer.valueOf(ExploradorActivity.fileItems.get(this.id).getOwner()));
				break;
			case 33:
				usuario = this.userField.getText().toString();
				clave = this.passwordField.getText().toString();
				assert this.addressField.getText() != null;
				assert this.nameField.getText() != null;
				assert this.portField.getText() != null;
				if(this.anonimo.isChecked()||usuario.equals("")){
					usuario="anonymous";
					clave="";
				}
				// The port field holds digits only, 21 when it was left empty.
				this.activity.saveAccount(-1,this.nameField.getText().toString(), this.addressField.getText().toString(),
						usuario,clave,"","ftp",
						Integer.valueOf(this.portField.getText().toString()).intValue());						
				break;
			case 34:
				usuario = this.userField.getText().toString();
				clave = this.passwordField.getText().toString();
				assert this.addressField.getText() != null;
				assert this.nameField.getText() != null;
				assert this.portField.getText() != null;
				if(this.anonimo.isChecked()||usuario.equals("")){
					usuario="anonymous";
					clave="";
				}		
				// getCheckedRadioButtonId returns -1 when nothing is checked, so any state other
				// than rSSL, including none, gives TLS.
				prot = (this.radioGroup.getCheckedRadioButtonId()==R.id.rSSL)?"SSL":"TLS";
				this.activity.saveAccount(-1,this.nameField.getText().toString(), this.addressField.getText().toString(),
						usuario,clave,prot,"ftps",
						Integer.valueOf(this.portField.getText().toString()).intValue());			
				break;
			case 35:				
				usuario = this.userField.getText().toString();
				clave = this.passwordField.getText().toString();
				assert this.addressField.getText() != null;
				assert this.nameField.getText() != null;
				assert this.portField.getText() != null;
				if(this.anonimo.isChecked()||usuario.equals("")){
					usuario="anonymous";
					clave="";
				}
				// The owner string must contain a semicolon. For an owner of 7;x, the text before
				// the last semicolon gives aux 7, which is passed to saveAccount where cases 33
				// and 34 pass -1.
				aux = Integer.valueOf(ExploradorActivity.fileItems.get(this.id).getOwner().substring(0,ExploradorActivity.fileItems.get(this.id).getOwner().lastIndexOf(";"))).intValue();
				// The protocol of the current location decides whether the account is saved as
				// plain ftp or as ftps with SSL or TLS.
				if(ExploradorActivity.currentProtocol.equals("ftp://")){
					this.activity.saveAccount(aux,this.nameField.getText().toString(), this.addressField.getText().toString(), 
							usuario, clave,"","ftp",
							Integer.valueOf(this.portField.getText().toString()).intValue());				
				}else{
					prot = (this.radioGroup.getCheckedRadioButtonId()==R.id.rSSL)?"SSL":"TLS";
					this.activity.saveAccount(aux,this.nameField.getText().toString(), this.addressField.getText().toString(), 
							usuario, clave,prot,"ftps",
							Integer.valueOf(this.portField.getText().toString()).intValue());
				}	
				break;
			case 36:
				assert this.nameField.getText() != null;
				// Credentials are saved from the raw fields, with no anonymous substitution.
				this.activity.saveCredentials(this.nameField.getText().toString(),
								this.userField.getText().toString(),
								this.passwordField.getText().toString());
				
				break;
			default:
				break;
			}
		// The code calls cancel rather than dismiss, so an OnCancelListener set on the dialog also
		// runs.
		v.cancel();
			
	}
}
