/*
 * Buffered stream whose available() reports the fixed length given at construction rather than the
 * bytes actually ready.
 */
package com.peltevo.multiexplorador.server;

import java.io.BufferedInputStream;
import java.io.InputStream;

class SizedBufferedStream extends BufferedInputStream {
    private final long length;

    @SuppressWarnings("unused")
    final StreamServer server;

    SizedBufferedStream(StreamServer server, InputStream stream, long length) {
        super(stream);
        this.server = server;
        this.length = length;
    }

    /*
     * (non-Javadoc)
     * @see java.io.BufferedInputStream#available()
     */
    @Override
    public int available() {

        // The value does not drop as bytes are read, and lengths above Integer.MAX_VALUE do not
        // fit the int cast.
        return (int) this.length;
    }
}
