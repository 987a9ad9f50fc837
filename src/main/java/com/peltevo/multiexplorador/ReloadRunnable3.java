package com.peltevo.multiexplorador;

class ReloadRunnable3 implements Runnable
{

	final ExploradorActivity	activity;

	ReloadRunnable3(final ExploradorActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void run()
	{
		// The static reload fields are read when this runs, not when it is constructed.
		activity.reloadList(
				ExploradorActivity.reloadPath,
				ExploradorActivity.reloadItems,
				ExploradorActivity.reloadMode,
				ExploradorActivity.reloadView,
				false);
	}
}
