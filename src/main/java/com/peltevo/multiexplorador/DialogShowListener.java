/*
 * When the input dialog appears, hooks an InputDialogListener, carrying the text field, the action
 * and the account id, onto the dialog's positive Button. Because the handler is set on the Button
 * directly, a click does not close the dialog by itself; InputDialogListener decides when to
 * dismiss it.
 */
package com.peltevo.multiexplorador;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

/** Asigna el listener al botón del cuadro de diálogo para obtener el valor del texto
 */

class DialogShowListener implements DialogInterface.OnShowListener {
	final ExploradorActivity activity;
	private final AlertDialog dialog;
	private final EditText text;
	private final String action;
	private final int accountId;

	DialogShowListener(ExploradorActivity ds,
			AlertDialog dialog, EditText text,String action, int account) {
		activity = ds;
		this.dialog = dialog;
		this.text=text;
		this.action = action;
		this.accountId = account;
	}

	public void onShow(DialogInterface dialog) {
		// getButton returns null until the dialog is shown, which is why this runs from onShow.
		final Button b = this.dialog
				.getButton(AlertDialog.BUTTON_POSITIVE);
		assert b != null;
		b.setOnClickListener(new InputDialogListener(DialogShowListener.this, text,
				action, this.dialog, this.accountId));
	}

}
