/*
 * SMB file stream whose available() reports the fixed length given at construction rather than the
 * bytes actually ready.
 */
package com.peltevo.multiexplorador.server;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

class SizedStream extends SmbFileInputStream {
    private final long length;

    @SuppressWarnings("unused")
    final StreamServer server;

    SizedStream(StreamServer server, SmbFile file, long length) throws java.io.IOException {
        super(file);
        this.server = server;
        this.length = length;
    }

    /*
     * (non-Javadoc)
     * @see jcifs.smb.SmbFileInputStream#available()
     */
    @Override
    public int available() {

        // The value does not drop as bytes are read, and lengths above Integer.MAX_VALUE do not
        // fit the int cast.
        return (int) this.length;
    }
}
