/*
 * Forwards SugarSync transfer progress to an ExtractTask as the float fraction progress/total, but
 * publishes only on some calls.
 */
package com.peltevo.multiexplorador;

import com.peltevo.multiexplorador.api.ProgressListener;

class ExtractBz2GzSugarSyncProgressListener implements ProgressListener
{

	final ExtractTask	task;
	/**
	 * Counts the calls received so far; because of the post-increment, calls 0, 3, 6 and so on
	 * publish.
	 */
	int					callCount;

	ExtractBz2GzSugarSyncProgressListener(final ExtractTask task)
	{
		this.task = task;
		callCount = 0;
	}

	@Override
	public void onProgress(final long progress, final long total)
	{
		// only publish progress every third call
		if ((callCount++) % 3 == 0)
		{
			this.task.publishProgress((float) progress / total, "", false);
		}
	}

}
