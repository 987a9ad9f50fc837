package com.peltevo.multiexplorador;

import android.content.DialogInterface;

/** Listener de diálogo que no realiza ninguna acción
 */
class EmptyDialogListener implements DialogInterface.OnClickListener {
	final ExploradorActivity activity;
	EmptyDialogListener(
			ExploradorActivity ds) {
		activity = ds;
	}

	/**
	 * Left empty, so the button only closes the dialog, which AlertDialog does after any button
	 * click.
	 */
	public void onClick(DialogInterface v, int id) {
		
	}
}
