/*
 * Drives the selection toggle. When a click leaves it checked, selection mode 2 starts with an
 * empty selection and a count of zero. When a click unchecks it, the toggle is forced back on and
 * a popup of four selection actions opens instead. SelectionMenuCallback passes the chosen
 * position and the toggle to onSelectionMenuItem. Exceptions are swallowed.
 */
package com.peltevo.multiexplorador;

import android.util.TypedValue;
import android.view.View;
import android.widget.ToggleButton;
import com.peltevo.multiexplorador.popup.QuickActionItem;
import com.peltevo.multiexplorador.popup.QuickActionPopup;

class SelectionMenuToggleListener implements android.view.View.OnClickListener {
	final ExploradorActivity activity;

	SelectionMenuToggleListener(ExploradorActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		try {
			boolean isChecked = ((ToggleButton) v).isChecked();
			// isChecked already holds the new state, because ToggleButton flips before calling the
			// click listener.
			if (isChecked) {
				((ToggleButton) v).setChecked(true);
				ExploradorActivity.selectionMode = 2;
				ExploradorActivity.selectedCount = 0;
				ExploradorActivity.selectedItems.clear();
			} else {
				((ToggleButton) v).setChecked(true);
				// Because the toggle is re-checked just before, a tap that would uncheck it opens
				// this menu instead of turning selection off.
				final int pixels = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 200.0F, activity
								.getResources().getDisplayMetrics());

				final QuickActionPopup popupMenu = new QuickActionPopup(
						activity, pixels, ExploradorActivity.themeName);
				// Positions 0 to 3 follow insertion order, and those positions are what
				// onSelectionMenuItem receives.
				popupMenu.addItem(new QuickActionItem(0, activity
						.getResources()
						.getString(R.string.tSeleccionarTodos),
						activity.getResources().getDrawable(
								R.drawable.ic_sel_todos)));

				popupMenu.addItem(new QuickActionItem(1, activity
						.getResources().getString(R.string.tLimpiarSelecciones),
						activity.getResources().getDrawable(
								R.drawable.ic_sel_limpiar)));

				popupMenu.addItem(new QuickActionItem(2, activity
						.getResources().getString(
								R.string.tSeleccionarPatron), activity
						.getResources()
						.getDrawable(R.drawable.ic_sel_patron)));
				popupMenu.addItem(new QuickActionItem(3, activity
						.getResources().getString(
								R.string.tDesactivarSeleccion), activity
						.getResources()
						.getDrawable(R.drawable.ic_sel_desactivar)));
				// The anchor view v is handed to the callback so the chosen action receives the
				// toggle itself.
				popupMenu
						.setItemClickListener(new SelectionMenuCallback(this,
								popupMenu, v));
				popupMenu.show(v, false);

			}
		} catch (Exception ex) {
		}
	}
}
