package com.peltevo.multiexplorador.server;

import a.d.be;
import a.d.bg;

class SizedStream extends bg {
    private final long length;

    @SuppressWarnings("unused")
    final StreamServer server;

    SizedStream(StreamServer server, be file, long length) {
        super(file);
        this.server = server;
        this.length = length;
    }

    /*
     * (non-Javadoc)
     * @see a.d.bg#available()
     */
    @Override
    public int available() {

        return (int) this.length;
    }
}
