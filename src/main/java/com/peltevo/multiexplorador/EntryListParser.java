package com.peltevo.multiexplorador;

import com.stericson.RootTools.execution.Command;
import java.util.ArrayList;

/**
 * Turns each received line into a FileEntry and appends it to the shared entries list.
 */
class EntryListParser extends Command
{
    private final ArrayList entries;

    EntryListParser(final int id, final String[] params, final ArrayList entries)
    {
        super(id, params);

		this.entries = entries;
	}

	@Override
	public void output(final int id, final String line)
	{
		try
		{
			// Lines that are empty or only whitespace are skipped. A null from parseEntry is
			// dropped, and any exception skips just that line.
			if (!line.trim().equals(""))
			{
				final FileEntry entry = ExploradorActivity.parseEntry(line);
				if (entry != null)
				{
					entries.add(entry);
				}
			}
		}
		catch(Exception e)
		{
			//gestionado
		}
	}

}
