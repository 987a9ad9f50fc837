package com.peltevo.multiexplorador;

import android.view.View;

class CancelClickListenerOne implements View.OnClickListener {

    final CopyTask owner;

    CancelClickListenerOne(CopyTask owner) {
        this.owner = owner;
    }

    public void onClick(View v) {
        // Flags the copy as cancelled before closing the dialog.
        owner.cancelled = true;
        owner.progressDialog.dismiss();
    }
}
