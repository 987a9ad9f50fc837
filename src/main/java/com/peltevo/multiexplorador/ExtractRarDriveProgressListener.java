/*
 * Forwards Drive media upload progress to an ExtractTask. Only the MEDIA_IN_PROGRESS state
 * publishes; it passes getProgress as a float along with an empty string and false. Every other
 * upload state is ignored.
 */
package com.peltevo.multiexplorador;

import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;

import java.io.IOException;

class ExtractRarDriveProgressListener implements MediaHttpUploaderProgressListener
{

	final ExtractTask		task;

	ExtractRarDriveProgressListener(final ExtractTask task)
	{
		this.task = task;
	}

	@Override
	public void progressChanged(final MediaHttpUploader uploader) throws IOException
	{
		switch (uploader.getUploadState())
		{
		case MEDIA_IN_PROGRESS:
			// upload in progress
			task.publishProgress(
					(float) uploader.getProgress(), "", false);

		}
	}
}
