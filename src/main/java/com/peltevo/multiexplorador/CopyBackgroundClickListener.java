package com.peltevo.multiexplorador;

import android.view.View;

class CopyBackgroundClickListener implements View.OnClickListener {

    final CopyTask owner;

    CopyBackgroundClickListener(CopyTask owner) {
        this.owner = owner;
    }

    /**
     * Closes the dialog without setting cancelled, unlike CopyCancelClickListener.
     */
    public void onClick(View v) {
        owner.progressDialog.dismiss();
    }
}
