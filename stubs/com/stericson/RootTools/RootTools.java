/*
 * Stand-in for RootTools 2.x (com.stericson.RootTools), which no registry serves. getShell hands
 * out a Shell that runs each command through /bin/sh: a plain stand-in for the device's root shell.
 */
package com.stericson.RootTools;

import com.stericson.RootTools.execution.Shell;

public class RootTools {
	public static Shell getShell(boolean root) throws java.io.IOException {
		return new Shell();
	}
}
