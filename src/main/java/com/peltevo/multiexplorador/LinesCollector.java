/*
 * Collects a RootTools command's output into the list the caller passed in, adding each line as it
 * arrives and skipping lines that are blank after trimming.
 */
package com.peltevo.multiexplorador;

import java.util.ArrayList;

class LinesCollector extends com.stericson.RootTools.execution.Command {
	private final ArrayList items;

	final ExploradorActivity activity;

	LinesCollector(ExploradorActivity activity, int id, String[] command,
			ArrayList items) {
		super(id, command);
		this.activity = activity;
		this.items = items;
	}

	@Override
	public void output(int id, String line) {
		if (!line.trim().equals(""))
			this.items.add(line);
	}
}
