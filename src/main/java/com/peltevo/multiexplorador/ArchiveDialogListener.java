/*
 * Click handler for the archive listing dialog's button: it closes the dialog, then cancels the
 * ArchiveLoadTask it was built with.
 */
package com.peltevo.multiexplorador;

import android.content.DialogInterface;

/**
 * Cancela el cargado.
 *
 */
class ArchiveDialogListener implements DialogInterface.OnClickListener {

    final ArchiveLoadTask task;

    ArchiveDialogListener(ArchiveLoadTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int fila) {
        dialog.dismiss();
        task.cancelTask();
    }
}
