/*
 * Builds a zip archive from selected entries on the device or on one of several remote backends,
 * as an AsyncTask with a progress dialog. onPreExecute builds a two-bar dialog. The worker
 * receives the item list and destination path and calls createZip, which flattens the selection
 * depth-first into index-aligned path, id and size lists. It then calls writeZip, which streams
 * each entry into a ZipOutputStream aimed at the destination and, for dbx:/, ssc:/, ode:/ and
 * gdv:/ targets, uploads a temporary archive afterwards. The work reads and writes many static
 * fields of ExploradorActivity, uses its two FTP clients (one writing, one reading), and ends in
 * finishZip, which updates the activity's file list and selection state.
 */
package com.peltevo.multiexplorador;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.commons.net.ftp.FTPClient;

import com.peltevo.multiexplorador.api.ApiResponse;
import com.peltevo.multiexplorador.api.CollectionClient;
import com.peltevo.multiexplorador.api.DriveHelper;
import com.peltevo.multiexplorador.api.LiveApi;
import com.peltevo.multiexplorador.api.XmlQuery;
import com.peltevo.multiexplorador.database.ExplorerDatabase;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uses the raw AsyncTask types, so every value is cast by hand. The background arguments are an
 * ArrayList of ExplorerItem and a String path. Progress values are a (float, String, boolean)
 * triple, and the result is the String Ok or Error.
 */
class ZipTask extends AsyncTask {
    Button backgroundButton;
    Button cancelButton;
    /**
     * Polled once per read chunk in writeZip and again in finishZip; while it is true, the copy
     * loop stops and writeZip returns false from inside the loop.
     */
    boolean cancelled;
    /**
     * Byte size of the entry being written. After the archive is closed, it holds the size of the
     * finished zip for FTP and upload targets, which finishZip stores on the new list item.
     */
    float currentSize;
    /**
     * Built in onPreExecute; whether it is still showing decides, in finishZip and
     * onProgressUpdate, whether the list and the bars are touched.
     */
    Dialog progressDialog;
    TextView progressText1;
    TextView progressText2;
    ProgressBar progressBar1;
    ProgressBar progressBar2;
    TextView percentText1;
    TextView percentText2;
    /**
     * Selection handed in as the first background argument; createZip copies what it needs from it
     * and then clears it.
     */
    ArrayList<ExplorerItem> items;
    /**
     * Destination of the archive. Its prefix (smb:/, ftp, dbx:/, ssc:/, ode:/, gdv:/ or none)
     * chooses where writeZip writes and whether an upload follows.
     */
    String zipPath;
    final ExploradorActivity activity;
    /**
     * Identifier returned by the ssc:/, ode:/ or gdv:/ upload; finishZip passes it into the new
     * ExplorerItem. It stays empty for other targets.
     */
    String uploadResult;

    /**
     * The dialog widgets stay null here. AsyncTask runs onPreExecute before doInBackground, so
     * they are set before any progress arrives.
     */
    ZipTask(final ExploradorActivity activity) {
        super();
        this.progressText1 = null;
        this.progressText2 = null;
        this.percentText1 = null;
        this.percentText2 = null;
        this.progressBar1 = null;
        this.progressBar2 = null;
        this.cancelled = false;
        this.zipPath = null;
        this.uploadResult = "";
        this.activity = activity;
    }

    /**
     * Unpacks the two background arguments and maps createZip's outcome to the string finishZip
     * expects. A wrong argument type, a missing argument or any exception thrown out of createZip
     * also yields Error instead of ending the worker thread.
     */
    protected String compressInBackground(final Object... array) {
        String s;
        try {
            this.items = (ArrayList<ExplorerItem>) array[0];
            this.zipPath = (String) array[1];
            final boolean zip;
            zip = this.createZip();
            if (!zip) {
                s = "Error";
            }else {
                s = "Ok";
            }
        } catch (Exception ex) {
            s = "Error";
        }
        return s;
    }

    @Override
    protected Object doInBackground(Object... objects) {
        // Runs on the worker thread; the String it returns reaches onPostExecute on the UI thread.
        return this.compressInBackground(objects);
    }

    /**
     * Runs on the UI thread with Ok or Error. On Error it closes the dialog, shows the eZip
     * message and clears the selection. On Ok, the new archive is appended to the activity's list
     * only while the dialog is still showing; if the dialog was already dismissed, only a toast
     * reports the outcome. Both paths end with the same selection reset.
     */
    protected void finishZip(final String s) {
        final Context applicationContext = this.activity.getApplicationContext();
        if (!s.equals("Ok")) {
            if (this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
            if (applicationContext != null) {
                Toast.makeText(applicationContext, this.activity.getResources().getString(R.string.eZip), Toast.LENGTH_LONG).show();
            }
            // Each selected item records its index in fileItems, so the flag is cleared on the
            // list entry itself before the selection set is emptied.
            final Iterator iterator = ExploradorActivity.selectedItems.iterator();
            while (iterator.hasNext()) {
                ExploradorActivity.fileItems.get(((ExplorerItem) iterator.next()).getPosition()).setSelected(false);
            }
            ExploradorActivity.selectedItems.clear();
            ExploradorActivity.selectedCount = 0;
            // Resets the shared selection state; the same three assignments close the success path
            // below.
            ExploradorActivity.selectionMode = 1;
            return;
        }
        // Exceptions in this block are swallowed; any step after the failing one, including the
        // selection reset, is then skipped.
        try {
            if (this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
                if (ExploradorActivity.locationType == 0) {
                    ExploradorActivity.database = new ExplorerDatabase(this.activity, "multiexplorador.db", null, 12);
                    ExploradorActivity.database.deleteTamanosByPrefix(ExploradorActivity.localPath);
                    ExploradorActivity.database.closeDatabase();
                    // The new item's position is the list size before insertion, so it matches its
                    // index, which the selection loops rely on when they call getPosition.
                    ExploradorActivity.fileItems.add(new ExplorerItem(this.activity, ExploradorActivity.fileItems.size(), this.activity.getResources().getDrawable(R.drawable.ic_app_gz), this.zipPath, "application/zip", "", "", "", "", false));
                    // The archive's length on disk is stored through setDate; createZip likewise
                    // reads sizes back through getDate for cloud items.
                    ExploradorActivity.fileItems.get(ExploradorActivity.fileItems.size() - 1).setDate(new File(this.zipPath).length());
                } else if (ExploradorActivity.locationType == 4 && ExploradorActivity.remoteType == 10) {
                    // For remote type 10, the size is read back from the share through jcifs, with
                    // the same smbAuth credentials used to write it.
                    final jcifs.smb.SmbFile smbZip = new jcifs.smb.SmbFile(this.zipPath, ExploradorActivity.smbAuth);
                    ExploradorActivity.fileItems.add(new ExplorerItem(this.activity, ExploradorActivity.fileItems.size(), this.activity.getResources().getDrawable(R.drawable.ic_app_gz), this.zipPath, "application/zip", "", "", "", "", false));
                    ExploradorActivity.fileItems.get(ExploradorActivity.fileItems.size() - 1).setDate(smbZip.length());
                } else if (ExploradorActivity.locationType == 4) {
                    // Every other remote type uses currentSize, which writeZip set from the server
                    // listing for FTP or from the temporary file for uploads. It also passes
                    // uploadResult into the item.
                    ExploradorActivity.fileItems.add(new ExplorerItem(this.activity, ExploradorActivity.fileItems.size(), this.activity.getResources().getDrawable(R.drawable.ic_app_gz), this.zipPath, "application/zip", "", this.uploadResult, "", "", false));
                    ExploradorActivity.fileItems.get(ExploradorActivity.fileItems.size() - 1).setDate((long) this.currentSize);
                }
                // refreshList(0) redraws the list with the appended entry; it only runs on this
                // branch.
                ExploradorActivity.refreshList(0);
            }else if (this.cancelled) {
                if (applicationContext != null) {
                    Toast.makeText(applicationContext, this.activity.getResources().getString(R.string.eZip), Toast.LENGTH_LONG).show();
                }
            }else if (applicationContext != null) {
                Toast.makeText(applicationContext, this.activity.getResources().getString(R.string.tZip), Toast.LENGTH_LONG).show();
            }
            final Iterator iterator2 = ExploradorActivity.selectedItems.iterator();
            while (iterator2.hasNext()) {
                ExploradorActivity.fileItems.get(((ExplorerItem) iterator2.next()).getPosition()).setSelected(false);
            }
            ExploradorActivity.selectedItems.clear();
            ExploradorActivity.selectedCount = 0;
            ExploradorActivity.selectionMode = 1;
        } catch (Exception ex) {}
    }

    @Override
    protected void onPostExecute(Object o) {
        // compressInBackground only returns Ok or Error, so the cast holds.
        finishZip((String) o);
    }

    @Override
    protected void onPreExecute() {
        // Builds the dialog on the UI thread before the worker starts. Bar 1 and its texts track
        // the whole archive (entry j of total, with the source path); bar 2 tracks the bytes of
        // the current entry. Both use a range of 0 to 100, matching the rounding in
        // onProgressUpdate.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        final View inflate = this.activity.getLayoutInflater().inflate(R.layout.segundoplano, null);
        assert inflate != null;
        this.progressText1 = (TextView) inflate.findViewById(R.id.txtBarraProgreso1);
        this.progressText2 = (TextView) inflate.findViewById(R.id.txtBarraProgreso2);
        (this.progressBar1 = (ProgressBar) inflate.findViewById(R.id.pbBarraProgreso1)).setMax(100);
        this.progressBar1.setHorizontalFadingEdgeEnabled(true);
        (this.progressBar2 = (ProgressBar) inflate.findViewById(R.id.pbBarraProgreso2)).setMax(100);
        this.percentText1 = (TextView) inflate.findViewById(R.id.txtPorcentajeBp1);
        this.percentText2 = (TextView) inflate.findViewById(R.id.txtPorcentajeBp2);
        this.progressBar2.setHorizontalFadingEdgeEnabled(true);
        (this.backgroundButton = (Button) inflate.findViewById(R.id.btnSegundoPlano)).setOnClickListener(new ZipBackgroundClickListener(this));
        (this.cancelButton = (Button) inflate.findViewById(R.id.btnCancelarSp)).setOnClickListener(new ZipCancelClickListener(this));
        builder.setView(inflate);
        builder.setTitle(this.activity.getResources().getText(R.string.tProgreso));
        // Two light theme names force the inverse dialog background.
        if (ExploradorActivity.theme.equals("luzHolo") || ExploradorActivity.theme.equals("luzHoloGris")) {
            builder.setInverseBackgroundForced(true);
        }
        // Back presses and outside touches cannot close the dialog, so only its two buttons change
        // it, and its showing state stays meaningful to finishZip.
        builder.setCancelable(false);
        (this.progressDialog = builder.create()).show();
    }

    // Package-visible bridge for the progress listeners; AsyncTask.publishProgress is protected.
    void publishProgress(float f, String s, boolean b) {
        // The three values are boxed into the Object varargs that onProgressUpdate unpacks by
        // position: a Float fraction, a String text and a Boolean choosing the bar.
        super.publishProgress(f, s, b);
    }

    @Override
    protected void onProgressUpdate(Object... array) {
        // Updates are dropped once the dialog is dismissed, so the work continues without touching
        // hidden views.
        if (this.progressDialog.isShowing()) {
            // True addresses bar 1 and progressText1, false addresses bar 2 and progressText2. A
            // fraction of -1 leaves the bar unchanged and an empty string leaves the text
            // unchanged, so a caller can update either one alone.
            if ((boolean) array[2]) {
                if (!array[1].equals("")) {
                    this.progressText1.setText((CharSequence) array[1]);
                }
                if (((float) array[0]) != -1.0f) {
                    // Example: a fraction of 0.375 gives Math.round(37.5) = 38, shown as 38/100.
                    final int round = Math.round(100.0f * ((float) array[0]));
                    this.progressBar1.setProgress(round);
                    this.percentText1.setText(round + "/100");
                }
            }else {
                if (!array[1].equals("")) {
                    this.progressText2.setText((CharSequence) array[1]);
                }
                if (((float) array[0]) != -1.0f) {
                    final int round2 = Math.round(100.0f * ((float) array[0]));
                    this.progressBar2.setProgress(round2);
                    this.percentText2.setText(round2 + "/100");
                }
            }
        }

    }

    /**
     * Flattens the selection into the lists writeZip consumes: paths for every backend, plus ids
     * and sizes for remote types 13, 14 and 15. Each folder is expanded by inserting its children
     * right after it; since the loop index then reaches those children, nested folders expand too,
     * in depth-first order. Returns false when a remote listing throws, otherwise the result of
     * writeZip.
     */
    public boolean createZip() {
        final ArrayList<String> paths = new ArrayList<String>();
        final ArrayList<String> ids = new ArrayList<String>();
        final ArrayList<Long> sizes = new ArrayList<Long>();
        // For these three types, getType() carries the item's id and getDate() its size. From here
        // on the three lists stay index-aligned, which writeZip relies on when it reads ids and
        // sizes by the path index.
        if (ExploradorActivity.locationType == 4 && (ExploradorActivity.remoteType == 14 || ExploradorActivity.remoteType == 13 || ExploradorActivity.remoteType == 15)) {
            for (final ExplorerItem explorerItem : this.items) {
                paths.add(explorerItem.getPath());
                ids.add(explorerItem.getType());
                sizes.add(explorerItem.getDate());
            }
        }else {
            // For other backends, ids and sizes stay empty, and writeZip never reads them for such
            // paths.
            final Iterator iterator2 = this.items.iterator();
            while (iterator2.hasNext()) {
                paths.add(((ExplorerItem) iterator2.next()).getPath());
            }
        }
        // The caller's list is emptied; from here on the task works only on its own copies.
        this.items.clear();
        // Bar 2 shows the calculation message with its bar left unchanged, since the number of
        // entries is unknown until expansion ends.
        this.publishProgress(-1.0f, this.activity.getResources().getString(R.string.tCalculaZip), false);
        String substring;
        // substring is the folder shown on the active backend; writeZip strips it from each path
        // to form entry names. With no matching backend it stays null, and writeZip then throws
        // before its try, which compressInBackground reports as Error.
        if (ExploradorActivity.locationType == 0) {
            substring = ExploradorActivity.localPath;
        }else if (ExploradorActivity.locationType == 4 && ExploradorActivity.remoteType == 10) {
            substring = ExploradorActivity.smbPath;
        }else if (ExploradorActivity.locationType == 4 && ExploradorActivity.remoteType == 11) {
            substring = ExploradorActivity.ftpPath;
        }else if (ExploradorActivity.locationType == 4 && ExploradorActivity.remoteType == 12) {
            substring = ExploradorActivity.dropboxPath;
        }else if (ExploradorActivity.locationType == 4 && ExploradorActivity.remoteType == 13) {
            substring = ExploradorActivity.sscPath;
        }else if (ExploradorActivity.locationType == 4 && ExploradorActivity.remoteType == 14) {
            substring = ExploradorActivity.odePath;
        }else if (ExploradorActivity.locationType == 4 && ExploradorActivity.remoteType == 15) {
            substring = ExploradorActivity.gdvPath;
        }else {
            substring = null;
        }
        // Folders are expanded in place, so their contents follow them in the list
        if (ExploradorActivity.locationType == 0) {
            // Example: paths [/d/A, /d/b.txt], where A holds x and y, becomes [/d/A, /d/A/x,
            // /d/A/y, /d/b.txt]. The index then moves to /d/A/x, so a subfolder there is expanded
            // in turn. Inserting at index+offset+1 keeps the children in listing order.
            for (int index = 0; index < paths.size(); ++index) {
                final File file = new File(paths.get(index));
                if (file.isDirectory()) {
                    int offset = 0;
                    for (final File child : file.listFiles()) {
                        paths.add(index + offset + 1, child.getAbsolutePath());
                        ++offset;
                    }
                }
            }
        }else if (ExploradorActivity.locationType == 4 && ExploradorActivity.remoteType == 10) {
            // Same expansion over SMB; any exception from jcifs ends the whole task with false
            // instead of skipping the entry.
            int index = 0;
            while (index < paths.size()) {
                try {
                    final jcifs.smb.SmbFile smbEntry = new jcifs.smb.SmbFile(paths.get(index), ExploradorActivity.smbAuth);
                    if (smbEntry.isDirectory()) {
                        int offset = 0;
                        for (final jcifs.smb.SmbFile child : smbEntry.listFiles()) {
                            paths.add(index + offset + 1, child.getPath());
                            ++offset;
                        }
                    }
                }catch (Exception ex) {
                    return false;
                }
                ++index;
            }
        }else if (ExploradorActivity.locationType == 4 && ExploradorActivity.remoteType == 11) {
            int index = 0;
            while (index < paths.size()) {
                try {
                    // On FTP only paths ending in "/" are listed. Entries flagged by isDirectory() get that
                    // slash below, which is what marks them as folders on later passes.
                    if (paths.get(index).endsWith("/")) {
                        org.apache.commons.net.ftp.FTPFile[] entries;
                        if (ExploradorActivity.ftpMlsd) {
                            entries = this.activity.ftpClient.mlistDir(paths.get(index).replace(ExploradorActivity.ftpScheme + ExploradorActivity.ftpHost + "/", ""));
                        }else {
                            entries = this.activity.ftpClient.listFiles(paths.get(index).replace(ExploradorActivity.ftpScheme + ExploradorActivity.ftpHost + "/", ""));
                        }
                        final String folder = paths.get(index);
                        int offset = 0;
                        for (final org.apache.commons.net.ftp.FTPFile ftpEntry : entries) {
                            String name = ftpEntry.getName();
                            // The . and .. entries are skipped, so a folder never re-inserts
                            // itself or its parent, which would keep the expansion from ending.
                            if (!name.equals(".") && !name.equals("..")) {
                                if (ftpEntry.isDirectory()) {
                                    name = name + "/";
                                }
                                // Children are built from the folder path, which already ends in
                                // /, so names join without an extra separator.
                                paths.add(index + offset + 1, folder + name);
                                ++offset;
                            }
                        }
                    }
                }catch (Exception ex2) { return false; }
                ++index;
            }
            // A second connection is opened to read the files while the first one writes the zip
            try {
                if (this.activity.readFtpClient != null) {
                    this.activity.readFtpClient.logout();
                    this.activity.readFtpClient.disconnect();
                    ExploradorActivity.readFtpHost = "none";
                    ExploradorActivity.readFtpScheme = ExploradorActivity.ftpScheme;
                }
                this.activity.readFtpClient = new FTPClient();
                if (ExploradorActivity.ftpScheme.equals("ftp://")) {
                    ExploradorActivity.connectFtp(this.activity.readFtpClient, ExploradorActivity.ftpAddress, ExploradorActivity.ftpPort, ExploradorActivity.ftpUser, ExploradorActivity.ftpPassword);
                }else {
                    final org.apache.commons.net.ftp.FTPSClient secureClient = new org.apache.commons.net.ftp.FTPSClient(ExploradorActivity.ftpsProtocol);
                    ExploradorActivity.connectFtps(secureClient, ExploradorActivity.ftpAddress, ExploradorActivity.ftpPort, ExploradorActivity.ftpUser, ExploradorActivity.ftpPassword);
                    this.activity.readFtpClient = secureClient;
                }
                // Copying the host, MLSD flag and scheme to the read fields lets writeZip
                // recognise FTP sources by readFtpScheme and strip readFtpScheme plus readFtpHost
                // from them.
                ExploradorActivity.readFtpHost = ExploradorActivity.ftpHost;
                ExploradorActivity.readFtpMlsd = ExploradorActivity.ftpMlsd;
                ExploradorActivity.readFtpScheme = ExploradorActivity.ftpScheme;
            }catch (Exception ex3) {}
        }else if (ExploradorActivity.locationType == 4 && ExploradorActivity.remoteType == 12) {
            int index = 0;
            while (index < paths.size()) {
                try {
                    if (ExploradorActivity.dropboxApi.metadata(paths.get(index).replace("dbx://" + ExploradorActivity.dropboxRoot, ""), 1, null, false, null).isDir) {
                        int offset = 0;
                        final Iterator<com.dropbox.client2.DropboxAPI.Entry> iterator3 = ExploradorActivity.dropboxApi.metadata(paths.get(index).replace("dbx://" + ExploradorActivity.dropboxRoot, ""), 0, null, true, null).contents.iterator();
                        while (iterator3.hasNext()) {
                            final com.dropbox.client2.DropboxAPI.Entry child = iterator3.next();
                            paths.add(index + offset + 1, "dbx://" + ExploradorActivity.dropboxRoot + child.path);
                            ++offset;
                        }
                    }
                }catch (Exception ex4) { return false; }
                ++index;
            }
        }else if (ExploradorActivity.locationType == 4 && ExploradorActivity.remoteType == 13) {
            int index = 0;
            while (index < paths.size()) {
                try {
                    if (paths.get(index).endsWith("/")) {
                        // ids at this index holds the folder's collection reference, fetched with
                        // sscToken; a null response leaves the folder without children.
                        final ApiResponse response = ExploradorActivity.fetchSscCollection(ids.get(index), ExploradorActivity.sscToken);
                        if (response != null) {
                            final String body = response.getBody();
                            final List<String> folderEntries = XmlQuery.query(body, "/collectionContents/collection[@type=\"folder\"]/displayName/text() | /collectionContents/collection[@type=\"folder\"]/ref/text()");
                            final List<String> fileEntries = XmlQuery.query(body, "/collectionContents/file/displayName/text() | /collectionContents/file/ref/text() | /collectionContents/file/size/text()");
                            int offset = 0;
                            final String folder = paths.get(index);
                            // Folder results come as name/ref pairs, file results as name/ref/size triples
                            for (int entry = 0; entry < folderEntries.size(); entry += 2) {
                                // Subfolders get a trailing / and size 0, so this loop lists them
                                // later and writeZip stores them as directory entries.
                                paths.add(index + offset + 1, folder + folderEntries.get(entry) + "/");
                                ids.add(index + offset + 1, folderEntries.get(entry + 1));
                                sizes.add(index + offset + 1, 0L);
                                ++offset;
                            }
                            // Example: file results [a.txt, r1, 120] add folder+a.txt with id r1
                            // and size 120 at the same index in all three lists.
                            for (int entry = 0; entry < fileEntries.size(); entry += 3) {
                                paths.add(index + offset + 1, folder + fileEntries.get(entry));
                                ids.add(index + offset + 1, fileEntries.get(entry + 1));
                                sizes.add(index + offset + 1, Long.valueOf(fileEntries.get(entry + 2)));
                                ++offset;
                            }
                        }
                    }
                }catch (Exception ex5) { return false; }
                ++index;
            }
        }else if (ExploradorActivity.locationType == 4 && ExploradorActivity.remoteType == 14) {
            int index = 0;
            while (index < paths.size()) {
                try {
                    if (paths.get(index).endsWith("/")) {
                        final ApiResponse response = LiveApi.listFiles(ids.get(index), ExploradorActivity.odeToken);
                        // Children are only added when the status is 299 or below; other statuses
                        // leave the folder without children rather than failing.
                        if (response.getStatusCode() <= 299) {
                            final JSONObject json = response.getJson();
                            if (json != null) {
                                final JSONArray jsonArray = json.getJSONArray("data");
                                int offset = 0;
                                final String folder = paths.get(index);
                                for (int count = jsonArray.length(), entry = 0; entry < count; ++entry) {
                                    final JSONObject jsonObject = jsonArray.getJSONObject(entry);
                                    // Items of type folder or album get a trailing /, so the loop
                                    // expands them and writeZip writes them as directories; every
                                    // child also records its id and size at the same index.
                                    if (!jsonObject.optString("type").equals("folder") && !jsonObject.optString("type").equals("album")) {
                                        paths.add(index + offset + 1, folder + jsonObject.optString("name"));
                                    }else {
                                        paths.add(index + offset + 1, folder + jsonObject.optString("name") + "/");
                                    }
                                    ids.add(index + offset + 1, jsonObject.optString("id"));
                                    sizes.add(index + offset + 1, Long.valueOf(jsonObject.optString("size")));
                                    ++offset;
                                }
                            }
                        }
                    }
                }catch (Exception ex6) { return false; }
                ++index;
            }
        }else if (ExploradorActivity.locationType == 4 && ExploradorActivity.remoteType == 15) {
            int index = 0;
            while (index < paths.size()) {
                try {
                    if (paths.get(index).endsWith("/")) {
                        // Children are listed by the folder id held in ids. Items with the Drive
                        // folder MIME type get a trailing /, and everything else is treated as a
                        // file.
                        final List<com.google.api.services.drive.model.File> children = DriveHelper.listChildren(ids.get(index), ExploradorActivity.driveService);
                        if (children.size() > 0) {
                            int offset = 0;
                            final Iterator<com.google.api.services.drive.model.File> childIterator = children.iterator();
                            while (childIterator.hasNext()) {
                                final com.google.api.services.drive.model.File googleFile = childIterator.next();
                                if (googleFile.getMimeType().equals("application/vnd.google-apps.folder")) {
                                    paths.add(index + offset + 1, paths.get(index) + googleFile.getTitle() + "/");
                                }else {
                                    paths.add(index + offset + 1, paths.get(index) + googleFile.getTitle());
                                }
                                ids.add(index + offset + 1, googleFile.getId());
                                sizes.add(index + offset + 1, googleFile.getFileSize());
                                ++offset;
                            }
                        }
                    }
                }catch (Exception ex7) { return false; }
                ++index;
            }
        }
        // The three lists are handed over in step; writeZip relies on them sharing indexes.
        return this.writeZip(substring, paths, ids, sizes);
    }

    /**
     * Writes every path in nulo as an entry named relative to basePath, then finishes the target:
     * it completes the FTP store and reads its size, or uploads the temporary archive and deletes
     * it. nulo2 and nulo3 supply ids and sizes for ssc:/, ode:/ and gdv:/ sources. Returns true
     * only when the loop and the finishing step complete; any exception gives false.
     */
    private boolean writeZip(String basePath, ArrayList nulo, ArrayList nulo2, ArrayList nulo3) {
        ZipOutputStream out;
        // Copy buffer; every source is read in 2048-byte chunks through a 2048-byte buffered
        // stream.
        byte data[] = new byte[2048];
        int total;
        int j;
        String smbFile;
        ZipEntry entry;
        int k;
        // Number of read chunks between progress updates; also handed to the upload listeners
        int qualityIndicator = 5;

        // Example: basePath /sdcard/docs becomes /sdcard/docs/, so /sdcard/docs/a/b.txt is stored
        // as a/b.txt with no leading slash.
        if (!basePath.endsWith("/")) {
            basePath = basePath + "/";
        }
        try {
            // Cloud targets are written to the temp folder first and uploaded once the zip is closed
            if (this.zipPath.startsWith("smb:/")) {
                out = new ZipOutputStream(new BufferedOutputStream(new jcifs.smb.SmbFile(this.zipPath, ExploradorActivity.smbAuth).getOutputStream()));
            }else if (this.zipPath.startsWith("ftp")) {
                // The archive is streamed to the server over the main ftpClient, which is why
                // sources are read through the separate readFtpClient. This transfer stays open
                // until completePendingCommand runs in the outer finally.
                out = new ZipOutputStream(new BufferedOutputStream(this.activity.ftpClient.storeFileStream(this.zipPath.replace(ExploradorActivity.ftpScheme + ExploradorActivity.ftpHost + "/", ""))));
            }else if (this.zipPath.startsWith("dbx:/") || this.zipPath.startsWith("ssc:/") || this.zipPath.startsWith("ode:/") || this.zipPath.startsWith("gdv:/")) {
                // The temporary file takes the archive's file name inside tempDir; the outer
                // finally looks it up there by the same name.
                out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(ExploradorActivity.tempDir + "/" + ExploradorActivity.getFileName(this.zipPath))));
            }else {
                out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(this.zipPath)));
            }
            // 6 is the usual balance between speed and ratio.
            out.setLevel(6);
            out.setMethod(ZipOutputStream.DEFLATED);
            try {
                total = nulo.size();
                for (j = 0; j < total; j++) {
                    BufferedInputStream in;
                    smbFile = (String)nulo.get(j);
                    // Bar 1 shows entry j of total as a fraction, with the source path as its
                    // text: j = 2 of 8 entries shows 0.25.
                    publishProgress((float) j / total, smbFile, true);
                    if (smbFile.startsWith("smb:/")) {
                        final jcifs.smb.SmbFile file = new jcifs.smb.SmbFile(smbFile, ExploradorActivity.smbAuth);
                        this.currentSize = file.length();
                        // A directory gets a trailing / written back into nulo, so its entry name
                        // ends in / and the zip stores it as a directory; no stream is opened for
                        // it.
                        if (file.isDirectory()) {
                            if (!smbFile.endsWith("/")) {
                                nulo.set(j, smbFile + "/");
                            }
                            in = null;
                        }else {
                            in = new BufferedInputStream(file.getInputStream(), 2048);
                        }
                    }else if (smbFile.startsWith(ExploradorActivity.readFtpScheme)) {
                        // Every FTP call uses the path without readFtpScheme, readFtpHost and /.
                        // Folders got a trailing / during expansion, so no stream is opened for
                        // them; without MLSD their size is taken as 0, while with MLSD it is still
                        // asked of the server.
                        String ruta = smbFile.replace(ExploradorActivity.readFtpScheme + ExploradorActivity.readFtpHost + "/", "");
                        if (ExploradorActivity.readFtpMlsd) {
                            this.currentSize = this.activity.readFtpClient.mlistFile(ruta).getSize();
                        }else {
                            this.currentSize = ruta.endsWith("/") ? 0 : this.activity.readFtpClient.listFiles(ruta)[0].getSize();
                        }
                        if (ruta.endsWith("/")) {
                            in = null;
                        }else {
                            in = new BufferedInputStream(this.activity.readFtpClient.retrieveFileStream(ruta), 2048);
                        }
                    }else if (smbFile.startsWith("dbx:/")) {
                        String ruta = smbFile.replace("dbx://" + ExploradorActivity.dropboxRoot, "");
                        // One metadata call supplies both the size in bytes and the directory
                        // flag.
                        com.dropbox.client2.DropboxAPI.Entry metadata = ExploradorActivity.dropboxApi.metadata(ruta, 1, null, false, null);
                        this.currentSize = metadata.bytes;
                        if (metadata.isDir) {
                            if (!ruta.endsWith("/")) {
                                nulo.set(j, smbFile + "/");
                            }
                            in = null;
                        }else {
                            in = new BufferedInputStream(ExploradorActivity.dropboxApi.getFileStream(ruta, null), 2048);
                        }
                    }else if (smbFile.startsWith("ssc:/")) {
                        // For this prefix and the next two, the download id and the size come from
                        // nulo2 and nulo3 at the same index, as collected in createZip; a trailing
                        // / marks a folder.
                        String smbUri = (String)nulo2.get(j);
                        if (smbFile.endsWith("/")) {
                            in = null;
                        }else {
                            in = new BufferedInputStream(CollectionClient.downloadStream(smbUri, ExploradorActivity.sscToken), 2048);
                        }
                        this.currentSize = (Long)nulo3.get(j);
                    }else if (smbFile.startsWith("ode:/")) {
                        String smbUri = (String)nulo2.get(j);
                        if (smbFile.endsWith("/")) {
                            in = null;
                        }else {
                            in = new BufferedInputStream(LiveApi.downloadFile(smbUri, ExploradorActivity.odeToken), 2048);
                        }

                        this.currentSize = (Long)nulo3.get(j);
                    }else if (smbFile.startsWith("gdv:/")) {
                        String smbUri = (String)nulo2.get(j);
                        if (smbFile.endsWith("/")) {
                            in = null;
                        }else {
                            in = new BufferedInputStream(DriveHelper.downloadStream(smbUri, ExploradorActivity.driveService), 2048);
                        }

                        this.currentSize = (Long)nulo3.get(j);
                    }else {
                        // Any path that matches no prefix is treated as a local file.
                        File localFile = new File(smbFile);
                        this.currentSize = localFile.length();
                        if (localFile.isDirectory()) {
                            if (!smbFile.endsWith("/")) {
                                nulo.set(j, smbFile + "/");
                            }
                            in = null;
                        }else {
                            in = new BufferedInputStream(new FileInputStream(smbFile), 2048);
                        }
                    }
                    try {
                        // The entry name is the source path (with a / already added for
                        // directories) minus basePath.
                        smbFile = ((String)nulo.get(j)).replace(basePath, "");
                        entry = new ZipEntry(smbFile);
                        entry.setSize((long) currentSize);
                        entry.setMethod(ZipEntry.DEFLATED);
                        out.putNextEntry(entry);
                        if (in != null) {
                            int chunks = 0;
                            // Bar 2's text switches to the entry name, with its bar left as is,
                            // before any bytes are copied.
                            publishProgress(-1.0f, entry.getName(), false);
                            int base = 0;
                            // Files over 1 MiB space out updates in proportion to their size.
                            // Example: a 5 MiB file gives 20 * 5 = 100, so with 2048-byte chunks,
                            // bar 2 moves about every 200 KiB. The value is kept for later entries
                            // and is passed to the upload listeners.
                            if (currentSize > 1048576.0f) {
                                qualityIndicator = (int) (20.0f * (currentSize / 1048576.0f));
                            }
                            // Reading stops at the end of the stream or as soon as cancelled is
                            // seen, which is checked once per chunk.
                            while ((k = in.read(data, 0, 2048)) != -1 && !this.cancelled) {
                                out.write(data, 0, k);
                                base += k;
                                // Updates fire on chunks 0, q, 2q and so on, where q is
                                // qualityIndicator; the fraction is the bytes copied so far over
                                // currentSize.
                                if (chunks++ % qualityIndicator == 0) {
                                    publishProgress((float) base / (float) currentSize, "", false);
                                }
                            }
                        }
                        // After a cancel, the stream and the FTP read connection are shut down and
                        // the none sentinel is restored; the finally blocks below still close the
                        // entry and the archive.
                        if (this.cancelled) {
                            if (in != null) {
                                in.close();
                                this.activity.readFtpClient.completePendingCommand();
                                this.activity.readFtpClient.logout();
                                this.activity.readFtpClient.disconnect();
                                ExploradorActivity.readFtpHost = "none";
                                ExploradorActivity.readFtpScheme = ExploradorActivity.ftpScheme;
                            }
                            // The FTP upload is completed in the finally below, once the archive
                            // is closed.
                            return false;
                        }
                    }finally {
                        // closeEntry runs whether the copy finished, was cancelled or threw, so
                        // the next putNextEntry or the final close starts from a closed entry.
                        out.closeEntry();
                        if (in != null) {
                            in.close();
                            // The FTP read transfer is completed after each FTP source stream is
                            // closed.
                            if (((String)nulo.get(j)).startsWith("ftp")) {
                                this.activity.readFtpClient.completePendingCommand();
                            }
                        }
                    }
                }
                // The FTP read connection is reset once every entry is read.
                if (!ExploradorActivity.readFtpHost.equals("none")) {
                    this.activity.readFtpClient.logout();
                    this.activity.readFtpClient.disconnect();
                    this.activity.readFtpClient = null;
                    ExploradorActivity.readFtpHost = "none";
                    ExploradorActivity.readFtpScheme = ExploradorActivity.ftpScheme;
                }
            }finally {
                // Closing writes the zip's central directory, so the FTP store completion and the
                // uploads below only start after the archive is complete.
                out.close();
                if (this.zipPath.startsWith("ftp")) {
                    // completePendingCommand ends the store begun by storeFileStream; the server
                    // is then asked for the finished file's size, which finishZip shows.
                    this.activity.ftpClient.completePendingCommand();
                    if (ExploradorActivity.ftpMlsd) {
                        this.currentSize = this.activity.ftpClient.mlistFile(this.zipPath.replace(ExploradorActivity.ftpScheme + ExploradorActivity.ftpHost + "/", "")).getSize();
                    }else {
                        this.currentSize = this.activity.ftpClient.listFiles(this.zipPath.replace(ExploradorActivity.ftpScheme + ExploradorActivity.ftpHost + "/", ""))[0].getSize();
                    }
                }
                if (this.zipPath.startsWith("dbx:/")) {
                    File zipFile = new File(ExploradorActivity.tempDir, ExploradorActivity.getFileName(this.zipPath));
                    this.currentSize = zipFile.length();
                    BufferedInputStream zipIn = new BufferedInputStream(new FileInputStream(zipFile));
                    // dbx:/ targets send the temporary file with its length and a progress
                    // listener, then delete it; uploadResult is left unchanged for them.
                    ExploradorActivity.dropboxApi.putFile(this.zipPath.replace("dbx://" + ExploradorActivity.dropboxRoot, ""), zipIn, zipFile.length(), "", new ZipDropboxProgressListener(this));
                    zipIn.close();
                    zipFile.delete();
                }
                if (this.zipPath.startsWith("ssc:/")) {
                    String zip = ExploradorActivity.getFileName(this.zipPath);
                    File zipFile  = new File(ExploradorActivity.tempDir, zip);
                    this.currentSize = zipFile.length();
                    BufferedInputStream zipIn = new BufferedInputStream(new FileInputStream(zipFile));
                    // The upload response body becomes uploadResult, which finishZip stores on the
                    // new list item; qualityIndicator from the copy loop is handed to the progress
                    // listener.
                    this.uploadResult = CollectionClient.uploadToCollection(zipIn, (long) this.currentSize, ExploradorActivity.sscFolderId, zip, "application/zip", ExploradorActivity.sscToken, new ZipSugarSyncProgressListener(this, qualityIndicator)).getBody();
                    zipIn.close();
                    zipFile.delete();
                }
                if (this.zipPath.startsWith("ode:/")) {
                    String zip = ExploradorActivity.getFileName(this.zipPath);
                    File zipFile = new File(ExploradorActivity.tempDir, zip);
                    this.currentSize = zipFile.length();
                    BufferedInputStream zipIn = new BufferedInputStream(new FileInputStream(zipFile));
                    // Here uploadResult is the id field of the JSON response.
                    this.uploadResult = LiveApi.uploadToFolder(zipIn, (long) this.currentSize, ExploradorActivity.odeFolderId, zip, ExploradorActivity.odeToken, new ZipOneDriveProgressListener(this, qualityIndicator)).getJson().optString("id");
                    zipIn.close();
                    zipFile.delete();
                }
                if (this.zipPath.startsWith("gdv:/")) {
                    String zip = ExploradorActivity.getFileName(this.zipPath);
                    File zipFile = new File(ExploradorActivity.tempDir, zip);
                    this.currentSize = zipFile.length();
                    BufferedInputStream zipIn = new BufferedInputStream(new FileInputStream(zipFile));
                    com.google.api.services.drive.model.File result = DriveHelper.uploadFile(zipIn, (long) this.currentSize, ExploradorActivity.gdvFolderId, zip, "application/zip", ExploradorActivity.driveService, new ZipDriveProgressListener(this));
                    // For Drive, the uploadResult comes from the uploaded file's id,
                    // not from a response body.
                    this.uploadResult = result.getId();
                    zipIn.close();
                    zipFile.delete();
                }
            }
            // nulo is emptied after a complete run; the caller's own item list was already cleared
            // in createZip.
            nulo.clear();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
}
