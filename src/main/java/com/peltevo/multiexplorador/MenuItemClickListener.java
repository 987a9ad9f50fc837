/*
 * Handles a tap in a context-menu popup. It matches the tapped row's txtItemMenu text against
 * localized button labels, which yields a numeric button code from 0 to 13. It then passes that
 * code, together with the list position this listener was built with, to handleMenuButton and
 * dismisses the popup. The adapter's row index is not used; only the displayed text decides the
 * action.
 */
package com.peltevo.multiexplorador;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.peltevo.multiexplorador.popup.ContextMenu;

class MenuItemClickListener implements AdapterView.OnItemClickListener
{

	final ExploradorActivity	activity;

	private final int			position;
	private final ContextMenu	dialog;

	MenuItemClickListener(final ExploradorActivity activity,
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
		// This check runs only when assertions are enabled; otherwise a null text fails at
		// toString with a NullPointerException.
		assert t.getText() != null;
		final String tag = t.getText().toString();
		// Stays -1 when no label matches, and that -1 is still passed to handleMenuButton.
		int btnPulsado = -1;

		// The first matching label wins, so order matters only if two labels share the same text;
		// for example, the delete label's text gives code 2.
		if (tag.equals(activity.getResources().getString(R.string.btnAccesoDirecto)))
		{
			btnPulsado = 0;
		}
		else if (tag.equals(activity.getResources().getString(R.string.btnCompartirArchivo)))
		{
			btnPulsado = 1;
		}
		else if (tag.equals(activity.getResources().getString(R.string.btnBorrar)))
		{
			btnPulsado = 2;
		}
		else if (tag.equals(activity.getResources().getString(R.string.btnRenombrar)))
		{
			btnPulsado = 3;
		}
		else if (tag.equals(activity.getResources().getString(R.string.btnCopiar)))
		{
			btnPulsado = 4;
		}
		else if (tag.equals(activity.getResources().getString(R.string.btnMover)))
		{
			btnPulsado = 5;
		}
		else if (tag.equals(activity.getResources().getString(R.string.btnPermisos)))
		{
			btnPulsado = 6;
		}
		else if (tag.equals(activity.getResources().getString(R.string.btnDescomprimir)))
		{
			btnPulsado = 7;
		}
		else if (tag.equals(activity.getResources().getString(R.string.btnVerComprimido)))
		{
			btnPulsado = 8;
		}
		else if (tag.equals(activity.getResources().getString(R.string.btnPropiedades)))
		{
			btnPulsado = 9;
		}
		else if (tag.equals(activity.getResources().getString(R.string.tVaciarPapelera)))
		{
			btnPulsado = 10;
		}
		else if (tag.equals(activity.getResources().getString(R.string.btnFondoPantalla)))
		{
			btnPulsado = 11;
		}
		else if (tag.equals(activity.getResources().getString(R.string.btnTonoLlamada)))
		{
			btnPulsado = 12;
		}
		else if (tag.equals(activity.getResources().getString(R.string.btnAbrirCon)))
		{
			btnPulsado = 13;
		}
		activity.handleMenuButton(btnPulsado, position);

		// The popup is dismissed only after handleMenuButton returns, so an exception there leaves
		// it open.
		dialog.dismiss();
	}
}
