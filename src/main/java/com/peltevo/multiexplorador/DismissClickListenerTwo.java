package com.peltevo.multiexplorador;

import android.view.View;

class DismissClickListenerTwo implements View.OnClickListener {

    final ZipTask owner;

    DismissClickListenerTwo(ZipTask owner) {
        this.owner = owner;
    }

    public void onClick(View view) {
        // Closes the dialog without setting cancelled, unlike CancelClickListenerTwo.
        this.owner.progressDialog.dismiss();
    }
}
