/*
 * Finishes the activity, reached through the owning ExitClickListener, when the exit dialog's
 * positive button is pressed.
 */
package com.peltevo.multiexplorador;

import android.content.DialogInterface;

class ExitConfirmListener implements DialogInterface.OnClickListener {
	final ExitClickListener owner;

	ExitConfirmListener(ExitClickListener owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface arg0, int arg1) {
		this.owner.activity.finish();
	}
}
