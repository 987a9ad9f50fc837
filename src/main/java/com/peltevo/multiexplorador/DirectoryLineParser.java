/*
 * Receives each output line of a RootTools shell command and appends the lines that parseListLine
 * turns into a FileEntry to the list owned by the caller.
 */
package com.peltevo.multiexplorador;

import com.stericson.RootTools.execution.Command;

import java.util.ArrayList;

class DirectoryLineParser extends Command {
	private final ArrayList entries;

	DirectoryLineParser(int id, String[] command, ArrayList entries) {
		super(id, command);
		this.entries = entries;
	}

	@Override
	public void output(int id, String data) {
		try {
			// Blank lines and the permission-denied notice are skipped before parsing. A null
			// parse result is dropped too.
			if (data.trim().equals("")
					|| data.trim().equals("opendir failed, Permission denied"))
				return;

			FileEntry newEntry = ExploradorActivity.parseListLine(data);
			if (newEntry != null) {
				this.entries.add(newEntry);
			}
		} catch (Exception e) {
		}
	}
}
