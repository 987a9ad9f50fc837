/*
 * Lists one Drive folder into the activity's item list on a background thread, then hands the
 * redraw to the UI handler. It reconnects when asked, adds an up entry (or, at root, a virtual
 * trash entry), then sorts the children or trashed files and adds one item per file. On success it
 * records the folder id, path and server type in the activity's static state and pushes a history
 * entry; an empty folder id returns to the server list. The progress dialog is dismissed on every
 * path except the recoverable-authorization one.
 */
package com.peltevo.multiexplorador;

import android.app.ProgressDialog;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.ParentReference;
import com.peltevo.multiexplorador.api.DriveHelper;

import java.util.List;

class DriveFolderLoader implements Runnable {
    final ExploradorActivity activity;
    private final String serverPath;
    private final String folderPath;
    private final boolean forceRefresh;
    private final String folderId;
    private final ProgressDialog progressDialog;
    private final String basePath;
    /**
     * Running position handed to each new ExplorerItem; it starts at 0 and grows by one per item,
     * so the up or trash entry, when present, takes index 0.
     */
    int itemIndex;

    DriveFolderLoader(ExploradorActivity activity, String serverPath, String folderPath, boolean forceRefresh,
                      String folderId, ProgressDialog progressDialog, String basePath) {
        this.activity = activity;
        this.serverPath = serverPath;
        this.folderPath = folderPath;
        this.forceRefresh = forceRefresh;
        this.folderId = folderId;
        this.progressDialog = progressDialog;
        this.basePath = basePath;
        this.itemIndex = 0;
    }

    @Override
    public void run() {
        try {
            if ((serverPath.equals("gdvserver/*") && !folderPath.equals("")) || forceRefresh) {
                activity.connectDrive(folderPath);
            }
            // An empty folder id means no folder is open, which leads to the server list in the
            // else branch.
            if (!folderId.equals("")) {
                if (!folderId.equals("root")) {
                    // "papelera" is the virtual trash folder shown under the root
                    String folderPadre = null;
                    if (folderId.equals("papelera")) {
                        folderPadre = "root";
                    } else {
                        // If the parent path already ends with the trash label, this folder was
                        // opened from the trash and its parent is the virtual trash; otherwise the
                        // parent is fetched from the API.
                        if (!ExploradorActivity.getParentPath(basePath).endsWith(activity.getResources().getString(R.string.tPapeleraSSC) + "/")) {
                            final List<ParentReference> parentReferences = ExploradorActivity.driveService.files().get(folderId).execute().getParents();
                            // When a file has several parents the loop keeps the last one; a root
                            // parent is stored as "root" rather than by its id.
                            for (final ParentReference parentRef : parentReferences) {
                                if (parentRef.getIsRoot()) {
                                    folderPadre = "root";
                                } else {
                                    folderPadre = parentRef.getId();
                                }
                            }
                        } else {
                            folderPadre = "papelera";
                        }
                    }
                    // folderPadre stays null when the API returns no parents, and then no up entry
                    // is shown.
                    if (folderPadre != null) {
                        final ExplorerItem item = new ExplorerItem(this.activity, this.itemIndex++, this.activity.getResources().getDrawable(R.drawable.ic_carpeta), ExploradorActivity.getParentPath(this.basePath), "gdvfparent/*", "", "", "", "", false);
                        item.setParentId(folderPadre);
                        this.activity.addItem(item);
                    }
                } else {
                    // At root a virtual trash folder with id "papelera" is added in place of an up
                    // entry, so opening it reaches the branch that lists trashed files.
                    final ExplorerItem item2 = new ExplorerItem(this.activity, this.itemIndex++, this.activity.getResources().getDrawable(R.drawable.ic_carpeta), this.basePath + this.activity.getResources().getString(R.string.tPapeleraSSC) + "/", "gdvraiz/*", "", "papelera", "", "", false);
                    this.activity.addItem(item2);
                }
                List<File> l = null;
                if (folderId.equals("papelera")) {
                    l = DriveHelper.listTrashed(ExploradorActivity.driveService);
                } else {
                    l = DriveHelper.listChildren(folderId, ExploradorActivity.driveService);
                }
                // Sorting happens before indexes are handed out, so item indexes follow the sorted
                // order.
                ExploradorActivity.sortDriveFiles(l);
                for (final File file : l) {
                    if (file.getMimeType().equals("application/vnd.google-apps.folder")) {
                        String contentType = "gdvfolder/*";
                        if (folderId.equals("root")) {
                            contentType = "gdvraiz/*";
                        }
                        final ExplorerItem item3 = new ExplorerItem(this.activity, this.itemIndex++, this.activity.getResources().getDrawable(R.drawable.ic_carpeta), this.basePath + file.getTitle() + "/", contentType, "", file.getId(), "", "", false);
                        if (folderId.equals("papelera")) {
                            item3.setTrashMark("p");
                        }
                        this.activity.addItem(item3);
                    } else {
                        final String filename = file.getTitle();
                        final String[] infoNombre = ExploradorActivity.getFileInfo(filename);
                        // Files get no icon, and their content type is the first element
                        // getFileInfo returns for the name.
                        final ExplorerItem item4 = new ExplorerItem(this.activity, this.itemIndex++, null, this.basePath + filename, infoNombre[0], "", file.getId(), "", "", false);
                        // The size is stored through setDate; a null size becomes 0.
                        item4.setDate(file.getFileSize() == null ? 0 : file.getFileSize());
                        if (folderId.equals("papelera")) {
                            item4.setTrashMark("p");
                        }
                        this.activity.addItem(item4);
                    }
                }
                // The static Drive state is written only after the listing succeeded, so a failure
                // leaves the previous folder recorded.
                ExploradorActivity.driveFolderId = folderId;
                ExploradorActivity.drivePath = basePath;
                ExploradorActivity.driveServerType = serverPath;
                progressDialog.dismiss();
                ExploradorActivity.handler.post(activity.refreshRunnable);
                activity.addToHistory(folderId, 0, 15);
            } else {
                this.activity.showServerList();
                progressDialog.dismiss();
                ExploradorActivity.handler.post(activity.refreshRunnable);
            }
        } catch (UserRecoverableAuthIOException e_drive) {
            // Authorization the user can grant starts the intent carried by the exception and
            // returns without dismissing the dialog or posting a redraw.
            this.activity.startActivityForResult(e_drive.getIntent(), 23);
        } catch (Exception e) {
            // Any other failure still dismisses the dialog and redraws with whatever items were
            // added before the error.
            this.progressDialog.dismiss();
            ExploradorActivity.handler.post(activity.refreshRunnable);
        }
    }
}
