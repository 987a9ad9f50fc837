/*
 * Handles the cancel button for a copy task: sets its cancelled flag, then closes its progress
 * dialog.
 */
package com.peltevo.multiexplorador;

import android.view.View;

class CopyCancelClickListener implements View.OnClickListener {

    final CopyTask owner;

    CopyCancelClickListener(CopyTask owner) {
        this.owner = owner;
    }

    public void onClick(View v) {
        owner.cancelled = true;
        owner.progressDialog.dismiss();
    }
}
