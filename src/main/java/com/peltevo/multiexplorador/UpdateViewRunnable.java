/*
 * When run, it reloads the explorer's static view, so it can be posted to a handler.
 */
package com.peltevo.multiexplorador;

class UpdateViewRunnable implements Runnable {
    final ExploradorActivity activity;

    UpdateViewRunnable(ExploradorActivity activity) {
        this.activity = activity;
    }

    public void run() {
        // Always reloads with argument 0.
        ExploradorActivity.updateView(0);
    }
}
