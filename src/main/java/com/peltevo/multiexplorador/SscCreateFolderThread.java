/*
 * Creates a folder through CollectionClient on a background thread under the given parent and, on
 * a status up to 299, appends it to the list with the id read from the response's Location header,
 * then posts a redraw.
 */
package com.peltevo.multiexplorador;

import com.peltevo.multiexplorador.api.ApiResponse;
import com.peltevo.multiexplorador.api.CollectionClient;

class SscCreateFolderThread extends Thread {
    final ExploradorActivity activity;
    private final String parentId;
    private final String folderName;

    SscCreateFolderThread(ExploradorActivity activity, String parentId, String folderName) {
        this.activity = activity;
        this.parentId = parentId;
        this.folderName = folderName;
    }

    @Override
    public void run() {
        try {
            final ApiResponse resultado = CollectionClient.createFolder(this.parentId, this.folderName, ExploradorActivity.sscSession);
            // Higher statuses and exceptions both show the create-folder error with the name.
            if (resultado.getStatusCode() <= 299) {
                // The index is the current list size, so the item goes at the end; its path is the
                // static sscPath plus the name and a slash.
                final ExplorerItem item = new ExplorerItem(this.activity, ExploradorActivity.items.size(), this.activity.getResources().getDrawable(R.drawable.ic_carpeta), ExploradorActivity.sscPath + this.folderName + "/", "sscfolder/*", "", resultado.getHeader("Location").getValue(), "", "", false);
                this.activity.addItem(item);
                ExploradorActivity.handler.post(activity.refreshRunnable);
            } else {
                this.activity.showError(this.activity.getResources().getString(R.string.eCrearDirectorio) + " " + this.folderName);
            }
        } catch (Exception e) {
            this.activity.showError(this.activity.getResources().getString(R.string.eCrearDirectorio) + " " + this.folderName);
        }
    }
}
