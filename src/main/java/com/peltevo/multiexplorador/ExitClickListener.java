/*
 * Asks for confirmation before leaving the program, in a dialog that cannot be cancelled. The
 * positive button hands off to ExitConfirmListener, which finishes the activity. The negative
 * button has no listener, so it only closes the dialog.
 */
package com.peltevo.multiexplorador;

import android.app.AlertDialog;
import android.view.View;

class ExitClickListener implements View.OnClickListener {
	final ExploradorActivity activity;

	ExitClickListener(ExploradorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		AlertDialog.Builder salir = new AlertDialog.Builder(this.activity);
		salir.setTitle(this.activity.getResources().getString(R.string.tSalir));
		salir.setMessage(this.activity.getResources().getString(R.string.tSalirPrograma))
				.setCancelable(false)

				.setPositiveButton(
						this.activity.getResources().getString(R.string.tSi),
						new ExitConfirmListener(this))

				.setNegativeButton("No", null)
				.setIcon(R.drawable.ic_salir);

		AlertDialog alert = salir.create();
		alert.show();
	}
}
