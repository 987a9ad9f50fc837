/*
 * Throttles progress reports to an ExtractTask, forwarding progress divided by total only when the
 * call counter lands on a multiple of interval.
 */
package com.peltevo.multiexplorador;

import com.peltevo.multiexplorador.api.ProgressListener;

class ExtractRarOneDriveProgressListener implements ProgressListener{

    final ExtractTask owner;
    private final int interval;
    int count;

    ExtractRarOneDriveProgressListener(ExtractTask owner, int interval) {
        this.owner = owner;
        this.interval = interval;
        count = 0;
    }

    /**
     * With interval 4, the fifth call, at count 4, reporting 300 of 1200 publishes 0.25.
     */
    public void onProgress(long progress, long total) {
        // Publishes on calls 0, interval, 2*interval...; an interval of 0 throws
        // ArithmeticException.
        if (count++ % interval == 0)
            owner.publishProgress(progress / (float)total, "", false);
    }
}
