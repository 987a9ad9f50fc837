package com.peltevo.multiexplorador;

import android.view.View;

class ZipBackgroundClickListener implements View.OnClickListener {

    final ZipTask owner;

    ZipBackgroundClickListener(ZipTask owner) {
        this.owner = owner;
    }

    public void onClick(View view) {
        // Closes the dialog without setting cancelled, unlike ZipCancelClickListener.
        this.owner.progressDialog.dismiss();
    }
}
