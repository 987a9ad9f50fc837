/*
 * Creates a folder on the dbx account on a background thread and, on success, appends it to the
 * end of the activity's list and posts a redraw; any failure shows the create-folder error with
 * the name.
 */
package com.peltevo.multiexplorador;

class DropboxCreateFolderThread extends Thread {
    final ExploradorActivity activity;
    private final String basePath;
    private final String folderName;

    DropboxCreateFolderThread(ExploradorActivity activity, String basePath, String folderName) {
        this.activity = activity;
        this.basePath = basePath;
        this.folderName = folderName;
    }

    @Override
    public void run() {
        try {
            ExploradorActivity.dropboxApi.createFolder(this.basePath.replace("dbx://" + ExploradorActivity.dropboxUser, "") + this.folderName);
            final ExplorerItem item = new ExplorerItem(this.activity, ExploradorActivity.items.size(), this.activity.getResources().getDrawable(R.drawable.ic_carpeta), this.basePath + this.folderName + "/", "dbxfolder/*", "", "", "", "", false);
            this.activity.addItem(item);
            ExploradorActivity.handler.post(activity.refreshRunnable);
        } catch (Exception e) {
            this.activity.showError(this.activity.getResources().getString(R.string.eCrearDirectorio) + " " + this.folderName);
        }
    }
}
