/*
 * Backs out of the paste bar. The activity returns to previousMode, the paste buttons are hidden,
 * the main buttons come back and every item is deselected. Unlike HidePasteButtonsListener, the
 * paste operation value is left unchanged.
 */
package com.peltevo.multiexplorador;

import android.view.View;
import android.widget.HorizontalScrollView;

import java.util.Iterator;

class PasteBackClickListener implements View.OnClickListener {
	final ExploradorActivity activity;

	PasteBackClickListener(ExploradorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		try {
			this.activity.restoreMode(ExploradorActivity.previousMode);
			((HorizontalScrollView) this.activity
					.findViewById(R.id.hsvBotonesPegar))
					.setVisibility(View.GONE);
			this.activity.showMainButtons(true);

			for (Iterator<ExplorerItem> it = ExploradorActivity.fileItems.iterator(); it
					.hasNext();) {
				ExplorerItem eItem = it.next();
				eItem.setSelected(false);
			}

			ExploradorActivity.selectedCount = 0;
			ExploradorActivity.selectedPaths.clear();
			ExploradorActivity.selectionMode = 1;
		} catch (Exception e) {
		}
	}
}
