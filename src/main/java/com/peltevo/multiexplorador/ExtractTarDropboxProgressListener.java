/*
 * Forwards Dropbox transfer progress to an ExtractTask as the float fraction progress/total, so 1
 * of 4 bytes publishes 0.25.
 */
package com.peltevo.multiexplorador;

import com.dropbox.client2.ProgressListener;

class ExtractTarDropboxProgressListener extends ProgressListener
{

	final ExtractTask	task;

	ExtractTarDropboxProgressListener(final ExtractTask task)
	{
		this.task = task;
	}

	@Override
	public void onProgress(final long progress, final long total)
	{
		task.publishProgress((float) progress / total, "", false);
	}
}
