/*
 * Opens a OneDrive file through a URL instead of a local copy. On a worker thread it asks LiveApi
 * for a download URL using the stored access token, then points the given intent at that URL and
 * MIME type and launches it through a chooser. With finishWhenDone set, an opening notice comes
 * first and the activity finishes afterwards.
 */
package com.peltevo.multiexplorador;

import android.content.Intent;
import android.net.Uri;

import com.peltevo.multiexplorador.api.LiveApi;

class StreamOneDriveMediaThread extends Thread {
	final ExploradorActivity activity;
	private final boolean finishWhenDone;
	private final String path;
	private final Intent intent;
	private final String mimeType;

	StreamOneDriveMediaThread(ExploradorActivity activity, boolean finishWhenDone,
			String path, Intent intent, String mimeType) {
		this.activity = activity;
		this.finishWhenDone = finishWhenDone;
		this.path = path;
		this.intent = intent;
		this.mimeType = mimeType;
	}

	@Override
	public void run() {
		try {
			if (this.finishWhenDone) {
				this.activity.notifyOpening(ExploradorActivity.openingMessage);
			}

			String liveUrl = LiveApi.getDownloadUrl(this.path,
					ExploradorActivity.liveAccessToken);

			this.intent.setDataAndType(Uri.parse(liveUrl),
					this.mimeType);

			// This local chooser intent shadows the field. The field is the intent that carries
			// the URL and type.
			Intent intent = Intent.createChooser(this.intent, null);
			this.activity.startActivity(intent);

			if (this.finishWhenDone) {
				this.activity.finish();
			}
		} catch (Exception e) {
		}
	}
}
