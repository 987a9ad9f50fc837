/*
 * Throttles upload progress for a CopyTask: only every interval-th callback is forwarded to
 * publishProgress as the fraction progress/total, with empty text and false.
 */
package com.peltevo.multiexplorador;

import com.peltevo.multiexplorador.api.ProgressListener;

class CopyOneDriveProgressListener implements ProgressListener {

    final CopyTask owner;
    private final int interval;
    /**
     * Callbacks seen so far; starting at 0 makes the first callback publish.
     */
    int count;

    CopyOneDriveProgressListener(CopyTask owner, int interval) {
        this.owner = owner;
        this.interval = interval;
        count = 0;
    }

    public void onProgress(long progress, long total) {
        // Publishes on calls 0, interval, 2*interval...; an interval of 0 throws
        // ArithmeticException.
        if (count++ % interval == 0)
            owner.publishProgress(progress / (float) total, "", false);
    }
}
