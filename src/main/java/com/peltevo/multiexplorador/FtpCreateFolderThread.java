/*
 * Creates a directory on the connected FTP server through the activity's ftpSession on a
 * background thread; a false result or an exception shows the create-folder error, and success
 * appends the folder to the list and posts a redraw.
 */
package com.peltevo.multiexplorador;

class FtpCreateFolderThread extends Thread {
    final ExploradorActivity activity;
    private final String folderName;

    FtpCreateFolderThread(ExploradorActivity activity, String folderName) {
        this.activity = activity;
        this.folderName = folderName;
    }

    @Override
    public void run() {
        String basePath = ExploradorActivity.ftpPath;
        // A trailing slash is ensured so both the remote path and the new item's path join cleanly
        // with the folder name.
        if (!basePath.endsWith("/")) {
            basePath = basePath + "/";
        }
        try {
            if (!this.activity.ftpSession.makeDirectory(basePath.replace(ExploradorActivity.ftpProtocol + ExploradorActivity.ftpServer + "/", "") + this.folderName)) {
                this.activity.showError(this.activity.getResources().getString(R.string.eCrearDirectorio) + " " + this.folderName);
            } else {
                final ExplorerItem item = new ExplorerItem(this.activity, ExploradorActivity.items.size(), this.activity.getResources().getDrawable(R.drawable.ic_carpeta), basePath + this.folderName + "/", "ftpfolder/*", "", "", "", "", false);
                this.activity.addItem(item);
                ExploradorActivity.handler.post(activity.refreshRunnable);
            }
        } catch (Exception e) {
            this.activity.showError(this.activity.getResources().getString(R.string.eCrearDirectorio) + " " + this.folderName);
        }
    }
}
