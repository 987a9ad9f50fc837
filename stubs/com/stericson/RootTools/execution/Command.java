/*
 * Stand-in for RootTools 2.x's Command: the lines of one command, run by Shell.add through
 * /bin/sh. output() gets each line without its newline; exitCode() is $? of the last line.
 */
package com.stericson.RootTools.execution;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public abstract class Command {
	private final int id;
	private final String[] command;
	private Thread runner;
	private int exitCode = -1;

	public Command(int id, String... command) {
		this.id = id;
		this.command = command;
	}

	public abstract void output(int id, String line);

	void start() {
		runner = new Thread() {
			public void run() {
				try {
					Process p = new ProcessBuilder("/bin/sh", "-c", String.join("\n", command))
							.redirectErrorStream(true).start();
					BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
					for (String line = in.readLine(); line != null; line = in.readLine()) {
						output(id, line);
					}
					exitCode = p.waitFor();
				} catch (Exception e) {
					exitCode = -1;
				}
			}
		};
		runner.start();
	}

	public void waitForFinish() throws InterruptedException {
		runner.join();
	}

	public int exitCode() throws InterruptedException {
		waitForFinish();
		return exitCode;
	}
}
