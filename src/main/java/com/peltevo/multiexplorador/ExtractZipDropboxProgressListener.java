/*
 * Reports Dropbox transfer progress to the owning extract task as a fraction of the total bytes.
 */
package com.peltevo.multiexplorador;

import com.dropbox.client2.ProgressListener;

class ExtractZipDropboxProgressListener extends ProgressListener {

    final ExtractTask owner;

    ExtractZipDropboxProgressListener(ExtractTask owner) {
        this.owner = owner;
    }

    @Override
    public void onProgress(long progress, long total) {
        // The division is done in float, so 300 of 1200 bytes gives 0.25.
        owner.publishProgress(progress / (float)total, "", false);
    }
}
