/*
 * Closes the properties dialog when its OK button is pressed and cancels the PropertiesTask that
 * fills it, stopping any running size walk.
 */
package com.peltevo.multiexplorador;

import android.content.DialogInterface;

class PropertiesOkClickListener implements DialogInterface.OnClickListener {
	final PropertiesTask task;

	PropertiesOkClickListener(PropertiesTask task) {
		this.task = task;
	}

	@Override
	public void onClick(final DialogInterface dialogInterface, final int id) {
		dialogInterface.dismiss();
		task.cancelTask();
	}
}
