package com.peltevo.multiexplorador;

class FullReloadThread extends Thread {

    final ThumbnailTask reloader;

    FullReloadThread(ThumbnailTask reloader) {
        this.reloader = reloader;
    }

    /**
     * Makes three connection calls in this order. Any exception ends the thread silently.
     */
    @Override
    public void run() {
        try {
            reloader.connection.x();
            reloader.connection.v();
            reloader.connection.b();
        } catch (Exception e) {
        }
    }

}
