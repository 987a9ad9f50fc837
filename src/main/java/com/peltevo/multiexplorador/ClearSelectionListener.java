/*
 * Dialog button handler that drops the current multi-selection and opens the item at the stored
 * position instead.
 */
package com.peltevo.multiexplorador;

import android.content.DialogInterface;
import android.widget.ToggleButton;

class ClearSelectionListener implements DialogInterface.OnClickListener {
    final ExploradorActivity activity;
    private final int position;

    ClearSelectionListener(ExploradorActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    public void onClick(final DialogInterface dlg, final int whichButton) {
        dlg.dismiss();
        final ToggleButton tb = (ToggleButton) activity.findViewById(R.id.tbSeleccion);
        // The shared static set is emptied first, so the refreshSelection call and the toggle
        // reset below show nothing selected.
        ExploradorActivity.selectedItems.clear();
        activity.openItem(this.position);
        activity.refreshSelection();
        tb.setChecked(false);
        ExploradorActivity.selectionMode = 1;
    }
}
