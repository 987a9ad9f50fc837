/*
 * Stand-in for RootTools 2.x's Shell: add() runs the command's lines through /bin/sh on a thread
 * of its own, stdout and stderr merged, handing each line to Command.output.
 */
package com.stericson.RootTools.execution;

public class Shell {
	public Command add(Command command) {
		command.start();
		return command;
	}
}
