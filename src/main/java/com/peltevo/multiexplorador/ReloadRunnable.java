package com.peltevo.multiexplorador;

class ReloadRunnable implements Runnable {
    final ExploradorActivity activity;

    ReloadRunnable(ExploradorActivity activity) {
        this.activity = activity;
    }

    public void run() {
        // Always reloads with argument 0.
        ExploradorActivity.updateView(0);
    }
}
