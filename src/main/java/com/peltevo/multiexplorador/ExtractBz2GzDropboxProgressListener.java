/*
 * Forwards Dropbox transfer progress to an ExtractTask as the float fraction progress/total, so
 * 250 of 1000 bytes publishes 0.25.
 */
package com.peltevo.multiexplorador;

import com.dropbox.client2.ProgressListener;

class ExtractBz2GzDropboxProgressListener extends ProgressListener
{

	final ExtractTask	task;

	ExtractBz2GzDropboxProgressListener(final ExtractTask task)
	{
		this.task = task;
	}

	@Override
	public void onProgress(final long progress, final long total)
	{
		task.publishProgress((float) progress / total, "", false);
	}
}
