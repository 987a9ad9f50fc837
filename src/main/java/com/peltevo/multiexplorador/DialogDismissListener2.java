package com.peltevo.multiexplorador;

import android.content.DialogInterface;

/**
 * OK dismisses the dialog and cancels the running PropertiesTask.
 */
class DialogDismissListener2 implements DialogInterface.OnClickListener {
	final PropertiesTask task;

	DialogDismissListener2(PropertiesTask task1) {
		this.task = task1;
	}

	@Override
	public void onClick(final DialogInterface dialogInterface, final int id) {
		dialogInterface.dismiss();
		task.cancelTask();
	}
}
