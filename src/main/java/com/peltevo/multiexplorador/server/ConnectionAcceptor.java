/*
 * Accepts connections on the StreamServer's socket in a loop and hands each accepted socket to a
 * new ConnectionHandler. The loop ends and prints the stack trace when accept throws, for instance
 * once the socket is closed.
 */
package com.peltevo.multiexplorador.server;

import java.io.IOException;
import java.net.Socket;

class ConnectionAcceptor implements Runnable {

    private final StreamServer server;

    ConnectionAcceptor(StreamServer server) {
        super();
        this.server = server;
    }

    @Override
    public void run() {
        Socket finalAccept = null;
        try {
            while (true) {
                finalAccept = server.serverSocket.accept();
                new ConnectionHandler(server, finalAccept);
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

    }
}
