package com.peltevo.multiexplorador;

import java.util.ArrayList;

/**
 * Adds each received line to items unless it is empty or only whitespace.
 */
class LinesCollector extends com.stericson.RootTools.execution.Command {
	private final ArrayList items;

	final ExploradorActivity activity;

	LinesCollector(ExploradorActivity activity, int bufferSize, String[] result,
			ArrayList items) {
		super(bufferSize, result);
		this.activity = activity;
		this.items = items;
	}

	@Override
	public void output(int lineNumber, String line) {
		// Blank lines are dropped, so items may hold fewer entries than lines received.
		if (!line.trim().equals(""))
			this.items.add(line);
	}
}
