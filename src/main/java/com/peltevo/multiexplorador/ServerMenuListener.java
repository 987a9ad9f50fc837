/*
 * Opens a popup of server choices anchored on the clicked view. When remoteType is 10 it offers
 * four entries, from tServidorManual, tServidorGrupo, tServidorWifi and tServidorPersonalizado.
 * For any other type it offers six, from tServidorFTP, tServidorFTPs, tCuentaDropbox,
 * tCuentaSugarSync, tCuentaOneDrive and tCuentaGDrive. ServerMenuCallback sends the chosen
 * position to openServerType, and exceptions are swallowed.
 */
package com.peltevo.multiexplorador;

import android.util.TypedValue;
import android.view.View;
import com.peltevo.multiexplorador.popup.QuickActionItem;
import com.peltevo.multiexplorador.popup.QuickActionPopup;

class ServerMenuListener implements android.view.View.OnClickListener {
	final ExploradorActivity activity;

	ServerMenuListener(ExploradorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View anchor) {
		try {
			// This is 200 dp converted to pixels for this display (for example, 300 px at density
			// 1.5), and it is passed to the popup constructor.
			final int pixels = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 200.0F, activity
							.getResources().getDisplayMetrics());

			final QuickActionPopup popupMenu = new QuickActionPopup(activity,
					pixels, ExploradorActivity.themeName);
			// Both sets number from 0, so the same position names a different entry depending on
			// remoteType; for example, position 2 is tServidorWifi for type 10 but tCuentaDropbox
			// otherwise.
			if (ExploradorActivity.remoteType == 10) {
				popupMenu.addItem(new QuickActionItem(0, activity
						.getResources().getString(R.string.tServidorManual),
						activity.getResources().getDrawable(R.drawable.ic_servidor_manual)));

				popupMenu.addItem(new QuickActionItem(1, activity
						.getResources().getString(R.string.tServidorGrupo),
						activity.getResources().getDrawable(R.drawable.ic_escanear_grupo)));

				popupMenu.addItem(new QuickActionItem(2, activity
						.getResources().getString(R.string.tServidorWifi),
						activity.getResources().getDrawable(R.drawable.ic_escanear_wifi)));

				popupMenu.addItem(new QuickActionItem(3, activity
						.getResources().getString(
								R.string.tServidorPersonalizado), activity
						.getResources().getDrawable(R.drawable.ic_escanear_personal)));

			} else {
				// Ids 0 to 5 follow insertion order, but the callback passes on the position
				// rather than the id.
				popupMenu.addItem(new QuickActionItem(0, activity
						.getResources().getString(R.string.tServidorFTP),
						activity.getResources().getDrawable(R.drawable.ic_servidor_manual)));

				popupMenu.addItem(new QuickActionItem(1, activity
						.getResources().getString(R.string.tServidorFTPs),
						activity.getResources().getDrawable(R.drawable.ic_servidor_manual)));

				popupMenu.addItem(new QuickActionItem(2, activity
						.getResources().getString(R.string.tCuentaDropbox),
						activity.getResources().getDrawable(R.drawable.ic_dropbox)));

				popupMenu.addItem(new QuickActionItem(3, activity
						.getResources().getString(R.string.tCuentaSugarSync),
						activity.getResources().getDrawable(R.drawable.ic_sugarsync)));
				popupMenu.addItem(new QuickActionItem(4, activity
						.getResources().getString(R.string.tCuentaOneDrive),
						activity.getResources().getDrawable(R.drawable.ic_skydrive)));
				popupMenu.addItem(new QuickActionItem(5, activity
						.getResources().getString(R.string.tCuentaGDrive),
						activity.getResources().getDrawable(R.drawable.ic_googledrive)));
			}
			// The callback keeps a reference to this popup so it can dismiss it before acting on
			// the choice.
			popupMenu.setItemClickListener(new ServerMenuCallback(this,
					popupMenu));
			popupMenu.show(anchor, false);
		} catch (Exception ex) {
		}
	}
}
