package com.peltevo.multiexplorador;

class FtpDisconnectThread extends Thread {

    final ThumbnailTask reloader;

    FtpDisconnectThread(ThumbnailTask reloader) {
        this.reloader = reloader;
    }

    /**
     * Makes the last two calls of FtpCompleteAndDisconnectThread. Exceptions are silently ignored.
     */
    @Override
    public void run() {
        try {
            reloader.connection.logout();
            reloader.connection.disconnect();
        } catch (Exception e) {
        }
    }

}
