/*
 * Renames a OneDrive item on a background thread. It sends a JSON body holding the new name to
 * LiveApi.updateItem with the shared liveToken. Any status above 299, or any exception, shows the
 * rename error.
 */
package com.peltevo.multiexplorador;

import com.peltevo.multiexplorador.api.LiveApi;

import org.json.JSONObject;

class OneDriveRenameThread extends Thread
{

	final ExploradorActivity	activity;
	private final String		name,
			path;

	OneDriveRenameThread(final ExploradorActivity activity, final String name,
			final String path)
	{
		this.activity = activity;
		this.name = name;
		this.path = path;
	}

	@Override
	public void run()
	{
		try
		{
			// The body carries only the new name and is sent to updateItem with the target
			// path.
			final JSONObject jobj = new JSONObject();
			jobj.put("name", this.name);
			// A status from 200 to 299 counts as success and shows nothing; for example, 409 shows
			// the error.
			if (LiveApi.updateItem(this.path,
					jobj, ExploradorActivity.liveToken).getStatusCode() > 299)
			{
				activity.showMessage(activity.getResources().getString(R.string.eRenombrar));
			}
		}
		catch (final Exception e)
		{
			activity.showMessage(activity.getResources().getString(R.string.eRenombrar));
		}
	}
}
