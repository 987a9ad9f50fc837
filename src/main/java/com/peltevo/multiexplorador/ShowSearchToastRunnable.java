/*
 * Shows a long toast with the remote-search error text, built on the application context, and
 * shows nothing when that context is null.
 */
package com.peltevo.multiexplorador;

import android.content.Context;
import android.widget.Toast;

class ShowSearchToastRunnable implements Runnable
{

	final ExploradorActivity	activity;

	ShowSearchToastRunnable(final ExploradorActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void run()
	{
		final Context appContext = activity.getApplicationContext();
		if (appContext != null)
		{
			Toast.makeText(appContext, activity
					.getResources().getString(R.string.eBuscarRemoto),
					Toast.LENGTH_LONG).show();
		}
	}
}
