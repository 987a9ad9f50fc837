package com.peltevo.multiexplorador;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.session.AccessTokenPair;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.peltevo.multiexplorador.api.CollectionClient;
import com.peltevo.multiexplorador.api.DriveHelper;
import com.peltevo.multiexplorador.api.LiveApi;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPSClient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import jcifs.smb.SmbFile;

class FileDownloadTask extends AsyncTask<Object, Float, String> {

    /**
     * Used for resources, error display, starting the intent and finishing the activity.
     */
    final ExploradorActivity activity;
    /**
     * Created in onPreExecute; whether it still shows decides both whether the copy loops continue
     * and whether onFinished starts the intent.
     */
    ProgressDialog progressDialog;
    /**
     * Taken from params[1]; started only if the download ends with the dialog still showing.
     */
    Intent intent;

    /**
     * Size in bytes, read from remote metadata for SMB, FTP and Dropbox or taken from params[4]
     * for the other sources; it is the denominator of every progress fraction.
     */
    float totalBytes;
    /**
     * Stays -1 when only two params are passed; 15 reconnects FTP first, and 13, 15, 17 and 19
     * finish the activity afterwards.
     */
    int action = -1;

    FileDownloadTask(ExploradorActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground, so the dialog exists before any loop checks
        // isShowing.
        this.progressDialog = new ProgressDialog(activity);
        // Lets the back key dismiss the dialog, which is how the user stops a download and skips
        // the intent.
        this.progressDialog.setCancelable(true);
        this.progressDialog.setMessage(activity.getResources().getString(R.string.tCopiando));
        this.progressDialog.setTitle(activity.getResources().getString(R.string.tProgreso));
        this.progressDialog.setMax(100);
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        this.progressDialog.show();
    }

    @Override
    protected String doInBackground(Object... params) {
        // Always null, since download returns null on every path; onFinished ignores it.
        return download(params);
    }

    @Override
    protected void onProgressUpdate(Float... progress) {
        updateProgress(progress);
    }

    @Override
    protected void onPostExecute(String result) {
        onFinished(result);
    }

    /**
     * Params are the source path (String), the intent, an optional action (Integer), and for ssc,
     * ode and gdv also the remote file id (String) and the total size (Float).
     */
    protected String download(Object... params) {
        try {
            String sourcePath = (String) params[0];
            this.intent=(Intent)params[1];
            // Whenever params[3] and params[4] are read, params[2] exists too, so those callers
            // must also pass an Integer action.
            if (params.length>2)
                this.action =(Integer)params[2];

            // The path prefix picks the helper; a path matching none of them downloads nothing.
            if(sourcePath.startsWith("smb://")) {
                downloadFromSmb(sourcePath);
            }else if(sourcePath.startsWith(ExploradorActivity.ftpScheme)){
                downloadFromFtp(sourcePath);
            }else if(sourcePath.startsWith("dbx://")){
                downloadFromDropbox(sourcePath);
            }else if(sourcePath.startsWith("ssc://")){
                String sscFichero = (String)params[3];
                // These helpers read no remote size, so the caller supplies it.
                totalBytes = (Float)params[4];
                downloadFromSsc(sourcePath, sscFichero);
            }else if(sourcePath.startsWith("ode://")){
                String odeFichero=(String) params[3];
                totalBytes = (Float)params[4];
                downloadFromOde(sourcePath,odeFichero);
            }else if(sourcePath.startsWith("gdv://")){
                String gdvFichero=(String) params[3];
                totalBytes = (Float)params[4];
                downloadFromDrive(sourcePath,gdvFichero);
            }
        } catch (Exception e) {
            // The dialog is closed first, so onFinished starts no intent on a missing file.
            this.progressDialog.dismiss();
            // Reached by bad casts or missing params, and by runtime exceptions from the SMB and
            // FTP helpers, which catch only IOException; the message appends the source path.
            activity.showError(activity.getResources().getString(R.string.eAbrir) + params[0]);
        }

        return null;
    }

    /**
     * Runs on the UI thread after doInBackground; the result is unused.
     */
    protected void onFinished(String result) {
        // If startActivity throws, the catch still finishes the activity for the same four
        // actions.
        try {
            // The dialog still shows only if neither the user nor the error path in download has
            // closed it.
            if (this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
                activity.startActivity(this.intent);
            }

            // these actions also close the activity
            if (this.action == 13 || this.action == 15 || this.action == 17 || this.action ==19)
                activity.finish();

        } catch (Exception e) {
            //ignore
            if (this.action == 13 || this.action == 15 || this.action == 17 || this.action ==19)
                activity.finish();
        }
    }

    /**
     * Example: a fraction of 0.256 becomes Math.round(25.6) = 26 on the 0 to 100 bar; only the
     * first value is used.
     */
    protected void updateProgress(Float... progress) {
        int p = Math.round(100.0f * progress[0]);
        this.progressDialog.setProgress(p);
    }

    private void downloadFromSmb(String sourcePath) {
        try {
            SmbFile fileOperation = new SmbFile(sourcePath, ExploradorActivity.smbAuth);
            // Read before the copy so that the reporting interval and the fractions have their
            // denominator.
            totalBytes = fileOperation.length();
            BufferedInputStream bis = new BufferedInputStream(fileOperation.getInputStream(), 2048);
            if (fileOperation.isFile()) {
                // Saved under the SMB file's own name; downloadedFilePath is set before copying,
                // so it names the file even when the loop stops early.
                File outputFile = new File(ExploradorActivity.downloadFolder, fileOperation.getName());
                ExploradorActivity.downloadedFilePath = outputFile.getAbsolutePath();
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outputFile), 2048);
                byte[] buffer = new byte[2048]; // 2Kb
                // Chunks between progress reports: 20 per MiB above 1 MiB, else 5; for example, a
                // 10 MiB file gives 200 chunks, about 400 KiB per report.
                int bLen = (totalBytes > 1024.0f * 1024.0f) ? (int) (20.0f * totalBytes / (1024.0f * 1024.0f)) : 5;
                int bRead = bis.read(buffer), bTotalRead = 0, c = 0;
                // Stops at the end of the stream or once the dialog is dismissed, leaving a
                // partial file that is still closed below.
                while (bRead > 0 && progressDialog.isShowing()) {
                    bos.write(buffer, 0, bRead);
                    bRead = bis.read(buffer, 0, buffer.length);
                    bTotalRead += bRead;
                    // c starts at 0, so the first chunk always reports, and then every bLen-th
                    // chunk does.
                    if ((c++) % bLen == 0)
                        publishProgress(bTotalRead / totalBytes);
                }
                bis.close();
                bos.flush();
                bos.close();
            } else {
                bis.close();
            }
        } catch (IOException e) {
        }
    }

    private void downloadFromFtp(String sourcePath) {

        try {
            // action 15 opens a new connection to the server first
            if (action == 15) {
                activity.ftpClient = new FTPClient();
                ExploradorActivity.ServerName = sourcePath.replace(ExploradorActivity.ftpScheme, "");
                ExploradorActivity.ServerName = ExploradorActivity.ServerName.substring(0, ExploradorActivity.ServerName.indexOf("/"));
                if (ExploradorActivity.ftpScheme.equals("ftp://")) {
                    ExploradorActivity.connectFtp(activity.ftpClient, ExploradorActivity.ftpHost, ExploradorActivity.ftpPort, ExploradorActivity.ftpUser,
                            ExploradorActivity.ftpPassword);
                } else {
                    FTPSClient ftpsClient = new FTPSClient(ExploradorActivity.ftpsProtocol);
                    ExploradorActivity.connectFtps(ftpsClient, ExploradorActivity.ftpHost, ExploradorActivity.ftpPort, ExploradorActivity.ftpUser,
                            ExploradorActivity.ftpPassword);
                    activity.ftpClient = ftpsClient;
                }
            }
            // Continuing the example, remotePath is dir/a.txt; without action 15, ServerName and
            // ftpClient must already match this server.
            String remotePath = sourcePath.replace(ExploradorActivity.ftpScheme + ExploradorActivity.ServerName + "/", "");

            FTPFile zf;
            // MLST returns one entry for the path; otherwise the first entry of LIST is taken.
            if (ExploradorActivity.useMlst) {
                zf = activity.ftpClient.mlistFile(remotePath);
            } else {
                zf = activity.ftpClient.listFiles(remotePath)[0];
            }
            totalBytes = zf.getSize();
            if (zf != null) {
                // retrieveFileStream opens the data connection; in both branches
                // completePendingCommand follows closing the stream, to finish the transfer reply
                // before the client is reused.
                BufferedInputStream bis = new BufferedInputStream(activity.ftpClient.retrieveFileStream(remotePath), 2048);
                if (zf.isFile()) {
                    File outputFile = new File(ExploradorActivity.downloadFolder, ExploradorActivity.getFileName(sourcePath));
                    ExploradorActivity.downloadedFilePath = outputFile.getAbsolutePath();
                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outputFile), 2048);
                    byte[] buffer = new byte[2048]; // 2Kb
                    int bLen = (totalBytes > 1024.0f * 1024.0f) ? (int) (20.0f * totalBytes / (1024.0f * 1024.0f)) : 5;
                    int bRead = bis.read(buffer), bTotalRead = 0, c = 0;
                    while (bRead > 0 && progressDialog.isShowing()) {
                        bos.write(buffer, 0, bRead);
                        bRead = bis.read(buffer, 0, buffer.length);
                        bTotalRead += bRead;
                        if ((c++) % bLen == 0)
                            publishProgress(bTotalRead / totalBytes);
                    }
                    bis.close();
                    activity.ftpClient.completePendingCommand();
                    bos.flush();
                    bos.close();
                } else {
                    bis.close();
                    activity.ftpClient.completePendingCommand();
                }
            }
        } catch (IOException ioe) {
        }
    }

    private void downloadFromDropbox(String sourcePath) {
        try {
            // The stored key and secret are set on the shared session before every call.
            AccessTokenPair session = new AccessTokenPair(ExploradorActivity.dropboxKey, ExploradorActivity.dropboxSecret);
            ExploradorActivity.dropboxApi.getSession().setAccessTokenPair(session);

            DropboxAPI.Entry dentry = ExploradorActivity.dropboxApi.metadata(
                    sourcePath.replace("dbx://" + ExploradorActivity.dropboxAccount, ""), 0, null, false, null);
            totalBytes = dentry.bytes;
            BufferedInputStream bis = new BufferedInputStream(ExploradorActivity.dropboxApi.getFileStream(
                    sourcePath.replace("dbx://" + ExploradorActivity.dropboxAccount, ""), null), 2048);
            // A folder's stream is closed without writing anything.
            if (!dentry.isDir) {
                File outputFile = new File(ExploradorActivity.downloadFolder, dentry.fileName());
                ExploradorActivity.downloadedFilePath = outputFile.getAbsolutePath();
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outputFile), 2048);
                byte[] buffer = new byte[2048]; // 2Kb
                int bLen = (totalBytes > 1024.0f * 1024.0f) ? (int) (20.0f * totalBytes / (1024.0f * 1024.0f)) : 5;
                int bRead = bis.read(buffer), bTotalRead = 0, c = 0;
                while (bRead > 0 && progressDialog.isShowing()) {
                    bos.write(buffer, 0, bRead);
                    bRead = bis.read(buffer, 0, buffer.length);
                    bTotalRead += bRead;
                    if ((c++) % bLen == 0)
                        publishProgress(bTotalRead / totalBytes);
                }
                bis.close();
                bos.flush();
                bos.close();
            } else {
                bis.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Fetches a token for the ssc account before every download. sscFichero identifies the remote
     * file; the local name comes from the path.
     */
    private void downloadFromSsc(String sourcePath, String sscFichero) {
        try {
            ExploradorActivity.sscToken = ExploradorActivity.getSscToken(ExploradorActivity.sscAccount);
            // The stream is fetched by id; there is no directory check, so every stream is written
            // out.
            BufferedInputStream bis = new BufferedInputStream(CollectionClient.downloadStream(sscFichero, ExploradorActivity.sscToken), 2048);
            File outputFile = new File(ExploradorActivity.downloadFolder, ExploradorActivity.getFileName(sourcePath));
            ExploradorActivity.downloadedFilePath = outputFile.getAbsolutePath();
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outputFile), 2048);
            byte[] buffer = new byte[2048]; // 2Kb
            int bLen = (totalBytes > 1024.0f * 1024.0f) ? (int) (20.0f * totalBytes / (1024.0f * 1024.0f)) : 5;
            int bRead = bis.read(buffer), bTotalRead = 0, c = 0;
            while (bRead > 0 && progressDialog.isShowing()) {
                bos.write(buffer, 0, bRead);
                bRead = bis.read(buffer, 0, buffer.length);
                bTotalRead += bRead;
                if ((c++) % bLen == 0)
                    publishProgress(bTotalRead / totalBytes);
            }
            bis.close();
            bos.flush();
            bos.close();
        } catch (Exception e) {
            //ignore...
        }
    }

    private void downloadFromOde(String sourcePath, String odeFichero) {
        try {
            // OneDrive is initialized only when the stored token is empty; oneDriveToken must not
            // be null.
            if (ExploradorActivity.oneDriveToken.equals("")) activity.initOneDrive(ExploradorActivity.oneDriveAccount);
            BufferedInputStream bis = new BufferedInputStream(LiveApi.downloadFile(odeFichero, ExploradorActivity.oneDriveToken), 2048);
            File outputFile = new File(ExploradorActivity.downloadFolder, ExploradorActivity.getFileName(sourcePath));
            ExploradorActivity.downloadedFilePath = outputFile.getAbsolutePath();
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outputFile), 2048);
            byte[] buffer = new byte[2048]; // 2Kb
            int bLen = (totalBytes > 1024.0f * 1024.0f) ? (int) (20.0f * totalBytes / (1024.0f * 1024.0f)) : 5;
            int bRead = bis.read(buffer), bTotalRead = 0, c = 0;
            while (bRead > 0 && progressDialog.isShowing()) {
                bos.write(buffer, 0, bRead);
                bRead = bis.read(buffer, 0, buffer.length);
                bTotalRead += bRead;
                if ((c++) % bLen == 0)
                    publishProgress(bTotalRead / totalBytes);
            }
            bis.close();
            bos.flush();
            bos.close();
        } catch (Exception e) {
            //ignore...
        }
    }

    private void downloadFromDrive(String sourcePath, String gdvFichero) {
        try {
            // The Drive service is built once and then reused from the static field.
            if (ExploradorActivity.driveService == null) activity.initDrive(ExploradorActivity.driveAccount);
            BufferedInputStream bis = new BufferedInputStream(DriveHelper.downloadStream(gdvFichero, ExploradorActivity.driveService), 2048);
            File outputFile = new File(ExploradorActivity.downloadFolder, ExploradorActivity.getFileName(sourcePath));
            ExploradorActivity.downloadedFilePath = outputFile.getAbsolutePath();
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outputFile), 2048);
            byte[] buffer = new byte[2048]; // 2Kb
            int bLen = (totalBytes > 1024.0f * 1024.0f) ? (int) (20.0f * totalBytes / (1024.0f * 1024.0f)) : 5;
            int bRead = bis.read(buffer), bTotalRead = 0, c = 0;
            while (bRead > 0 && progressDialog.isShowing()) {
                bos.write(buffer, 0, bRead);
                bRead = bis.read(buffer, 0, buffer.length);
                bTotalRead += bRead;
                if ((c++) % bLen == 0)
                    publishProgress(bTotalRead / totalBytes);
            }
            bis.close();
            bos.flush();
            bos.close();
        } catch (UserRecoverableAuthIOException g) {
            // Starts the intent carried by the exception so the user can grant access, with
            // request code 23; nothing is downloaded in this run, and this catch must come before
            // the general one because it is a subclass.
            activity.startActivityForResult(g.getIntent(), 23);
        } catch (Exception e) {
            //ignore...
        }
    }

}
