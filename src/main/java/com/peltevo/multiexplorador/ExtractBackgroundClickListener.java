/*
 * Closes the owning extract task's dialog when clicked and changes no other state.
 */
package com.peltevo.multiexplorador;

import android.view.View;

class ExtractBackgroundClickListener implements View.OnClickListener {

    final ExtractTask owner;

    ExtractBackgroundClickListener(ExtractTask owner) {
        this.owner = owner;
    }

    public void onClick(View view) {
        this.owner.dialog.dismiss();
    }
}
