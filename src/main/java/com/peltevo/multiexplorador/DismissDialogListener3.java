/*
 * Dialog button handler that only dismisses the dialog; the stored activity is kept but onClick
 * never uses it.
 */
package com.peltevo.multiexplorador;

import android.content.DialogInterface;

class DismissDialogListener3 implements DialogInterface.OnClickListener {
    final ExploradorActivity activity;

    DismissDialogListener3(ExploradorActivity activity) {
        this.activity = activity;
    }

    public void onClick(final DialogInterface dlg, final int whichButton) {
        dlg.dismiss();
    }
}
