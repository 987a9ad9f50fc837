/*
 * On its own thread, finishes the pending transfer on the ThumbnailTask's connection, then logs
 * out and disconnects; an exception skips the remaining steps and is ignored.
 */
package com.peltevo.multiexplorador;

class FtpCompleteAndDisconnectThread extends Thread {

    final ThumbnailTask reloader;

    FtpCompleteAndDisconnectThread(ThumbnailTask reloader) {
        this.reloader = reloader;
    }

    @Override
    public void run() {
        try {
            reloader.connection.completePendingCommand();
            reloader.connection.logout();
            reloader.connection.disconnect();
        } catch (Exception e) {
        }
    }

}
