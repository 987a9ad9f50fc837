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
	private final EditText hostTV;
	private final EditText userTV;
	private final int type;
	private final EditText passField;
	private final EditText puertoTV;
	private final CheckBox anonimo;
	private final int id;
	private final EditText tiempoTV;
	private final RadioGroup radioGroup;

	ConnectDialogListener(
			ExploradorActivity ds, EditText h, EditText u, 
			int protocolo, EditText pass, EditText puerto,CheckBox cb,
			int identificador, EditText timeout, RadioGroup rg) {
		activity = ds;
		hostTV = h;
		userTV = u;
		type = protocolo;
		passField = pass;
		puertoTV = puerto;
		anonimo = cb;
		id = identificador;
		tiempoTV = timeout;
		radioGroup = rg;
	}

	//Al hacer click en aceptar en el diálogo de conexión
	//se inicia la conexión remota o la obtención de cuentas
	public void onClick(DialogInterface v, int id) {
			
			assert this.hostTV.getText() != null;
			assert this.userTV.getText() != null;
			String usuario;
			String servidor;
			int aux;
			String prot;
			
			// The port field takes digits only (RegexTextWatcher); left empty, it saves the port it
			// shows at first.
			if(this.tiempoTV.getText().toString().equals("")){
				this.tiempoTV.setText("21");
			}
			// type picks the dialog kind. 30 and 32 save network accounts (32 edits the entry at
			// this.id). 31 logs in. 33 and 34 save FTP and FTPS accounts, 35 edits one, and 36
			// saves credentials. Other values only cancel.
			switch(type){
			case 30:
				assert this.passField.getText() != null;
				assert this.puertoTV.getText() != null;
				servidor = this.hostTV.getText().toString();
				usuario = this.userTV.getText().toString();
				//Si se selecciona el check anónimo o el campo usuario está vacío
				if(this.anonimo.isChecked()||servidor.equals("")){
					servidor="guest";
					usuario="";
				}
				// Argument order is port text, password, host, user; -1 is passed where case 32
				// passes an owner id.
				this.activity.saveNetworkAccount(this.puertoTV.getText().toString(),this.passField.getText().toString(),
						servidor, usuario, -1);			
				break;
			case 31:
				// Login runs only for serviceType 4 with accountType 10 or 11; any other
				// combination just cancels the dialog.
				if(ExploradorActivity.serviceType == 4 && ExploradorActivity.accountType == 10){
					servidor = this.hostTV.getText().toString();
					usuario = this.userTV.getText().toString();
					if(this.anonimo.isChecked()||servidor.equals("")){
						servidor="guest";
						usuario="";
					}
					ExploradorActivity.credentials = ExploradorActivity.smbAuth = ExploradorActivity.networkAuth = new jcifs.smb.NtlmPasswordAuthentication(null, servidor, usuario);
					// The list is cleared and redrawn before the thread starts, so old entries are
					// not shown while loading.
					ExploradorActivity.fileItems.clear();
					ExploradorActivity.updateView(0);
					ProgressDialog progDialog = new ProgressDialog(activity);
		    		progDialog.setCancelable(true);
		    		progDialog.setMessage(activity.getResources().getString(R.string.tCargando));
					progDialog.show();
					this.activity.connectThread = new SmbLoginThread(this,progDialog);
					this.activity.connectThread.start();
					break;
				}
				if(ExploradorActivity.serviceType == 4 && ExploradorActivity.accountType == 11){
					// In this mode hostTV holds the user name and userTV the password.
					ExploradorActivity.accountUser = this.hostTV.getText().toString();
					ExploradorActivity.accountPassword = this.userTV.getText().toString();
					// An empty user or a ticked anonymous box logs in as "anonymous" with an empty
					// password.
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
				servidor = this.hostTV.getText().toString();
				usuario = this.userTV.getText().toString();
				assert this.passField.getText() != null;
				assert this.puertoTV.getText() != null;
				if(this.anonimo.isChecked()||servidor.equals("")){
					servidor="guest";
					usuario="";
				}
				this.activity.saveNetworkAccount(this.puertoTV.getText().toString(),this.passField.getText().toString(),
						servidor, usuario, Integer.valueOf(ExploradorActivity.fileItems.get(this.id).getOwner()));
				break;
			case 33:
				servidor = this.hostTV.getText().toString();
				usuario = this.userTV.getText().toString();
				assert this.passField.getText() != null;
				assert this.puertoTV.getText() != null;
				assert this.tiempoTV.getText() != null;
				if(this.anonimo.isChecked()||servidor.equals("")){
					servidor="anonymous";
					usuario="";
				}
				// The port field holds digits only, 21 when it was left empty.
				this.activity.saveAccount(-1,this.puertoTV.getText().toString(), this.passField.getText().toString(),
						servidor,usuario,"","ftp",
						Integer.valueOf(this.tiempoTV.getText().toString()).intValue());						
				break;
			case 34:
				servidor = this.hostTV.getText().toString();
				usuario = this.userTV.getText().toString();
				assert this.passField.getText() != null;
				assert this.puertoTV.getText() != null;
				assert this.tiempoTV.getText() != null;
				if(this.anonimo.isChecked()||servidor.equals("")){
					servidor="anonymous";
					usuario="";
				}		
				// Any choice other than rSSL, including none checked, yields TLS.
				prot = (this.radioGroup.getCheckedRadioButtonId()==R.id.rSSL)?"SSL":"TLS";
				this.activity.saveAccount(-1,this.puertoTV.getText().toString(), this.passField.getText().toString(),
						servidor,usuario,prot,"ftps",
						Integer.valueOf(this.tiempoTV.getText().toString()).intValue());			
				break;
			case 35:				
				servidor = this.hostTV.getText().toString();
				usuario = this.userTV.getText().toString();
				assert this.passField.getText() != null;
				assert this.puertoTV.getText() != null;
				assert this.tiempoTV.getText() != null;
				if(this.anonimo.isChecked()||servidor.equals("")){
					servidor="anonymous";
					usuario="";
				}
				// The id is the text before the last ';' in the owner, so "7;x" gives 7; an owner
				// without ';' throws.
				aux = Integer.valueOf(ExploradorActivity.fileItems.get(this.id).getOwner().substring(0,ExploradorActivity.fileItems.get(this.id).getOwner().lastIndexOf(";"))).intValue();
				if(ExploradorActivity.currentProtocol.equals("ftp://")){
					this.activity.saveAccount(aux,this.puertoTV.getText().toString(), this.passField.getText().toString(), 
							servidor, usuario,"","ftp",
							Integer.valueOf(this.tiempoTV.getText().toString()).intValue());				
				}else{
					prot = (this.radioGroup.getCheckedRadioButtonId()==R.id.rSSL)?"SSL":"TLS";
					this.activity.saveAccount(aux,this.puertoTV.getText().toString(), this.passField.getText().toString(), 
							servidor, usuario,prot,"ftps",
							Integer.valueOf(this.tiempoTV.getText().toString()).intValue());
				}	
				break;
			case 36:
				assert this.puertoTV.getText() != null;
				this.activity.saveCredentials(this.puertoTV.getText().toString(),
								this.hostTV.getText().toString(),
								this.userTV.getText().toString());
				
				break;
			default:
				break;
			}
		// Cancel runs for every type, also right after a login thread starts; an exception above
		// skips it.
		v.cancel();
			
	}
}
