package com.peltevo.multiexplorador;

import com.dropbox.client2.ProgressListener;

class DropboxProgressListenerTwo extends ProgressListener {

    final ZipTask owner;

    DropboxProgressListenerTwo(ZipTask owner) {
        this.owner = owner;
    }

    @Override
    public void onProgress(long progress, long total) {
        // Casts to float before dividing; long division would report 0 until complete.
        owner.publishProgress(progress / (float)total, "", false);
    }
}
