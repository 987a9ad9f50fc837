/*
 * Runnable that reloads the activity's list from the static reload path, items, mode and view
 * fields, passing false as the last argument.
 */
package com.peltevo.multiexplorador;

class ReloadListRunnable implements Runnable
{

	final ExploradorActivity	activity;

	ReloadListRunnable(final ExploradorActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void run()
	{
		activity.reloadList(
				ExploradorActivity.reloadPath,
				ExploradorActivity.reloadItems,
				ExploradorActivity.reloadMode,
				ExploradorActivity.reloadView,
				false);
	}
}
