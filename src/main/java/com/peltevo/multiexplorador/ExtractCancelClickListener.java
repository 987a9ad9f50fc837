/*
 * Cancel-button handler that sets the ExtractTask's cancel flag and then dismisses the task's
 * dialog.
 */
package com.peltevo.multiexplorador;

import android.view.View;

class ExtractCancelClickListener implements View.OnClickListener
	{

		final ExtractTask	task;

		ExtractCancelClickListener(final ExtractTask task)
		{
			this.task = task;
		}

		@Override
		public void onClick(final View v)
		{
			task.cancel = true;
			task.dialog.dismiss();
		}

	}
