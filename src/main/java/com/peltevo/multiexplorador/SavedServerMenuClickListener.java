/*
 * Popup item handler that passes the tapped row index and the stored list position straight to
 * handleMenuItem, then dismisses the popup. Here the row index itself is the action code, not the
 * row's text.
 */
package com.peltevo.multiexplorador;

import android.view.View;
import android.widget.AdapterView;

import com.peltevo.multiexplorador.popup.ContextMenu;

class SavedServerMenuClickListener implements AdapterView.OnItemClickListener
{

	final ExploradorActivity	activity;

	private final int			position;
	private final ContextMenu	dialog;

	SavedServerMenuClickListener(final ExploradorActivity activity,
			final int position, final ContextMenu dialog)
	{
		this.activity = activity;
		this.position = position;
		this.dialog = dialog;
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view,
			final int btn, final long id)
	{
		activity.handleMenuItem(btn, position);

		dialog.dismiss();
	}
}
