/*
 * Callback receiving the running count of bytes written and the declared total.
 */
package com.peltevo.multiexplorador.api;

public interface ProgressListener {
	public void onProgress(long bytesWritten, long totalLength);
}
