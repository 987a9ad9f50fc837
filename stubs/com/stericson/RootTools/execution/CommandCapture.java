/*
 * Stand-in for RootTools 2.x's CommandCapture: a Command whose output lines are not needed.
 */
package com.stericson.RootTools.execution;

public class CommandCapture extends Command {
	public CommandCapture(int id, String... command) {
		super(id, command);
	}

	@Override
	public void output(int id, String line) {
	}
}
