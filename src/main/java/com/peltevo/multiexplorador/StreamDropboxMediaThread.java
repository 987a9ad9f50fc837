/*
 * Resolves a Dropbox path to a streamable link on a worker thread and opens it through a chooser
 * with the given MIME type, optionally finishing the activity afterwards. Any exception ends the
 * thread with no message shown.
 */
package com.peltevo.multiexplorador;

import android.content.Intent;
import android.net.Uri;

import com.dropbox.client2.DropboxAPI;

class StreamDropboxMediaThread extends Thread {
	final ExploradorActivity activity;
	private final String path;
	private final Intent intent;
	private final String mimeType;
	private final boolean finishWhenDone;

	StreamDropboxMediaThread(ExploradorActivity activity, String path,
			Intent intent, String mimeType, boolean finishWhenDone) {
		this.activity = activity;
		this.path = path;
		this.intent = intent;
		this.mimeType = mimeType;
		this.finishWhenDone = finishWhenDone;
	}

	@Override
	public void run() {
		try {
			DropboxAPI.DropboxLink entries = ExploradorActivity.dropboxApi.media(
					this.path.replace("dbx://" + ExploradorActivity.dropboxAccount, ""), false);
			this.intent.setDataAndType(Uri.parse(entries.url),
					this.mimeType);

			Intent intent = Intent.createChooser(this.intent, null);
			this.activity.startActivity(intent);

			// With finishWhenDone, this activity closes after the chooser is started.
			if (this.finishWhenDone) {
				this.activity.finish();
			}
		} catch (Exception e) {
		}
	}
}
