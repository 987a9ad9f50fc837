/*
 * Handles a tap in a popup where only the properties action is recognized. The row's txtItemMenu
 * text is compared with the properties label, giving code 9 on a match and -1 otherwise.
 */
package com.peltevo.multiexplorador;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.peltevo.multiexplorador.popup.ContextMenu;

class PropertiesMenuClickListener implements AdapterView.OnItemClickListener
{

	final ExploradorActivity	activity;

	private final int			position;
	private final ContextMenu	dialog;

	PropertiesMenuClickListener(final ExploradorActivity activity,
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
		final TextView t = (TextView) view.findViewById(R.id.txtItemMenu);
		assert t.getText() != null;
		final String tag = t.getText().toString();
		int btnPulsado = -1;

		if (tag.equals(activity.getResources().getString(R.string.btnPropiedades)))
		{
			btnPulsado = 9;
		}
		// The code, which may be -1, goes to handleMenuButton together with the stored list
		// position, and only then is the popup dismissed.
		activity.handleMenuButton(btnPulsado, position);

		dialog.dismiss();
	}
}
