/*
 * Shows a popup of seven locations anchored on the clicked view, but only while selectionMode is
 * 1. The entries use the strings tInicio, tMusica, tVideo, tImagenes, tDocumentos, tRedLocal and
 * tRemoto, with ids 0 to 6 in that order. LocationMenuCallback passes the chosen position to
 * openLocation. Any exception while building the popup is swallowed, so the menu simply does not
 * appear.
 */
package com.peltevo.multiexplorador;

import android.util.TypedValue;
import android.view.View;
import com.peltevo.multiexplorador.popup.QuickActionItem;
import com.peltevo.multiexplorador.popup.QuickActionPopup;

class LocationMenuListener implements android.view.View.OnClickListener {
	final ExploradorActivity activity;

	LocationMenuListener(ExploradorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View anchor) {
		// In any other mode, such as 2 during multi-selection, the click does nothing.
		if (ExploradorActivity.selectionMode == 1){
			try {
				// This is 200 dp converted to pixels for the screen's density (for example, 400 px
				// at density 2.0), and it is passed to the popup constructor.
				final int pixels = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 200.0F, activity
								.getResources().getDisplayMetrics());

				final QuickActionPopup popupMenu = new QuickActionPopup(
						activity, pixels, ExploradorActivity.themeName);
				// The callback uses the position, not the id, so the insertion order decides what
				// each entry opens; reordering entries changes which location a tap reaches.
				popupMenu.addItem(new QuickActionItem(0, activity
						.getResources().getString(R.string.tInicio),
						activity.getResources().getDrawable(R.drawable.ic_inicio)));

				popupMenu.addItem(new QuickActionItem(1, activity
						.getResources().getString(R.string.tMusica),
						activity.getResources().getDrawable(R.drawable.ic_musica)));

				popupMenu.addItem(new QuickActionItem(2, activity
						.getResources().getString(R.string.tVideo), activity
						.getResources().getDrawable(R.drawable.ic_video)));
				popupMenu.addItem(new QuickActionItem(3, activity
						.getResources().getString(R.string.tImagenes),
						activity.getResources().getDrawable(R.drawable.ic_imagen)));
				popupMenu.addItem(new QuickActionItem(4, activity
						.getResources().getString(R.string.tDocumentos),
						activity.getResources().getDrawable(R.drawable.ic_texto)));
				popupMenu.addItem(new QuickActionItem(5, activity
						.getResources().getString(R.string.tRedLocal),
						activity.getResources().getDrawable(R.drawable.ic_samba_server)));
				popupMenu.addItem(new QuickActionItem(6, activity
						.getResources().getString(R.string.tRemoto), activity
						.getResources().getDrawable(R.drawable.ic_remoto)));
				// The callback keeps this popup so it can dismiss it before opening the location.
				popupMenu.setItemClickListener(new LocationMenuCallback(this,
						popupMenu));
				popupMenu.show(anchor, false);
			} catch (Exception ex) {
			}
		}
	}
}
