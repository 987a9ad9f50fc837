/*
 * Lists the entry names of a zip, tar, gzip or bzip2 tar, rar, or single gz or bz2 file in a
 * dialog. The file is read from local storage or from one of several remote sources, picked by the
 * path prefix. onPreExecute shows a non-cancelable dialog whose OK button, through
 * ArchiveDialogListener, dismisses it and cancels the task. doInBackground runs processArchive,
 * which picks a list method by extension; each list method opens a stream or file and appends
 * every name to the shared log buffer, checking isCancelled between entries. One publishProgress
 * then shows the whole log in the dialog, and onPostExecute passes the result string to
 * showResult, which may start a folder size task and dismisses the dialog only on failure.
 */
package com.peltevo.multiexplorador;

import android.app.AlertDialog;
import android.os.AsyncTask;

import com.peltevo.multiexplorador.api.CollectionClient;
import com.peltevo.multiexplorador.api.DriveHelper;
import com.peltevo.multiexplorador.api.LiveApi;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Muestra el contenido de un archivo comprimido.
 *
 */
class ArchiveLoadTask extends AsyncTask {

   /**
    * Accumulates one entry name per line on the background thread; it is shown only through
    * onProgressUpdate, after the listing has finished.
    */
   final StringBuilder log = new StringBuilder();
   /**
    * Created and shown in onPreExecute; showResult and onProgressUpdate use it later, so they rely
    * on onPreExecute having built it.
    */
   AlertDialog dialog = null;
   /**
    * Set from the first task argument in processArchive; its prefix picks the source and its
    * extension picks the format in every list method.
    */
   String archivePath = "";
   String sourceId = "";

   /**
    * Owning activity, used for the dialog's context and resources and for its remoteClient
    * connection.
    */
   final ExploradorActivity activity;

   ArchiveLoadTask(ExploradorActivity activity) {
      this.activity = activity;
   }

   /**
    * Returns "Ok" when the chosen list method succeeds, and also when the extension matches no
    * known format, in which case nothing is listed. It returns "Error" as soon as a list method
    * returns false or anything throws; publishProgress is then skipped and the log is never shown.
    */
   protected String processArchive(Object... args) {
      String res = "Error";
      try {
         // args[0] must be a String path; a missing or non-String argument throws and yields
         // "Error".
         archivePath = (String) args[0];
         if (archivePath.startsWith("ssc://") || archivePath.startsWith("ode://") ||
                 archivePath.startsWith("gdv://")) {
            sourceId = (String) args[1];
         }

         // Text after the last dot, lowercased: "/sd/pack.tar.gz" gives "gz". With no dot at all,
         // lastIndexOf returns -1 and the whole path is taken, which matches no branch below.
         String ext = archivePath.substring(archivePath.lastIndexOf(".") + 1).toLowerCase(ExploradorActivity.locale);

         // Dropbox paths need the static session to hold the dropboxKey and dropboxSecret pair
         // before any list method opens a stream through dropboxApi.
         if (archivePath.startsWith("dbx://")) {
            String memberId;
            String token;
            com.dropbox.client2.session.AccessTokenPair appKeys;
            memberId = ExploradorActivity.dropboxKey;
            token = ExploradorActivity.dropboxSecret;
            appKeys = new com.dropbox.client2.session.AccessTokenPair(memberId, token);
            ExploradorActivity.dropboxApi.getSession().setAccessTokenPair(appKeys);
         }

         // Only the last extension is checked here; tgz and tbz2 are mapped straight to their tar
         // variants.
         if (ext.equalsIgnoreCase("zip")) {
            if (!listZipEntries()) {
               return res;
            }
         } else if (ext.equalsIgnoreCase("tgz")) {
            if (!listTarEntries("tar.gz")) {
               return res;
            }
         } else if (ext.equalsIgnoreCase("tbz2")) {
            if (!listTarEntries("tar.bz2")) {
               return res;
            }
         } else if (ext.equalsIgnoreCase("gz")) {
            // Drops the 3-character ".gz" and reads the extension before it: "/sd/a.tar.gz"
            // becomes "/sd/a.tar", then "tar", so it is listed as a gzip tar; "/sd/notes.txt.gz"
            // yields "txt" and is reported as one entry.
            String s2 = archivePath.substring(0, archivePath.length() - 3);
            s2 = s2.substring(s2.lastIndexOf(".") + 1);
            s2 = s2.toLowerCase(ExploradorActivity.locale);
            if (s2.equalsIgnoreCase("tar")) {
               if (!listTarEntries("tar.gz")) {
                  return res;
               }
            } else if (!listSingleEntry()) {
               return res;
            }
         } else if (ext.equalsIgnoreCase("tar")) {
            if (!listTarEntries("tar")) {
               return res;
            }
         } else if (ext.equalsIgnoreCase("bz2")) {
            // Same as the gz case but drops the 4-character ".bz2": "/sd/a.tar.bz2" becomes
            // "/sd/a.tar", giving "tar".
            String s2 = archivePath.substring(0, archivePath.length() - 4);
            s2 = s2.substring(s2.lastIndexOf(".") + 1);
            s2 = s2.toLowerCase(ExploradorActivity.locale);
            if (s2.equalsIgnoreCase("tar")) {
               if (!listTarEntries("tar.bz2")) {
                  return res;
               }
            } else if (!listSingleEntry()) {
               return res;
            }
         } else if (ext.equalsIgnoreCase("rar")) {
            if (!listRarEntries()) {
               return res;
            }
         }

         // One progress update after listing, handing the whole log to onProgressUpdate on the UI
         // thread.
         publishProgress(log);

         // Reached even when no branch matched the extension, with an empty log.
         res = "Ok";
      } catch (Exception e) {
      }

      return res;
   }

   /**
    * Called from the dialog's OK button; cancel(true) may interrupt the worker thread, and the
    * list loops stop at their next isCancelled check. If this comes while the task is still
    * running, AsyncTask calls onCancelled instead of onPostExecute, so showResult does not run.
    */
   public void cancelTask() {
      this.cancel(true);
   }

   /**
    * Appends the name and a newline to log; any exception is ignored, so the calling loop goes on.
    */
   public void appendLog(String path) {
      try {
         log.append(path).append("\n");
      } catch (Exception e) {
      }
   }

   /**
    * Used for a gz or bz2 file that is not a tar: it logs the name from nameFromPath without its
    * last extension, so a name "notes.txt.gz" is logged as "notes.txt". A name with no dot makes
    * substring throw, and false is returned.
    */
   public boolean listSingleEntry() {
      boolean res = false;
      try {
         String file = ExploradorActivity.nameFromPath(archivePath);
         appendLog(file.substring(0, file.lastIndexOf(".")));
         res = true;
         return res;
      } catch (Exception e) {
         return res;
      }
   }

   /**
    * ext is "tar", "tar.bz2", or anything else, which is treated as gzip. For each source the raw
    * stream gets a 2048-byte buffer, then the matching decompressor, then TarArchiveInputStream,
    * so entries are read in one forward pass and nothing is written to disk.
    */
   public boolean listTarEntries(String ext) {
      boolean res = false;
      org.apache.commons.compress.archivers.tar.TarArchiveInputStream tar = null;
      try {
         if (archivePath.startsWith("smb://")) {
            if (ext.equals("tar")) {
               tar = new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(new BufferedInputStream(new jcifs.smb.SmbFile(archivePath, ExploradorActivity.smbAuth).getInputStream(), 2048));
            } else if (ext.equals("tar.bz2")) {
               org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream bzip = new org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream(new BufferedInputStream(new jcifs.smb.SmbFile(archivePath, ExploradorActivity.smbAuth).getInputStream(), 2048));
               tar = new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(bzip);
            } else {
               org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream gzin = new org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream(new BufferedInputStream(new jcifs.smb.SmbFile(archivePath, ExploradorActivity.smbAuth).getInputStream(), 2048));
               tar = new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(gzin);
            }
         } else if (archivePath.startsWith(ExploradorActivity.remotePrefix)) {
            if (ext.equals("tar")) {
               // remotePrefix, remoteHost and the following slash are cut from the path before it
               // goes to remoteClient, so remotePrefix + remoteHost + "/docs/a.tar" requests
               // "docs/a.tar".
               tar = new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(new BufferedInputStream(activity.remoteClient.retrieveFileStream(archivePath.replace(ExploradorActivity.remotePrefix + ExploradorActivity.remoteHost + "/", "")), 2048));
            } else if (ext.equals("tar.bz2")) {
               org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream bzip = new org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream(new BufferedInputStream(activity.remoteClient.retrieveFileStream(archivePath.replace(ExploradorActivity.remotePrefix + ExploradorActivity.remoteHost + "/", "")), 2048));
               tar = new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(bzip);
            } else {
               org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream gzin = new org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream(new BufferedInputStream(activity.remoteClient.retrieveFileStream(archivePath.replace(ExploradorActivity.remotePrefix + ExploradorActivity.remoteHost + "/", "")), 2048));
               tar = new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(gzin);
            }
         } else if (archivePath.startsWith("dbx://")) {
            if (ext.equals("tar")) {
               tar = new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(new BufferedInputStream(ExploradorActivity.dropboxApi.getFileStream(archivePath.replace("dbx://" + ExploradorActivity.dropboxUser, ""), null), 2048));
            } else if (ext.equals("tar.bz2")) {
               org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream bzip = new org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream(new BufferedInputStream(ExploradorActivity.dropboxApi.getFileStream(archivePath.replace("dbx://" + ExploradorActivity.dropboxUser, ""), null), 2048));
               tar = new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(bzip);
            } else {
               org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream gzin = new org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream(new BufferedInputStream(ExploradorActivity.dropboxApi.getFileStream(archivePath.replace("dbx://" + ExploradorActivity.dropboxUser, ""), null), 2048));
               tar = new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(gzin);
            }
         } else if (archivePath.startsWith("ssc://")) {
            if (ext.equals("tar")) {
               tar = new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(new BufferedInputStream(CollectionClient.downloadStream(sourceId, ExploradorActivity.collectionToken), 2048));
            } else if (ext.equals("tar.bz2")) {
               org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream bzip = new org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream(new BufferedInputStream(CollectionClient.downloadStream(sourceId, ExploradorActivity.collectionToken), 2048));
               tar = new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(bzip);
            } else {
               org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream gzin = new org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream(new BufferedInputStream(CollectionClient.downloadStream(sourceId, ExploradorActivity.collectionToken), 2048));
               tar = new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(gzin);
            }
         } else if (archivePath.startsWith("ode://")) {
            if (ext.equals("tar")) {
               tar = new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(new BufferedInputStream(LiveApi.downloadFile(sourceId, ExploradorActivity.liveToken), 2048));
            } else if (ext.equals("tar.bz2")) {
               org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream bzip = new org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream(new BufferedInputStream(LiveApi.downloadFile(sourceId, ExploradorActivity.liveToken), 2048));
               tar = new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(bzip);
            } else {
               org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream gzin = new org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream(new BufferedInputStream(LiveApi.downloadFile(sourceId, ExploradorActivity.liveToken), 2048));
               tar = new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(gzin);
            }
         } else if (archivePath.startsWith("gdv://")) {
            if (ext.equals("tar")) {
               tar = new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(new BufferedInputStream(DriveHelper.downloadStream(sourceId, ExploradorActivity.driveService), 2048));
            } else if (ext.equals("tar.bz2")) {
               org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream bzip = new org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream(new BufferedInputStream(DriveHelper.downloadStream(sourceId, ExploradorActivity.driveService), 2048));
               tar = new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(bzip);
            } else {
               org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream gzin = new org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream(new BufferedInputStream(DriveHelper.downloadStream(sourceId, ExploradorActivity.driveService), 2048));
               tar = new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(gzin);
            }
         } else {
            // Any other prefix is taken as a local file path.
            if (ext.equals("tar")) {
               tar = new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(new BufferedInputStream(new FileInputStream(archivePath), 2048));
            } else if (ext.equals("tar.bz2")) {
               org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream bzin = new org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream(new BufferedInputStream(new FileInputStream(archivePath), 2048));
               tar = new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(bzin);
            } else {
               org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream gzin = new org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream(new BufferedInputStream(new FileInputStream(archivePath), 2048));
               tar = new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(gzin);
            }
         }
         org.apache.commons.compress.archivers.tar.TarArchiveEntry entry;
         while ((entry = tar.getNextTarEntry()) != null) {
            // Cancellation stops the loop, but the stream is still closed and true returned with
            // the names gathered so far.
            if (isCancelled()) {
               break;
            }
            appendLog(entry.getName());
         }
         tar.close();
         // For remoteClient streams, completePendingCommand follows closing the stream to finish
         // the transfer; it runs only on this success path.
         if (archivePath.startsWith(ExploradorActivity.remotePrefix)) {
            activity.remoteClient.completePendingCommand();
         }
         res = true;
         return res;
      } catch (Exception e) {
         // On any failure the tar stream is closed if it was built, and false is returned.
         try {
            if (tar != null) {
               tar.close();
            }
         } catch (IOException ex) {
         }
         return res;
      }
   }

   /**
    * Runs on the UI thread with the processArchive result. When folderSizeCount is above zero it
    * starts a fresh FolderSizeTask, kept in the static folderSizeTask field, for the current
    * location. The dialog is dismissed only for "Error", so on success it stays open showing the
    * listing until OK is pressed.
    */
   protected void showResult(String result) {
      try {
         if (ExploradorActivity.folderSizeCount > 0) {
            ExploradorActivity.folderSizeTask = new FolderSizeTask();
            String azPath = ExploradorActivity.currentPath;
            // When locationType is 4, locationId 10 through 15 swaps currentPath for one of the
            // six path fields; other ids keep currentPath.
            if (ExploradorActivity.locationType == 4) {
               switch (ExploradorActivity.locationId) {
                  case 10:
                     azPath = ExploradorActivity.smbPath;
                     break;
                  case 11:
                     azPath = ExploradorActivity.ftpPath;
                     break;
                  case 12:
                     azPath = ExploradorActivity.dropboxPath;
                     break;
                  case 13:
                     azPath = ExploradorActivity.sugarSyncPath;
                     break;
                  case 14:
                     azPath = ExploradorActivity.oneDrivePath;
                     break;
                  case 15:
                     azPath = ExploradorActivity.googleDrivePath;
                     break;
               }
            }
            // FolderSizeTask receives -1 and the chosen path as its two parameters.
            Object fprms[] = {-1, azPath};
            ExploradorActivity.folderSizeTask.execute(fprms);
         }

         if (result.equals("Error")) {
            dialog.dismiss();
         }
      } catch (Exception e) {
      }
   }

   /**
    * Archive is built here from a File, so every non-local source is first copied whole into
    * tempDir under the archive's name, then its headers are read; a local path is opened in place.
    * Any Throwable, not only Exception, ends in closing the archive if it was opened and returning
    * false.
    */
   public boolean listRarEntries() {
      com.github.junrar.Archive rarArchive = null;
      boolean res = false;
      try {
         BufferedInputStream in = null;
         List<com.github.junrar.rarfile.FileHeader> headers = null;
         if (archivePath.startsWith("smb://")) {
            jcifs.smb.SmbFile rarFileSMB = new jcifs.smb.SmbFile(archivePath, ExploradorActivity.smbAuth);
            // An earlier temp file with the same name is overwritten by the FileOutputStream
            // below.
            File tmpFile = new File(ExploradorActivity.tempDir, ExploradorActivity.nameFromPath(archivePath));
            in = new BufferedInputStream(rarFileSMB.getInputStream());
            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(tmpFile));
            byte[] buf = new byte[2048];
            int len;
            try {
               // Copies in 2048-byte reads until read returns -1; the finally block flushes and
               // closes both streams even when a read fails.
               while ((len = in.read(buf, 0, 2048)) != -1) {
                  out.write(buf, 0, len);
               }
            } finally {
               out.flush();
               out.close();
               in.close();
            }
            rarArchive = new com.github.junrar.Archive(tmpFile);
            headers = rarArchive.getFileHeaders();
         } else if (archivePath.startsWith(ExploradorActivity.remotePrefix)) {
            String filePath = archivePath.replace(ExploradorActivity.remotePrefix + ExploradorActivity.remoteHost + "/", "");
            File tmpFile = new File(ExploradorActivity.tempDir, ExploradorActivity.nameFromPath(archivePath));
            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(tmpFile));
            try {
               // remoteClient writes straight into out through retrieveFile, and no
               // completePendingCommand call follows, unlike the stream-based tar and zip
               // listings.
               activity.remoteClient.retrieveFile(filePath, out);
            } finally {
               out.flush();
               out.close();
            }
            rarArchive = new com.github.junrar.Archive(tmpFile);
            headers = rarArchive.getFileHeaders();
         } else if (archivePath.startsWith("dbx://")) {
            File tmpFile = new File(ExploradorActivity.tempDir, ExploradorActivity.nameFromPath(archivePath));

            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(tmpFile));
            try {
               // Errors from flushing or closing out are ignored here, while in the other copy
               // branches they propagate to the catch.
               ExploradorActivity.dropboxApi.getFile(archivePath.replace("dbx://" + ExploradorActivity.dropboxUser, ""), null, out, null);
            } finally {
               try {
                  out.flush();
                  out.close();
               } catch (IOException ex) {
               }
            }
            rarArchive = new com.github.junrar.Archive(tmpFile);
            headers = rarArchive.getFileHeaders();
         } else if (archivePath.startsWith("ssc://")) {
            File tmpFile = new File(ExploradorActivity.tempDir, ExploradorActivity.nameFromPath(archivePath));

            in = new BufferedInputStream(CollectionClient.downloadStream(sourceId, ExploradorActivity.collectionToken));
            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(tmpFile));
            byte[] buf = new byte[2048];
            int len;
            try {
               while ((len = in.read(buf, 0, 2048)) != -1) {
                  out.write(buf, 0, len);
               }
            } finally {
               out.flush();
               out.close();
               in.close();
            }
            rarArchive = new com.github.junrar.Archive(tmpFile);
            headers = rarArchive.getFileHeaders();
         } else if (archivePath.startsWith("ode://")) {
            File tmpFile = new File(ExploradorActivity.tempDir, ExploradorActivity.nameFromPath(archivePath));
            in = new BufferedInputStream(LiveApi.downloadFile(sourceId, ExploradorActivity.liveToken));
            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(tmpFile));
            byte[] buf = new byte[2048];
            int len;
            try {
               while ((len = in.read(buf, 0, 2048)) != -1) {
                  out.write(buf, 0, len);
               }
            } finally {
               out.flush();
               out.close();
               in.close();
            }
            rarArchive = new com.github.junrar.Archive(tmpFile);
            headers = rarArchive.getFileHeaders();
         } else if (archivePath.startsWith("gdv://")) {
            File tmpFile = new File(ExploradorActivity.tempDir, ExploradorActivity.nameFromPath(archivePath));
            in = new BufferedInputStream(DriveHelper.downloadStream(sourceId, ExploradorActivity.driveService));
            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(tmpFile));
            byte[] buf = new byte[2048];
            int len;
            try {
               while ((len = in.read(buf, 0, 2048)) != -1) {
                  out.write(buf, 0, len);
               }
            } finally {
               out.flush();
               out.close();
               in.close();
            }
            rarArchive = new com.github.junrar.Archive(tmpFile);
            headers = rarArchive.getFileHeaders();
         } else {
            // Local archives are opened in place, with no temp copy.
            File src = new File(archivePath);
            rarArchive = new com.github.junrar.Archive(src);
            headers = rarArchive.getFileHeaders();
         }

         // Headers that are file headers with Unicode names use getFileNameW, all others
         // getFileNameString; backslashes become '/', so "dir\sub\a.txt" is logged as
         // "dir/sub/a.txt".
         for (com.github.junrar.rarfile.FileHeader fh : headers) {
            if (isCancelled()) {
               break;
            } else if (fh.isFileHeader() && fh.isUnicode()) {
               appendLog(fh.getFileNameW().replace('\\', '/'));
            } else {
               appendLog(fh.getFileNameString().replace('\\', '/'));
            }
         }
         headers.clear();
         rarArchive.close();
         res = true;
         return res;
      } catch (Throwable th) {
         if (rarArchive != null) {
            try {
               rarArchive.close();
            } catch (Exception ex) {
            }
         }
         return res;
      }
   }

   /**
    * A local path is opened as ZipFile, which reads the entry list directly; every other source
    * becomes a ZipInputStream that walks entries in stream order. Either way each name goes to
    * log, and on any exception both objects are closed if present and false is returned.
    */
   public boolean listZipEntries() {
      boolean res = false;
      ZipFile zip = null;
      ZipInputStream zin = null;
      try {
         ZipEntry entry;

         if (archivePath.startsWith("smb://")) {
            zin = new ZipInputStream(new BufferedInputStream(new jcifs.smb.SmbFile(archivePath, ExploradorActivity.smbAuth).getInputStream(), 2048));
         } else if (archivePath.startsWith(ExploradorActivity.remotePrefix)) {
            zin = new ZipInputStream(new BufferedInputStream(activity.remoteClient.retrieveFileStream(archivePath.replace(ExploradorActivity.remotePrefix + ExploradorActivity.remoteHost + "/", "")), 2048));
         } else if (archivePath.startsWith("dbx://")) {
            zin = new ZipInputStream(new BufferedInputStream(ExploradorActivity.dropboxApi.getFileStream(archivePath.replace("dbx://" + ExploradorActivity.dropboxUser, ""), null), 2048));
         } else if (archivePath.startsWith("ssc://")) {
            zin = new ZipInputStream(new BufferedInputStream(CollectionClient.downloadStream(sourceId, ExploradorActivity.collectionToken), 2048));
         } else if (archivePath.startsWith("ode://")) {
            zin = new ZipInputStream(new BufferedInputStream(LiveApi.downloadFile(sourceId, ExploradorActivity.liveToken), 2048));
         } else if (archivePath.startsWith("gdv://")) {
            zin = new ZipInputStream(new BufferedInputStream(DriveHelper.downloadStream(sourceId, ExploradorActivity.driveService), 2048));
         } else {
            zip = new ZipFile(archivePath);
         }

         // Exactly one of zip and zin is set by the branches above; zip only for local paths.
         if (zip != null) {
            Enumeration<? extends ZipEntry> zipContent = zip.entries();
            while (zipContent.hasMoreElements()) {
               entry = zipContent.nextElement();
               // This loop never breaks: after cancellation it walks the rest of the enumeration
               // but logs nothing more.
               if (!isCancelled()) {
                  appendLog(entry.getName());
               }
            }
            zip.close();
         } else {
            while ((entry = zin.getNextEntry()) != null) {
               if (isCancelled()) {
                  break;
               }
               appendLog(entry.getName());
               // closeEntry moves past the current entry's data before the next getNextEntry.
               zin.closeEntry();
            }
            zin.close();

            // As with tar, completePendingCommand follows closing the remoteClient stream.
            if (archivePath.startsWith(ExploradorActivity.remotePrefix)) {
               activity.remoteClient.completePendingCommand();
            }
         }
         res = true;
         return res;
      } catch (Exception e) {
         try {
            if (zip != null) {
               zip.close();
            }
            if (zin != null) {
               zin.close();
            }
         } catch (IOException ex) {
         }
         return res;
      }
   }

   @Override
   protected Object doInBackground(Object... params) {
      return processArchive(params);
   }

   @Override
   protected void onPostExecute(Object result) {
      showResult((String) result);
   }

   /**
    * The dialog cannot be dismissed with back; its only button is OK, which dismisses it and
    * cancels the task.
    */
   @Override
   protected void onPreExecute() {
      try {
         AlertDialog.Builder builder = new AlertDialog.Builder(activity);
         builder.setTitle(activity.getResources().getString(R.string.btnVerComprimido));
         builder.setMessage(activity.getResources().getString(R.string.tCargando));
         builder.setCancelable(false)
                 .setPositiveButton("OK", new ArchiveDialogListener(this))
                 .setIcon(R.drawable.ic_informacion);
         dialog = builder.create();
         dialog.show();
      } catch (Exception e) {
      }
   }

   @Override
   protected void onProgressUpdate(Object... progress) {
      // Replaces the loading message with the whole accumulated log.
      dialog.setMessage(log);
   }

}
