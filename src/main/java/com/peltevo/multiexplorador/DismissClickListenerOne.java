package com.peltevo.multiexplorador;

import android.view.View;

class DismissClickListenerOne implements View.OnClickListener {

    final CopyTask owner;

    DismissClickListenerOne(CopyTask owner) {
        this.owner = owner;
    }

    /**
     * Closes the dialog without setting cancelled, unlike CancelClickListenerOne.
     */
    public void onClick(View v) {
        owner.progressDialog.dismiss();
    }
}
