/*
 * Request entity that streams an InputStream body and reports upload progress: writeRequest wraps
 * the outgoing stream in ProgressOutputStream, which calls the listener after each write with the
 * bytes sent and the declared length.
 */
package com.peltevo.multiexplorador.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ProgressContent extends org.apache.commons.httpclient.methods.InputStreamRequestEntity {

    private long totalLength = 0;
    private final ProgressListener listener;

    public ProgressContent(InputStream content, long length, String type, ProgressListener l) {
        super(content, length, type);
        totalLength = length;
        listener = l;
    }

    @Override
    public void writeRequest(OutputStream out) throws IOException {
        // Wraps the target stream to report write progress
        super.writeRequest(new ProgressOutputStream(out, totalLength, listener));
    }
}
