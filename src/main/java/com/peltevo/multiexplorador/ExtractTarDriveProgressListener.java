/*
 * Forwards Google Drive upload progress to the owning extract task, reporting only while the
 * upload is in progress.
 */
package com.peltevo.multiexplorador;

import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;

import java.io.IOException;

class ExtractTarDriveProgressListener implements MediaHttpUploaderProgressListener {

    final ExtractTask owner;

    ExtractTarDriveProgressListener(ExtractTask owner) {
        this.owner = owner;
    }

    public void progressChanged(MediaHttpUploader progress) throws IOException {
        switch (progress.getUploadState()) {
            case MEDIA_IN_PROGRESS:
                // getProgress gives the uploaded fraction from 0.0 to 1.0, cast to float; other
                // upload states publish nothing.
                owner.publishProgress((float) progress.getProgress(), "", false);
            default:
                //nothing to do...
        }
    }
}
