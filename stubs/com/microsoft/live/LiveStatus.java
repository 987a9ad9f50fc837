/*
 * Stand-in for the Live SDK's sign-in status (com.microsoft.live).
 */
package com.microsoft.live;

public enum LiveStatus {
	UNKNOWN, CONNECTED, NOT_CONNECTED
}
