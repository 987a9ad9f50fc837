/*
 * Hides the paste bar, shows the main buttons again and clears the shared static selection state
 * entirely.
 */
package com.peltevo.multiexplorador;

import android.view.View;
import android.widget.HorizontalScrollView;

import java.util.Iterator;

/**
 * Like PasteBackClickListener, but it also resets the paste operation to 0 and does not
 * restore the previous mode.
 */
class HidePasteButtonsListener implements View.OnClickListener {
	final ExploradorActivity activity;

	HidePasteButtonsListener(ExploradorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		try {
			((HorizontalScrollView) this.activity
					.findViewById(R.id.hsvBotonesPegar))
					.setVisibility(View.GONE);
			this.activity.showMainButtons(true);

			// Every item is deselected so the adapter draws no checked rows on the next refresh.
			for (Iterator<ExplorerItem> it = ExploradorActivity.fileItems.iterator(); it
					.hasNext();) {
				ExplorerItem eItem = it.next();
				eItem.setSelected(false);
			}

			// The count, the path list and the item flags are reset together so they stay
			// consistent with one another.
			ExploradorActivity.setPasteOperation(0);
			ExploradorActivity.selectedCount = 0;
			ExploradorActivity.selectedPaths.clear();
			ExploradorActivity.selectionMode = 1;
		} catch (Exception e) {
		}
	}
}
