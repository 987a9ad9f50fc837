/*
 * Handles the cancel button for a zip task: sets its cancelled flag, then closes its progress
 * dialog.
 */
package com.peltevo.multiexplorador;

import android.view.View;

class ZipCancelClickListener implements View.OnClickListener {

    final ZipTask owner;

    ZipCancelClickListener(ZipTask owner) {
        this.owner = owner;
    }

    public void onClick(View view) {
        this.owner.cancelled=true;
        owner.progressDialog.dismiss();
    }
}
