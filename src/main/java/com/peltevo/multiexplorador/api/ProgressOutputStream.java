/*
 * Output stream filter that forwards every write to the wrapped stream and then tells the listener
 * the running byte count against the fixed total; the listener must be non-null.
 */
package com.peltevo.multiexplorador.api;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ProgressOutputStream extends FilterOutputStream {

	  private final long totalLength;
	  private final ProgressListener listener;
	  private long bytesWritten;

	  public ProgressOutputStream(OutputStream out,
	                              long totalLength,
	                              ProgressListener l) {
	    super(out);
	    listener = l;
	    this.totalLength = totalLength;
	    this.bytesWritten = 0;
	  }

	  @Override
	  public void write(int v) throws IOException {
	    out.write(v);
	    bytesWritten += 1;
	    listener.onProgress(bytesWritten, totalLength);
	  }

	  @Override
	  public void write(byte b[], int off, int len) throws IOException {
	    // Overriding the array form keeps bulk writes whole, so the listener fires once per chunk;
	    // FilterOutputStream's write(byte[]) also lands here.
	    out.write(b, off, len);
	    bytesWritten += len;
	    listener.onProgress(bytesWritten, totalLength);
	  }
	}
