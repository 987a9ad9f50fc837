/*
 * Forwards SugarSync transfer progress to an ExtractTask as progress/total, publishing on the
 * first call and then once every interval calls.
 */
package com.peltevo.multiexplorador;

import com.peltevo.multiexplorador.api.ProgressListener;

class ExtractTarSugarSyncProgressListener implements ProgressListener
{

	final ExtractTask	task;
	/**
	 * Must be nonzero, because the modulo throws ArithmeticException on zero; with 5, calls 0, 5
	 * and 10 publish.
	 */
	private final int	interval;
	int					callCount;

	ExtractTarSugarSyncProgressListener(final ExtractTask task, final int interval)
	{
		this.task = task;
		this.interval = interval;
		callCount = 0;
	}

	@Override
	public void onProgress(final long progress, final long total)
	{
		// only publish progress once every interval calls
		if ((callCount++) % interval == 0)
		{
			this.task.publishProgress((float) progress / total, "", false);
		}
	}

}
