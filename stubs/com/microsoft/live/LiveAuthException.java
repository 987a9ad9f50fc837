/*
 * Stand-in for the Live SDK's sign-in error (com.microsoft.live).
 */
package com.microsoft.live;

public class LiveAuthException extends RuntimeException {
	public LiveAuthException(String message) {
		super(message);
	}
}
