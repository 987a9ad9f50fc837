package com.peltevo.multiexplorador;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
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
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The raw AsyncTask arguments are an ArrayList<ExplorerItem> followed by an Integer mode, and each
 * progress value is a Float, String, Boolean triple; a single instance serves one batch of items.
 */
class CopyTask extends AsyncTask {
   final ExploradorActivity activity;
   /**
    * Whether this dialog is still showing decides two things: if onProgressUpdate draws anything
    * at all, and whether finishTask reloads the listing or only shows a toast.
    */
   Dialog progressDialog;
   TextView progressText1 = null;
   TextView progressText2 = null;
   TextView percentText1 = null;
   TextView percentText2 = null;
   /**
    * Overall bar across all selected items, driven by publishProgress calls whose third value is
    * true; progressBar2 follows the current file, driven by calls whose third value is false.
    */
   ProgressBar progressBar1 = null;
   ProgressBar progressBar2 = null;
   Button backgroundButton;
   Button cancelButton;
   /**
    * Read at the start of copyFile and copyDirectory and between chunks of a stream copy. Once it
    * is true, no further transfer starts and no source is deleted for move mode.
    */
   boolean cancelled = false;
   /**
    * Streams of the transfer in progress, reassigned by each copyFile call. output is left null
    * for targets that are written through a service API rather than through a stream.
    */
   BufferedInputStream input;
   BufferedOutputStream output;
   /**
    * Captured once at construction from the activity's target FTP client and used only for the
    * target side; the source side always goes through activity.sourceFtpClient.
    */
   final FTPClient client;
   ArrayList<ExplorerItem> items;
   /**
    * Second task argument; 1 makes every branch move, either by a server-side move or by deleting
    * the source after a successful copy, and any other value copies only.
    */
   int mode;
   String sessionId;
   /**
    * Source protocol for the whole batch, taken from the first item's prefix: 0 local, 1 smb, 2
    * FTP, 3 dbx, 4 ssc, 5 ode, 6 gdv. deleteItem branches on it, so mixed sources in one batch are
    * all deleted as the first item's kind.
    */
   int protocol;
   // Errors reported so far; a moved folder is deleted only when none came up while copying it
   int failures;

   CopyTask(ExploradorActivity activity) {
      this.activity = activity;
      this.client = activity.targetFtpClient;
      this.input = null;
      this.output = null;
      this.sessionId = "";
   }

   // Quotes a value for use as a single argument in the shell
   private static String shellQuote(String value) {
      // Ends the quote, emits an escaped quote and reopens it, so it's becomes 'it'\''s'; a null
      // value is quoted as the text null.
      return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
   }

   // Tells whether a listed entry name is a single path component
   private static boolean isEntryName(String name) {
      if (name == null) {
         return false;
      }
      String base = name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
      return base.length() > 0 && !base.equals(".") && !base.equals("..") && base.indexOf('/') < 0;
   }

   // Quotes a value as an XPath string literal
   private static String xpathLiteral(String value) {
      String text = String.valueOf(value);
      if (!text.contains("\"")) {
         return "\"" + text + "\"";
      }
      if (!text.contains("'")) {
         return "'" + text + "'";
      }
      return "concat(\"" + text.replace("\"", "\", '\"', \"") + "\")";
   }

   /**
    * Runs on the worker thread. It sets protocol and mode, then walks the items in order, reports
    * each one on the overall bar, and sends it to a move helper or to copyDirectory or copyFile
    * depending on whether it is a folder, on the target view and on mode.
    */
   protected String processItems(Object... args) {
      try {
         String targetDir;
         // The list is assumed non-empty; an empty list makes get(0) throw, which the catch below
         // turns into a null result with nothing copied.
         this.items = (ArrayList<ExplorerItem>)args[0];
         String firstPath = this.items.get(0).getPath();
         this.mode = (Integer)args[1];
         // Only the first item's prefix is checked, so the protocol applies to every item in the
         // batch.
         if (firstPath.startsWith("smb://")) {
            this.protocol = 1;
         } else if (firstPath.startsWith(ExploradorActivity.sourceFtpPrefix)) {
            this.protocol = 2;
         } else if (firstPath.startsWith("dbx://")) {
            this.protocol = 3;
            // The target Dropbox session is given its token pair before any call. The source
            // session is either the same API object, when both accounts match, or opened
            // separately from the source key and secret.
            com.dropbox.client2.session.AccessTokenPair tokenPair = new com.dropbox.client2.session.AccessTokenPair(ExploradorActivity.targetDropboxKey, ExploradorActivity.targetDropboxSecret);
            ExploradorActivity.targetDropboxApi.getSession().setAccessTokenPair(tokenPair);
            if (ExploradorActivity.sourceDropboxAccount.equals(ExploradorActivity.targetDropboxAccount)) {
               ExploradorActivity.sourceDropboxApi = ExploradorActivity.targetDropboxApi;
            } else {
               ExploradorActivity.openSourceDropbox(ExploradorActivity.sourceDropboxKey, ExploradorActivity.sourceDropboxSecret, false);
            }
         } else if (firstPath.startsWith("ssc://")) {
            // The session is fetched once per batch, before the loop, and reused by every delete
            // for this protocol.
            this.sessionId = ExploradorActivity.getSessionId(ExploradorActivity.sscCredentials);
            this.protocol = 4;
         } else if (firstPath.startsWith("ode://")) {
            this.protocol = 5;
         } else if (firstPath.startsWith("gdv://")) {
            this.protocol = 6;
         } else {
            this.protocol = 0;
         }

         int count = this.items.size();
         // Each item covers an equal share of the overall bar: with 4 items the step is 0.25, so
         // the third item (index 2) is reported as 0.5 and shown as 50/100.
         float step = 1.0F / (float)count;

         for(int index = 0; index < count; ++index) {
            String path = this.items.get(index).getPath();
            String itemId = this.items.get(index).getType();
            String fileName = this.items.get(index).getFileName();
            // These fields are read as they stand: getType() supplies the id passed on as
            // sourceId, getDate() supplies the byte size, and a name containing "folder" (or
            // "raiz", an account's top folders) marks a directory.
            long size = this.items.get(index).getDate();
            boolean isFolder;
            if (this.items.get(index).getName().contains("folder") || this.items.get(index).getName().contains("raiz")) {
               isFolder = true;
            } else {
               isFolder = false;
            }

            // Names the item on the overall bar before the transfer starts; the bar shows progress
            // up to, but not including, this item.
            this.publishProgress(index * step, fileName, true);
            // Target selection: views 0 and 41 mean local; otherwise view 4 with sub-view 10 to
            // 15, or views 42 to 47, mean SMB, FTP, Dropbox, ssc, ode and gdv in that order. Any
            // other view leaves the item untouched.
            if (isFolder) {
               if (ExploradorActivity.currentView != 0 && ExploradorActivity.currentView != 41) {
                  if ((ExploradorActivity.currentView != 4 || ExploradorActivity.currentSubView != 10) && ExploradorActivity.currentView != 42) {
                     if ((ExploradorActivity.currentView != 4 || ExploradorActivity.currentSubView != 11) && ExploradorActivity.currentView != 43) {
                        if ((ExploradorActivity.currentView != 4 || ExploradorActivity.currentSubView != 12) && ExploradorActivity.currentView != 44) {
                           if ((ExploradorActivity.currentView != 4 || ExploradorActivity.currentSubView != 13) && ExploradorActivity.currentView != 45) {
                              if ((ExploradorActivity.currentView != 4 || ExploradorActivity.currentSubView != 14) && ExploradorActivity.currentView != 46) {
                                 // This is the last candidate, so an item whose view matches none
                                 // of the branches is skipped without any message.
                                 if (ExploradorActivity.currentView == 4 && ExploradorActivity.currentSubView == 15 || ExploradorActivity.currentView == 47) {
                                    targetDir = ExploradorActivity.drivePath;
                                    if (!targetDir.endsWith("/")) {
                                       targetDir = String.valueOf(targetDir) + "/";
                                    }

                                    // A gdv-to-gdv move only changes the item's parent through
                                    // renameRemote; nothing is downloaded.
                                    if (this.mode == 1 && path.startsWith("gdv://")) {
                                       this.renameRemote(path, itemId, ExploradorActivity.driveTargetFolderId);
                                    } else {
                                       this.copyDirectory(path, itemId, targetDir + fileName, ExploradorActivity.driveTargetFolderId);
                                    }
                                 }
                              } else {
                                 targetDir = ExploradorActivity.odePath;
                                 if (!targetDir.endsWith("/")) {
                                    targetDir = String.valueOf(targetDir) + "/";
                                 }

                                 // An ode-to-ode move is one API call by item id; every other
                                 // combination copies into the target folder id.
                                 if (this.mode == 1 && path.startsWith("ode://")) {
                                    this.moveOdeItem(itemId, ExploradorActivity.odeTargetFolderId);
                                 } else {
                                    this.copyDirectory(path, itemId, targetDir + fileName, ExploradorActivity.odeTargetFolderId);
                                 }
                              }
                           } else {
                              targetDir = ExploradorActivity.sscPath;
                              if (!targetDir.endsWith("/")) {
                                 targetDir = String.valueOf(targetDir) + "/";
                              }

                              // An ssc-to-ssc move goes through moveSscItem with "carpeta" for
                              // folders, the same kind string that helper compares against.
                              if (this.mode == 1 && path.startsWith("ssc://")) {
                                 this.moveSscItem(itemId, ExploradorActivity.sscTargetFolderId, "carpeta");
                              } else {
                                 this.copyDirectory(path, itemId, targetDir + fileName, ExploradorActivity.sscTargetFolderId);
                              }
                           }
                        } else {
                           targetDir = ExploradorActivity.dropboxPath;
                           if (!targetDir.endsWith("/")) {
                              targetDir = String.valueOf(targetDir) + "/";
                           }

                           // A server-side move is used only when both Dropbox accounts are the
                           // same, because moveDropboxItem calls move on the target account's API.
                           if (this.mode == 1 && path.startsWith("dbx://") && ExploradorActivity.targetDropboxAccount.equals(ExploradorActivity.sourceDropboxAccount)) {
                              this.moveDropboxItem(path, targetDir + fileName);
                           } else {
                              this.copyDirectory(path, itemId, targetDir + fileName, "");
                           }
                        }
                     } else {
                        targetDir = ExploradorActivity.ftpPath;
                        if (!targetDir.endsWith("/")) {
                           targetDir = String.valueOf(targetDir) + "/";
                        }

                        // FTP targets have no server-side move, so a move is always a copy
                        // followed by deletion of the source.
                        this.copyDirectory(path, itemId, targetDir + fileName, "");
                     }
                  } else {
                     // smbPath is joined to the name as it stands, without adding a slash the way
                     // the other targets do.
                     this.copyDirectory(path, itemId, ExploradorActivity.smbPath + fileName, "");
                  }
               } else {
                  targetDir = ExploradorActivity.localPath;
                  if (!targetDir.endsWith("/")) {
                     targetDir = String.valueOf(targetDir) + "/";
                  }

                  // A local-to-local move is a single mv; a move from a remote source into local
                  // storage copies first and deletes the remote item afterwards.
                  if (this.mode == 1 && this.protocol == 0) {
                     this.moveFile(path, targetDir + fileName);
                  } else {
                     this.copyDirectory(path, itemId, targetDir + fileName, "");
                  }
               }
            } else if (ExploradorActivity.currentView != 0 && ExploradorActivity.currentView != 41) {
               if ((ExploradorActivity.currentView != 4 || ExploradorActivity.currentSubView != 10) && ExploradorActivity.currentView != 42) {
                  if ((ExploradorActivity.currentView != 4 || ExploradorActivity.currentSubView != 11) && ExploradorActivity.currentView != 43) {
                     if ((ExploradorActivity.currentView != 4 || ExploradorActivity.currentSubView != 12) && ExploradorActivity.currentView != 44) {
                        if ((ExploradorActivity.currentView != 4 || ExploradorActivity.currentSubView != 13) && ExploradorActivity.currentView != 45) {
                           if ((ExploradorActivity.currentView != 4 || ExploradorActivity.currentSubView != 14) && ExploradorActivity.currentView != 46) {
                              if (ExploradorActivity.currentView == 4 && ExploradorActivity.currentSubView == 15 || ExploradorActivity.currentView == 47) {
                                 targetDir = ExploradorActivity.drivePath;
                                 if (!targetDir.endsWith("/")) {
                                    targetDir = String.valueOf(targetDir) + "/";
                                 }

                                 if (this.mode == 1 && path.startsWith("gdv://")) {
                                    this.renameRemote(path, itemId, ExploradorActivity.driveTargetFolderId);
                                 } else {
                                    this.copyFile(path, itemId, targetDir + fileName, ExploradorActivity.driveTargetFolderId, size);
                                 }
                              }
                           } else {
                              targetDir = ExploradorActivity.odePath;
                              if (!targetDir.endsWith("/")) {
                                 targetDir = String.valueOf(targetDir) + "/";
                              }

                              if (this.mode == 1 && path.startsWith("ode://")) {
                                 this.moveOdeItem(itemId, ExploradorActivity.odeTargetFolderId);
                              } else {
                                 this.copyFile(path, itemId, targetDir + fileName, ExploradorActivity.odeTargetFolderId, size);
                              }
                           }
                        } else {
                           targetDir = ExploradorActivity.sscPath;
                           if (!targetDir.endsWith("/")) {
                              targetDir = String.valueOf(targetDir) + "/";
                           }

                           if (this.mode == 1 && path.startsWith("ssc://")) {
                              this.moveSscItem(itemId, ExploradorActivity.sscTargetFolderId, "fichero");
                           } else {
                              this.copyFile(path, itemId, targetDir + fileName, ExploradorActivity.sscTargetFolderId, size);
                           }
                        }
                     } else {
                        targetDir = ExploradorActivity.dropboxPath;
                        if (!targetDir.endsWith("/")) {
                           targetDir = String.valueOf(targetDir) + "/";
                        }

                        if (this.mode == 1 && path.startsWith("dbx://") && ExploradorActivity.targetDropboxAccount.equals(ExploradorActivity.sourceDropboxAccount)) {
                           this.moveDropboxItem(path, targetDir + fileName);
                        } else {
                           this.copyFile(path, itemId, targetDir + fileName, "", size);
                        }
                     }
                  } else {
                     targetDir = ExploradorActivity.ftpPath;
                     if (!targetDir.endsWith("/")) {
                        targetDir = String.valueOf(targetDir) + "/";
                     }

                     this.copyFile(path, itemId, targetDir + fileName, "", size);
                  }
               } else {
                  // As for folders, the SMB target path is smbPath plus the file name.
                  this.copyFile(path, itemId, ExploradorActivity.smbPath + fileName, "", size);
               }
            } else {
               targetDir = ExploradorActivity.localPath;
               if (!targetDir.endsWith("/")) {
                  targetDir = String.valueOf(targetDir) + "/";
               }

               // Same local shortcut as for folders: moveFile runs mv only when the source
               // protocol is local.
               if (this.mode == 1 && this.protocol == 0) {
                  this.moveFile(path, targetDir + fileName);
               } else {
                  this.copyFile(path, itemId, targetDir + fileName, "", size);
               }
            }
         }

         // The result is always null, whether or not the run succeeded; individual failures reach
         // the user only through publishProgress.
         return null;
      } catch (Exception error) {
         // Anything that escapes the per-item handlers ends the whole loop, and the remaining
         // items are neither copied nor reported.
         return null;
      }
   }

   /**
    * Runs on the UI thread after processItems. If the dialog is still up it closes it and
    * refreshes the listing for the current view; otherwise it shows a toast with the tCopia
    * string.
    */
   protected void finishTask(String result) {
      try {
         if (this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
            // For the local view, the database rows under localPath are removed through
            // deleteTamanosByPrefix before the directory is reloaded, so stale rows for that path
            // are not used by the new listing.
            if (ExploradorActivity.currentView == 0) {
               ExplorerDatabase database = new ExplorerDatabase(this.activity, "multiexplorador.db", null, 12);
               database.deleteTamanosByPrefix(ExploradorActivity.localPath);
               database.closeDatabase();
               this.activity.loadDirectory(ExploradorActivity.localPath);
            } else if (ExploradorActivity.currentView == 41) {
               this.activity.reloadLocalList();
            } else if (ExploradorActivity.currentView == 4) {
               this.activity.reloadRemoteList(true);
            } else if (ExploradorActivity.currentView == 42) {
               // Views 42 to 47 are mapped back to view 4's sub-views 10 to 15, the same pairs the
               // dispatch table in processItems treats as equal, before the remote list is
               // reloaded.
               ExploradorActivity.currentSubView = 10;
               this.activity.reloadRemoteList(false);
            } else if (ExploradorActivity.currentView == 43) {
               ExploradorActivity.currentSubView = 11;
               this.activity.reloadRemoteList(true);
            } else if (ExploradorActivity.currentView == 44) {
               ExploradorActivity.currentSubView = 12;
               this.activity.reloadRemoteList(false);
            } else if (ExploradorActivity.currentView == 45) {
               ExploradorActivity.currentSubView = 13;
               this.activity.reloadRemoteList(false);
            } else if (ExploradorActivity.currentView == 46) {
               ExploradorActivity.currentSubView = 14;
               this.activity.reloadRemoteList(false);
            } else if (ExploradorActivity.currentView == 47) {
               ExploradorActivity.currentSubView = 15;
               this.activity.reloadRemoteList(false);
            }
         } else {
            Context context = this.activity.getApplicationContext();
            if (context != null) {
               // A duration of 1 is Toast.LENGTH_LONG.
               Toast.makeText(context, this.activity.getResources().getString(R.string.tCopia), 1).show();
            }
         }

         // The list passed in as the first argument is emptied here, so the caller's list no
         // longer holds the selection after the task ends.
         this.items.clear();
      } catch (Exception error) {
      }

   }

   /**
    * Deletes one source after a move. It branches on the batch protocol, not on the path's own
    * prefix; type is a hint in which any text containing "folder" means a directory. Every failure
    * is reported with the eMover message, which also counts it in failures.
    */
   public void deleteItem(String path, String type) {
      if (this.protocol == 0) {
         // Plain files without root mode use File.delete; folders, and anything at all in root
         // mode, go through rm -r in a shell.
         if (!type.contains("folder") && !ExploradorActivity.rootMode) {
            File file = new File(path);
            if (!file.delete()) {
               this.publishProgress(-10.0F, this.activity.getResources().getText(R.string.eMover) + path, false);
            }
         } else {
            String command = "rm -r " + shellQuote(path);

            try {
               com.stericson.RootTools.execution.CommandCapture shellCommand;
               if (ExploradorActivity.rootMode) {
                  String[] remount = this.activity.remountCommands(path);
                  if (remount != null) {
                     // The remount pair wraps the command: remount[0] runs first, the command's
                     // status is kept in s, remount[1] runs, and (exit $s) makes the command's own
                     // status the final exit code. If rm fails with 1, the exit code is 1 even
                     // when the remount succeeds.
                     shellCommand = new com.stericson.RootTools.execution.CommandCapture(0, remount[0], command + "; s=$?", remount[1] + "; (exit $s)");
                  } else {
                     shellCommand = new com.stericson.RootTools.execution.CommandCapture(0, command);
                  }

                  com.stericson.RootTools.RootTools.getShell(true).add(shellCommand).waitForFinish();
               } else {
                  shellCommand = new com.stericson.RootTools.execution.CommandCapture(0, command);
                  com.stericson.RootTools.RootTools.getShell(false).add(shellCommand).waitForFinish();
               }

               // An exit code of 255 is not reported as an error, the same as 0.
               if (shellCommand.exitCode() != 0 && shellCommand.exitCode() != 255) {
                  this.publishProgress(-10.0F, this.activity.getResources().getText(R.string.eMover) + path, false);
               }
            } catch (Exception error) {
               this.publishProgress(-10.0F, this.activity.getResources().getText(R.string.eMover) + path + " " + error.getMessage(), false);
            }
         }
      } else if (this.protocol == 1) {
         try {
            jcifs.smb.SmbFile smbFile = new jcifs.smb.SmbFile(path, ExploradorActivity.smbAuth);
            smbFile.delete();
         } catch (Exception error) {
            this.publishProgress(-10.0F, this.activity.getResources().getText(R.string.eMover) + path + " " + error.getMessage(), false);
         }
      } else if (this.protocol == 2) {
         // As in copyFile, the server-relative path: <prefix>host/dir/a.txt becomes dir/a.txt.
         path = path.replace(ExploradorActivity.sourceFtpPrefix + ExploradorActivity.sourceFtpServer + "/", "");
         try {
            boolean deleted;
            // Files use deleteFile and folders use removeDirectory; for a folder, the recursive
            // copy has already deleted each child one by one before it gets here.
            if (!type.contains("folder")) {
               deleted = this.activity.sourceFtpClient.deleteFile(path);
               if (!deleted) {
                  this.publishProgress(-10.0F, this.activity.getResources().getText(R.string.eMover) + path, false);
                  return;
               }
            } else {
               deleted = this.activity.sourceFtpClient.removeDirectory(path);
               if (!deleted) {
                  this.publishProgress(-10.0F, this.activity.getResources().getText(R.string.eMover) + path, false);
                  return;
               }
            }
         } catch (Exception error) {
            this.publishProgress(-10.0F, this.activity.getResources().getText(R.string.eMover) + path + " " + error.getMessage(), false);
         }
      } else if (this.protocol == 3) {
         try {
            ExploradorActivity.sourceDropboxApi.delete(path.replace("dbx://" + ExploradorActivity.sourceDropboxAccount, ""));
         } catch (Exception error) {
            this.publishProgress(-10.0F, this.activity.getResources().getText(R.string.eMover) + path + " " + error.getMessage(), false);
         }
      } else if (this.protocol == 4) {
         try {
            ApiResponse response;
            // Both kinds go through updateEntry with the batch session id; the path argument here
            // holds the item id, because callers pass sourceId for this protocol.
            if (type.contains("folder")) {
               response = CollectionClient.updateEntry(this.sessionId, path, "moverCarpeta", ExploradorActivity.sscCredentials);
            } else {
               response = CollectionClient.updateEntry(this.sessionId, path, "moverFichero", ExploradorActivity.sscCredentials);
            }

            // For ssc and ode, any status above 299 counts as a failure.
            if (response.getStatusCode() > 299) {
               this.publishProgress(-10.0F, this.activity.getResources().getText(R.string.eMover) + path, false);
            }
         } catch (Exception error) {
            this.publishProgress(-10.0F, this.activity.getResources().getText(R.string.eMover) + path + " " + error.getMessage(), false);
         }
      } else if (this.protocol == 5) {
         try {
            ApiResponse response = LiveApi.deleteItem(path, ExploradorActivity.odeToken);
            if (response.getStatusCode() > 299) {
               this.publishProgress(-10.0F, this.activity.getResources().getText(R.string.eMover) + path, false);
            }
         } catch (Exception error) {
            this.publishProgress(-10.0F, this.activity.getResources().getText(R.string.eMover) + path + " " + error.getMessage(), false);
         }
      } else if (this.protocol == 6) {
         try {
            DriveHelper.deleteFile(path, ExploradorActivity.driveService);
         } catch (com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException authError) {
            // UserRecoverableAuthIOException extends IOException, so it has to be caught first. It
            // opens the authorisation screen with request code 23 and is not counted as a failure.
            this.activity.startActivityForResult(authError.getIntent(), 23);
         } catch (IOException error) {
            this.publishProgress(-10.0F, this.activity.getResources().getText(R.string.eMover) + path + " " + error.getMessage(), false);
         }
      }

   }

   /**
    * Copies one file and, in move mode, deletes the source afterwards. It reads from a stream
    * chosen by the source prefix and writes either to a stream chosen by the target prefix or
    * through a service upload call, then closes and finishes any FTP transfer. size drives the
    * progress fraction and the upload calls.
    */
   public void copyFile(String source, String sourceId, String target, String targetFolderId, long size) {
      if (!this.cancelled) {
         com.stericson.RootTools.execution.CommandCapture shellCommand;
         String[] remount;
         jcifs.smb.SmbFile smbFile;
         // Only when the batch source is local, the target view is local and root mode is on, the
         // copy is a single dd run in the root shell, so the per-file bar jumps straight to full.
         // This path never deletes the source, even in move mode.
         if (this.protocol == 0 && (ExploradorActivity.currentView == 0 || ExploradorActivity.currentView == 41) && ExploradorActivity.rootMode) {
            try {
               remount = this.activity.remountCommands(target);
               if (remount != null) {
                  // Same status-preserving remount wrap as in deleteItem, so a failed dd is
                  // reported even when the remount succeeds.
                  shellCommand = new com.stericson.RootTools.execution.CommandCapture(0, remount[0], "dd if=" + shellQuote(source) + " of=" + shellQuote(target) + "; s=$?", remount[1] + "; (exit $s)");
               } else {
                  shellCommand = new com.stericson.RootTools.execution.CommandCapture(0, "dd if=" + shellQuote(source) + " of=" + shellQuote(target));
               }

               com.stericson.RootTools.RootTools.getShell(true).add(shellCommand).waitForFinish();
               if (shellCommand.exitCode() != 0) {
                  this.publishProgress(-10.0F, this.activity.getResources().getText(R.string.eCopiarFichero) + target, false);
               } else {
                  this.publishProgress(1.0F, "", false);
               }
            } catch (Exception error) {
               this.publishProgress(-10.0F, this.activity.getResources().getText(R.string.eCopiarFichero) + target + " " + error.getMessage(), false);
            }
         } else {
            try {
               // The input stream is chosen by the source's own prefix. The ssc, ode and gdv
               // sources are read by item id, not by path, which is why callers pass sourceId for
               // them.
               if (source.startsWith("smb://")) {
                  smbFile = new jcifs.smb.SmbFile(source, ExploradorActivity.smbAuth);
                  this.input = new BufferedInputStream(smbFile.getInputStream(), 2048);
               } else if (source.startsWith(ExploradorActivity.sourceFtpPrefix)) {
                  String ftpPath = source.replace(ExploradorActivity.sourceFtpPrefix + ExploradorActivity.sourceFtpServer + "/", "");
                  this.input = new BufferedInputStream(this.activity.sourceFtpClient.retrieveFileStream(ftpPath), 2048);
               } else if (source.startsWith("dbx://")) {
                  String dropboxPath = source.replace("dbx://" + ExploradorActivity.sourceDropboxAccount, "");
                  // Dropbox to Dropbox copies on the server: nothing is downloaded.
                  this.input = target.startsWith("dbx://") ? null : new BufferedInputStream(ExploradorActivity.sourceDropboxApi.getFileStream(dropboxPath, null), 2048);
               } else if (source.startsWith("ssc://")) {
                  this.input = new BufferedInputStream(CollectionClient.downloadStream(sourceId, ExploradorActivity.sscCredentials), 2048);
               } else if (source.startsWith("ode://")) {
                  this.input = new BufferedInputStream(LiveApi.downloadFile(sourceId, ExploradorActivity.odeToken), 2048);
               } else if (source.startsWith("gdv://")) {
                  this.input = new BufferedInputStream(DriveHelper.downloadStream(sourceId, ExploradorActivity.driveService), 2048);
               } else {
                  this.input = new BufferedInputStream(new FileInputStream(source), 2048);
               }

               // Only SMB, FTP and local targets get an output stream; the four service targets
               // are written from the input stream by their own API calls further down.
               if (target.startsWith("smb://")) {
                  smbFile = new jcifs.smb.SmbFile(target, ExploradorActivity.smbAuth);
                  this.output = new BufferedOutputStream(smbFile.getOutputStream(), 2048);
               } else if (target.startsWith(ExploradorActivity.targetFtpPrefix)) {
                  String ftpPath = target.replace(ExploradorActivity.targetFtpPrefix + ExploradorActivity.targetFtpServer + "/", "");
                  this.output = new BufferedOutputStream(this.client.storeFileStream(ftpPath), 2048);
               } else if (!target.startsWith("dbx://") && !target.startsWith("ssc://") && !target.startsWith("ode://") && !target.startsWith("gdv://")) {
                  this.output = new BufferedOutputStream(new FileOutputStream(target), 2048);
               } else {
                  this.output = null;
               }

               // The -1 call only sets the per-file label to the target path, and the following 0
               // call resets the per-file bar for this file.
               this.publishProgress(-1.0F, target, false);
               this.publishProgress(0.0F, "", false);
               int bytesCopied = 0;
               byte[] buffer = new byte[2048];
               int chunkCount = 0;
               // progress is published once every updateInterval chunks
               int updateInterval;
               // Progress is sent once every updateInterval chunks of 2048 bytes. Up to 1 MiB it
               // is every 5 chunks; above that it is 20 chunks per whole MiB, so 5 MiB (5242880
               // bytes) gives 100 chunks and 1500000 bytes gives 1 × 20 = 20.
               if (size > 1048576L) {
                  updateInterval = (int)(size / 1048576L * 20L);
               } else {
                  updateInterval = 5;
               }

               // Dropbox targets are handled in the outer else branches; here the three service
               // uploads consume the input stream, and all other targets use the manual loop.
               if (!target.startsWith("dbx://")) {
                  if (target.startsWith("ssc://")) {
                     String namePart = ExploradorActivity.splitName(ExploradorActivity.nameFromPath(target))[0];
                     CollectionClient.uploadToCollection(this.input, size, targetFolderId, ExploradorActivity.nameFromPath(target), namePart, ExploradorActivity.sscCredentials, new CopySugarSyncProgressListener(this, updateInterval));
                  } else if (target.startsWith("ode://")) {
                     // A failed upload is turned into an IOException so the catch below reports it
                     // and the move-mode deletion is skipped.
                     if (LiveApi.uploadToFolder(this.input, size, targetFolderId, ExploradorActivity.nameFromPath(target), ExploradorActivity.odeToken, new CopyOneDriveProgressListener(this, updateInterval)).getStatusCode() > 299) throw new IOException(target);
                  } else if (target.startsWith("gdv://")) {
                     String namePart = ExploradorActivity.splitName(ExploradorActivity.nameFromPath(target))[0];
                     if (DriveHelper.uploadFile(this.input, size, targetFolderId, ExploradorActivity.nameFromPath(target), namePart, ExploradorActivity.driveService, new CopyDriveProgressListener(this)) == null) throw new IOException(target);
                  } else {
                     while(true) {
                        int read;
                        // Because chunkCount is tested before it is incremented, the first chunk
                        // always publishes; later ones publish at chunks updateInterval,
                        // 2×updateInterval and so on. A cancel stops the loop after the chunk
                        // already written.
                        while((read = this.input.read(buffer)) > 0 && !this.cancelled) {
                           this.output.write(buffer, 0, read);
                           bytesCopied += read;
                           int nextChunk = chunkCount + 1;
                           if (chunkCount % updateInterval == 0) {
                              this.publishProgress((float)bytesCopied / (float)size, "", false);
                           }

                           chunkCount = nextChunk;
                        }

                        // The output is flushed and closed even after a cancel, so the written
                        // part stays at the target.
                        this.output.flush();
                        this.output.close();
                        break;
                     }
                  }
               } else if (source.startsWith("dbx://")) {
                  // With one account, Dropbox copies the file on the server. Across two accounts,
                  // a copy reference is created on the source account and added on the target one;
                  // in neither case are bytes downloaded.
                  if (ExploradorActivity.targetDropboxAccount.equals(ExploradorActivity.sourceDropboxAccount)) {
                     String fromPath = source.replace("dbx://" + ExploradorActivity.sourceDropboxAccount, "");
                     String toPath = target.replace("dbx://" + ExploradorActivity.targetDropboxAccount, "");
                     ExploradorActivity.targetDropboxApi.copy(fromPath, toPath);
                  } else {
                     String fromPath = source.replace("dbx://" + ExploradorActivity.sourceDropboxAccount, "");
                     com.dropbox.client2.DropboxAPI.CreatedCopyRef copyRef = ExploradorActivity.sourceDropboxApi.createCopyRef(fromPath);
                     String toPath = target.replace("dbx://" + ExploradorActivity.targetDropboxAccount, "");
                     ExploradorActivity.targetDropboxApi.addFromCopyRef(copyRef.copyRef, toPath);
                  }
               } else {
                  String toPath = target.replace("dbx://" + ExploradorActivity.targetDropboxAccount, "");
                  // Any other source is streamed to Dropbox with putFile, and
                  // CopyDropboxProgressListener reports the upload.
                  ExploradorActivity.targetDropboxApi.putFile(toPath, this.input, size, null, new CopyDropboxProgressListener(this));
               }

               if (this.input != null) {
                  this.input.close();
               }
               // Commons Net needs completePendingCommand after a retrieveFileStream or
               // storeFileStream transfer, before the same client can run the next command.
               if (source.startsWith(ExploradorActivity.sourceFtpPrefix)) {
                  this.activity.sourceFtpClient.completePendingCommand();
               }

               if (target.startsWith(ExploradorActivity.targetFtpPrefix)) {
                  this.client.completePendingCommand();
               }

               // The source is deleted only after the copy and FTP completion have passed without
               // an exception, and only when the task was not cancelled.
               if (this.mode == 1 && !this.cancelled) {
                  if (!source.startsWith("ssc://") && !source.startsWith("ode://") && !source.startsWith("gdv://")) {
                     this.deleteItem(source, "file");
                  } else {
                     // Services addressed by id are deleted by sourceId; path-based sources are
                     // deleted by their full path.
                     this.deleteItem(sourceId, "file");
                  }
               }
            } catch (Exception error) {
               // The message is eCopiarFichero plus the exception text, without the path;
               // publishing -10 counts the failure, which stops an enclosing copyDirectory from
               // deleting its source folder.
               this.publishProgress(-10.0F, this.activity.getResources().getText(R.string.eCopiarFichero) + error.getMessage(), false);
            }
         }

      }
   }

   /**
    * Moves a gdv item by changing its parent: the old parent is taken from the item's path and the
    * new one is targetFolderId. It returns true only if the call does not throw; an auth error
    * opens the authorisation screen with request code 23.
    */
   public boolean renameRemote(String path, String fileId, String targetFolderId) {
      boolean moved = false;

      try {
         DriveHelper.reparentFile(ExploradorActivity.parentFromPath(path), fileId, targetFolderId, ExploradorActivity.driveService);
         moved = true;
      } catch (com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException authError) {
         this.activity.startActivityForResult(authError.getIntent(), 23);
      } catch (IOException error) {
      }

      return moved;
   }

   /**
    * Copies a folder tree: it makes sure the target folder exists (creating it if needed and
    * getting its service id), lists the source by its prefix, and recurses into subfolders and
    * copyFile for files. In move mode it deletes the source folder only if nothing failed. It
    * returns false on cancel, denied write access, failed creation or any exception.
    */
   public boolean copyDirectory(String source, String sourceId, String target, String parentId) {
      if (this.cancelled) {
         return false;
      }

      // failures only grows, so a difference after the children have run means something in this
      // subtree failed. For example, if it is 2 here and one child reports -10, it becomes 3, and
      // this folder's source is kept.
      int failuresBefore = this.failures;
      String sourceFtpPath;
      // A null FTP path means that side is not FTP; this null test selects the FTP branches below.
      if (source.startsWith(ExploradorActivity.sourceFtpPrefix)) {
         sourceFtpPath = source.replace(ExploradorActivity.sourceFtpPrefix + ExploradorActivity.sourceFtpServer + "/", "");
      } else {
         sourceFtpPath = null;
      }

      String targetFtpPath;
      if (target.startsWith(ExploradorActivity.targetFtpPrefix)) {
         targetFtpPath = target.replace(ExploradorActivity.targetFtpPrefix + ExploradorActivity.targetFtpServer + "/", "");
      } else {
         targetFtpPath = null;
      }

      try {
         boolean exists = false;
         String folderId = "";
         jcifs.smb.SmbFile smbFolder = null;
         File folder = null;
         // Existence is checked per target kind. For the services it also finds the existing
         // folder's id, which becomes the parent id for everything copied into it.
         if (target.startsWith("smb://")) {
            smbFolder = new jcifs.smb.SmbFile(target, ExploradorActivity.smbAuth);
            exists = smbFolder.exists();
         } else if (targetFtpPath != null) {
            // With the extended listing flag, one MLST entry for the path proves it exists;
            // otherwise a LIST that returns at least one entry does.
            if (ExploradorActivity.targetFtpExtendedListing) {
               if (this.client.mlistFile(targetFtpPath) != null) {
                  exists = true;
               }
            } else {
               org.apache.commons.net.ftp.FTPFile[] listing = this.client.listFiles(targetFtpPath);
               if (listing != null && listing.length > 0) {
                  exists = true;
               }
            }
         } else if (target.startsWith("dbx://")) {
            try {
               String dropboxPath = target.replace("dbx://" + ExploradorActivity.targetDropboxAccount, "");
               // If the metadata call returns, the folder exists; a server error of any status is
               // taken to mean it does not.
               ExploradorActivity.targetDropboxApi.metadata(dropboxPath, 1, null, false, null);
               exists = true;
            } catch (com.dropbox.client2.exception.DropboxServerException serverError) {
               if (serverError.error == 400) {
                  exists = false;
               } else {
                  exists = false;
               }
            }
         } else if (target.startsWith("ssc://")) {
            try {
               ApiResponse response = ExploradorActivity.listCollection(parentId, ExploradorActivity.sscCredentials);
               List<String> refs;
               // Lists the parent collection and looks up a folder whose displayName equals the
               // target name, quoted with xpathLiteral so quotes in the name cannot break the
               // query. Its ref becomes folderId.
               if (response.getStatusCode() <= 299 && (refs = XmlQuery.query(response.getBody(), "/collectionContents/collection[@type=\"folder\" and displayName=" + xpathLiteral(ExploradorActivity.nameFromPath(target)) + "]/ref/text()")) != null && refs.size() > 0) {
                  folderId = refs.get(0);
                  exists = true;
               }
            } catch (Exception error) {
               folderId = "";
            }
         } else if (target.startsWith("ode://")) {
            try {
               // A null from findFolderId means no folder of that name under parentId; folderId
               // goes back to "" in that case.
               folderId = LiveApi.findFolderId(ExploradorActivity.nameFromPath(target), parentId, ExploradorActivity.odeToken);
               if (folderId != null) {
                  exists = true;
               } else {
                  folderId = "";
               }
            } catch (Exception error) {
            }
         } else if (!target.startsWith("gdv://")) {
            folder = new File(target);
            exists = folder.exists();
         } else {
            try {
               // Looks up a child of parentId with the target name; any match counts, and its id
               // becomes folderId.
               com.google.api.services.drive.model.File driveFolder = DriveHelper.findFileInFolder(ExploradorActivity.nameFromPath(target), parentId, ExploradorActivity.driveService);
               if (driveFolder != null) {
                  exists = true;
                  folderId = driveFolder.getId();
               }
            } catch (com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException authError) {
               this.activity.startActivityForResult(authError.getIntent(), 23);
            } catch (IOException error) {
            }
         }

         // Both paths get a trailing slash so that a child's path is simply the folder path plus
         // its name.
         if (!target.endsWith("/")) {
            target = String.valueOf(target) + "/";
         }

         String sourceDir;
         if (!source.endsWith("/")) {
            sourceDir = String.valueOf(source) + "/";
         } else {
            sourceDir = source;
         }

         if (!exists) {
            // In root mode a missing local folder is made with mkdir in the root shell, wrapped by
            // the remount pair if there is one. Its errors are ignored, and children then fail and
            // are reported one by one.
            if (ExploradorActivity.rootMode && folder != null) {
               try {
                  String[] remount = this.activity.remountCommands(folder.getAbsolutePath());
                  com.stericson.RootTools.execution.CommandCapture shellCommand;
                  if (remount != null) {
                     shellCommand = new com.stericson.RootTools.execution.CommandCapture(0, remount[0], "mkdir " + shellQuote(folder.getAbsolutePath()) + "; s=$?", remount[1] + "; (exit $s)");
                  } else {
                     shellCommand = new com.stericson.RootTools.execution.CommandCapture(0, "mkdir " + shellQuote(folder.getAbsolutePath()));
                  }

                  com.stericson.RootTools.RootTools.getShell(true).add(shellCommand).waitForFinish();
               } catch (Exception error) {
               }
            } else {
               // Only the local and SMB parents are checked for write access; the FTP and service
               // targets are assumed writable and fail later, at creation, if they are not.
               boolean writable;
               if (folder != null) {
                  writable = folder.getParentFile().canWrite();
               } else if (target.startsWith("smb://")) {
                  jcifs.smb.SmbFile smbParent = new jcifs.smb.SmbFile(smbFolder.getParent(), ExploradorActivity.smbAuth);
                  // jcifs answers read-only for a share's top: there the share refuses what it does not allow.
                  writable = smbParent.getType() == jcifs.smb.SmbFile.TYPE_SHARE || smbParent.canWrite();
               } else if (targetFtpPath != null) {
                  writable = true;
               } else if (target.startsWith("dbx://")) {
                  writable = true;
               } else if (target.startsWith("ssc://")) {
                  writable = true;
               } else if (target.startsWith("ode://")) {
                  writable = true;
               } else if (target.startsWith("gdv://")) {
                  writable = true;
               } else {
                  writable = false;
               }

               if (!writable) {
                  // A folder that can't be written is reported once and nothing under it is
                  // copied.
                  this.publishProgress(-10.0F, this.activity.getResources().getText(R.string.tAccesoDenegado), false);
                  return false;
               }

               try {
                  if (smbFolder != null) {
                     smbFolder.mkdir();
                  } else if (target.startsWith(ExploradorActivity.targetFtpPrefix)) {
                     this.client.makeDirectory(targetFtpPath);
                  } else if (target.startsWith("dbx://")) {
                     String dropboxPath = target.replace("dbx://" + ExploradorActivity.targetDropboxAccount, "");
                     ExploradorActivity.targetDropboxApi.createFolder(dropboxPath);
                  } else if (target.startsWith("ssc://")) {
                     // The new ssc folder's id is read from the Location header of the create
                     // response.
                     folderId = CollectionClient.createFolder(parentId, ExploradorActivity.nameFromPath(target), ExploradorActivity.sscCredentials).getHeader("Location").getValue();
                  } else if (target.startsWith("ode://")) {
                     JSONObject request = new JSONObject();
                     request.put("name", ExploradorActivity.nameFromPath(target));
                     ApiResponse response = LiveApi.createFolder(request, parentId, ExploradorActivity.odeToken);
                     // A status of 299 or more, or a body without JSON, leaves folderId empty, so
                     // children are sent with an empty parent id.
                     if (response.getStatusCode() < 299) {
                        JSONObject json = response.getJson();
                        if (json != null) {
                           folderId = json.optString("id");
                        }
                     }
                  } else if (target.startsWith("gdv://")) {
                     folderId = DriveHelper.createFolder(ExploradorActivity.nameFromPath(target), parentId, ExploradorActivity.driveService).getId();
                  } else {
                     // A failed local mkdir stops the whole subtree, because its files could not
                     // be written anyway.
                     boolean created = folder.mkdir();
                     if (!created) {
                        this.publishProgress(-10.0F, this.activity.getResources().getText(R.string.eCrearDirectorio), false);
                        return false;
                     }
                  }
               } catch (Exception error) {
                  this.publishProgress(-10.0F, this.activity.getResources().getText(R.string.eCrearDirectorio), false);
                  return false;
               }
            }
         }

         // Each source kind is listed with its own API, and every entry name is checked with
         // isEntryName before it is joined to a path, so the listing can't climb out of the folder
         // or nest a path inside a name.
         if (sourceDir.startsWith("smb://")) {
            jcifs.smb.SmbFile smbSource = new jcifs.smb.SmbFile(sourceDir, ExploradorActivity.smbAuth);
            jcifs.smb.SmbFile[] children = smbSource.listFiles();
            int childCount = children.length;

            for(int index = 0; index < childCount; ++index) {
               jcifs.smb.SmbFile child = children[index];
               // isEntryName accepts names ending in a slash, as jcifs gives for directories, so
               // those names are joined as they are.
               if (!isEntryName(child.getName())) {
                  continue;
               }

               if (child.isDirectory()) {
                  this.copyDirectory(String.valueOf(sourceDir) + child.getName(), "", String.valueOf(target) + child.getName(), folderId);
               } else {
                  this.copyFile(String.valueOf(sourceDir) + child.getName(), "", String.valueOf(target) + child.getName(), folderId, child.length());
               }
            }

            // In move mode the emptied source folder is deleted only when the batch has not been
            // cancelled and no failure was added since the snapshot.
            if (this.mode == 1 && !this.cancelled && this.failures == failuresBefore) {
               this.deleteItem(sourceDir, "smbfolder/*");
            }

            return true;
         } else if (sourceDir.startsWith("dbx://")) {
            String dropboxPath = sourceDir.replace("dbx://" + ExploradorActivity.sourceDropboxAccount, "");
            // With list set to true, the metadata call returns the folder's entries in contents;
            // each entry gives its name, whether it is a directory, and its byte size.
            for (com.dropbox.client2.DropboxAPI.Entry entry : ExploradorActivity.sourceDropboxApi.metadata(dropboxPath, 0, null, true, null).contents) {
               if (!isEntryName(entry.fileName())) {
                  continue;
               }

               if (entry.isDir) {
                  this.copyDirectory(String.valueOf(sourceDir) + entry.fileName(), "", String.valueOf(target) + entry.fileName(), folderId);
               } else {
                  this.copyFile(String.valueOf(sourceDir) + entry.fileName(), "", String.valueOf(target) + entry.fileName(), folderId, entry.bytes);
               }
            }

            if (this.mode == 1 && !this.cancelled && this.failures == failuresBefore) {
               this.deleteItem(sourceDir, "dbxfolder/*");
            }

            return true;
         } else {
            if (sourceFtpPath != null) {
               if (!sourceDir.endsWith("/")) {
                  sourceDir = String.valueOf(sourceDir) + "/";
               }

               // The trailing slash is removed from the listing path, so for example dir/sub/ is
               // listed as dir/sub.
               if (sourceFtpPath.endsWith("/")) {
                  sourceFtpPath = sourceFtpPath.substring(0, sourceFtpPath.length() - 1);
               }

               org.apache.commons.net.ftp.FTPFile[] ftpFiles;
               // MLSD is used when the source server is flagged for extended listings, LIST
               // otherwise; both give FTPFile entries with name, type and size.
               if (ExploradorActivity.sourceFtpExtendedListing) {
                  ftpFiles = this.activity.sourceFtpClient.mlistDir(sourceFtpPath);
               } else {
                  ftpFiles = this.activity.sourceFtpClient.listFiles(sourceFtpPath);
               }

               int fileCount = ftpFiles.length;

               for(int index = 0; index < fileCount; ++index) {
                  org.apache.commons.net.ftp.FTPFile ftpFile = ftpFiles[index];
                  String name = ftpFile.getName();
                  if (!isEntryName(name)) {
                     continue;
                  }

                  if (ftpFile.isDirectory()) {
                     if (!name.equals(".") && !name.equals("..")) {
                        this.copyDirectory(String.valueOf(sourceDir) + name, "", String.valueOf(target) + name, folderId);
                     }
                  } else {
                     this.copyFile(String.valueOf(sourceDir) + name, "", String.valueOf(target) + name, folderId, ftpFile.getSize());
                  }
               }

               if (this.mode == 1 && !this.cancelled && this.failures == failuresBefore) {
                  this.deleteItem(sourceDir, "ftpfolder/*");
               }

               return true;
            } else if (sourceDir.startsWith("ssc://")) {
               // The source collection is listed by id, and two XPath unions take the folder and
               // file fields from the same response body.
               String body = ExploradorActivity.listCollection(sourceId, ExploradorActivity.sscCredentials).getBody();
               List<String> folders = XmlQuery.query(body, "/collectionContents/collection[@type=\"folder\"]/displayName/text() | /collectionContents/collection[@type=\"folder\"]/ref/text()");
               List<String> files = XmlQuery.query(body, "/collectionContents/file/displayName/text() | /collectionContents/file/ref/text() | /collectionContents/file/size/text()");
               int folderCount = folders.size();
               int fileCount = files.size();

               // folder entries come as pairs of name and ref
               for(int index = 0; index < folderCount; index += 2) {
                  if (!isEntryName(folders.get(index))) {
                     continue;
                  }

                  this.copyDirectory(String.valueOf(sourceDir) + folders.get(index), folders.get(index + 1), String.valueOf(target) + folders.get(index), folderId);
               }

               // file entries come as triples of name, ref and size
               for(int index = 0; index < fileCount; index += 3) {
                  if (!isEntryName(files.get(index))) {
                     continue;
                  }

                  // The size text is parsed with Long.valueOf; text that is not numeric throws,
                  // which ends this folder through the outer catch.
                  this.copyFile(String.valueOf(sourceDir) + files.get(index), files.get(index + 1), String.valueOf(target) + files.get(index), folderId, Long.valueOf(files.get(index + 2)).longValue());
               }

               if (this.mode == 1 && !this.cancelled && this.failures == failuresBefore) {
                  // Id-based sources are deleted by sourceId rather than by path.
                  this.deleteItem(sourceId, "sscfolder/*");
               }

               return true;
            } else if (sourceDir.startsWith("ode://")) {
               ApiResponse response = LiveApi.listFiles(sourceId, ExploradorActivity.odeToken);
               // A listing status above 299 copies nothing, but the folder still counts as done
               // and, in move mode with no new failures, is deleted.
               if (response.getStatusCode() <= 299) {
                  JSONArray data = response.getJson().getJSONArray("data");
                  int entryCount = data.length();

                  for(int index = 0; index < entryCount; ++index) {
                     JSONObject entry = data.optJSONObject(index);
                     String entryType = entry.optString("type");
                     String name = entry.optString("name");
                     if (!isEntryName(name)) {
                        continue;
                     }

                     // Entries of type "folder" and "album" are both treated as directories;
                     // anything else is copied as a file, with a size of 0 when the entry has
                     // none.
                     if (!entryType.equals("folder") && !entryType.equals("album")) {
                        this.copyFile(String.valueOf(sourceDir) + name, entry.optString("id"), String.valueOf(target) + name, folderId, entry.optLong("size"));
                     } else {
                        this.copyDirectory(String.valueOf(sourceDir) + name, entry.optString("id"), String.valueOf(target) + name, folderId);
                     }
                  }
               }

               if (this.mode == 1 && !this.cancelled && this.failures == failuresBefore) {
                  this.deleteItem(sourceId, "odefolder/*");
               }

               return true;
            } else if (sourceDir.startsWith("gdv://")) {
               // The children of the gdv folder are listed by id, and each child's title is used
               // as its name in both paths.
               Iterator iterator = DriveHelper.listChildren(sourceId, ExploradorActivity.driveService).iterator();

               while(iterator.hasNext()) {
                  com.google.api.services.drive.model.File driveFile = (com.google.api.services.drive.model.File)iterator.next();
                  String name = driveFile.getTitle();
                  String fileId = driveFile.getId();
                  if (!isEntryName(name)) {
                     continue;
                  }

                  // Drive folders are recognised only by the folder MIME type. Everything else is
                  // copied as a file using getFileSize() as its size.
                  if (driveFile.getMimeType().equals("application/vnd.google-apps.folder")) {
                     this.copyDirectory(String.valueOf(sourceDir) + name, fileId, String.valueOf(target) + name, folderId);
                  } else {
                     this.copyFile(String.valueOf(sourceDir) + name, fileId, String.valueOf(target) + name, folderId, driveFile.getFileSize().longValue());
                  }
               }

               if (this.mode == 1 && !this.cancelled && this.failures == failuresBefore) {
                  this.deleteItem(sourceId, "gdvfolder/*");
               }

               return true;
            } else {
               // listLocalFiles fills the list with the folder's entries; each entry gives a name,
               // a permission string and a size as text.
               ArrayList<FileEntry> entries = new ArrayList<>();
               ExploradorActivity.listLocalFiles(sourceDir, entries);
               Iterator<FileEntry> iterator = entries.iterator();

               while(iterator.hasNext()) {
                  FileEntry entry = iterator.next();
                  // Entries whose permissions start with "d" are directories. Local listings are not
                  // passed through isEntryName.
                  if (entry.getPermissions().startsWith("d")) {
                     this.copyDirectory(String.valueOf(sourceDir) + entry.getName(), "", String.valueOf(target) + entry.getName(), folderId);
                  } else {
                     this.copyFile(String.valueOf(sourceDir) + entry.getName(), "", String.valueOf(target) + entry.getName(), folderId, Long.valueOf(entry.getSize()).longValue());
                  }
               }

               if (this.mode == 1 && !this.cancelled && this.failures == failuresBefore) {
                  // Local folders are deleted by path, with a type containing "folder", so
                  // deleteItem uses rm -r.
                  this.deleteItem(sourceDir, "folder/*");
               }

               return true;
            }
         }
      } catch (Exception error) {
         // Any error while checking, creating or listing ends this subtree with one message naming
         // the source; children not yet reached are not copied.
         this.publishProgress(-10.0F, this.activity.getResources().getText(R.string.eCopiarFichero) + source + " " + error.getMessage(), false);
         return false;
      }
   }

   /**
    * Moves within one Dropbox account with a single server call on the target API; the source path
    * loses the source account prefix and the target path loses the target account prefix. A
    * failure returns false and is neither reported nor counted.
    */
   public boolean moveDropboxItem(String source, String target) {
      boolean moved = false;

      try {
         String fromPath = source.replace("dbx://" + ExploradorActivity.sourceDropboxAccount, "");
         String toPath = target.replace("dbx://" + ExploradorActivity.targetDropboxAccount, "");
         ExploradorActivity.targetDropboxApi.move(fromPath, toPath);
         moved = true;
      } catch (com.dropbox.client2.exception.DropboxException error) {
      }

      return moved;
   }

   /**
    * Moves an ssc item into targetId with one updateEntry call; the kind "carpeta" selects the
    * folder operation and any other value the file one. Any status up to 299 counts as success.
    */
   public boolean moveSscItem(String itemId, String targetId, String kind) {
      boolean moved = false;

      try {
         ApiResponse response;
         if (kind.equals("carpeta")) {
            response = CollectionClient.updateEntry(targetId, itemId, "moverCarpeta", ExploradorActivity.sscCredentials);
         } else {
            response = CollectionClient.updateEntry(targetId, itemId, "moverFichero", ExploradorActivity.sscCredentials);
         }

         if (response.getStatusCode() <= 299) {
            moved = true;
         }
      } catch (Exception error) {
      }

      return moved;
   }

   /**
    * Moves a local path with mv, quoting both paths, in the root shell when root mode is on and
    * otherwise in a normal shell.
    */
   public boolean moveFile(String source, String target) {
      boolean result = true;

      try {
         String[] remount = this.activity.remountCommands(target);
         com.stericson.RootTools.execution.CommandCapture shellCommand;
         // The remount wrap is used only when root mode is on and a remount pair exists for the
         // target.
         if (remount != null && ExploradorActivity.rootMode) {
            String command = "mv " + shellQuote(source) + " " + shellQuote(target);
            shellCommand = new com.stericson.RootTools.execution.CommandCapture(0, remount[0], command + "; s=$?", remount[1] + "; (exit $s)");
         } else {
            String command = "mv " + shellQuote(source) + " " + shellQuote(target);
            shellCommand = new com.stericson.RootTools.execution.CommandCapture(0, command);
         }

         if (ExploradorActivity.rootMode) {
            com.stericson.RootTools.RootTools.getShell(true).add(shellCommand).waitForFinish();
         } else {
            com.stericson.RootTools.RootTools.getShell(false).add(shellCommand).waitForFinish();
         }

         // A non-zero exit is reported with eCopiarFichero; a clean exit fills the per-file bar.
         if (shellCommand.exitCode() != 0) {
            this.publishProgress(-10.0F, this.activity.getResources().getText(R.string.eCopiarFichero) + target, false);
         } else {
            this.publishProgress(1.0F, "", false);
            result = false;
         }
      } catch (Exception error) {
         result = false;
      }

      return result;
   }

   /**
    * Moves an ode item by id with a JSON body whose destination is the target folder id; any
    * status up to 299 counts as moved.
    */
   public boolean moveOdeItem(String itemId, String targetId) {
      boolean moved = false;

      try {
         JSONObject request = new JSONObject();
         request.put("destination", targetId);
         ApiResponse response = LiveApi.moveItem(itemId, request, ExploradorActivity.odeToken);
         if (response.getStatusCode() <= 299) {
            moved = true;
         }
      } catch (Exception error) {
      }

      return moved;
   }

   @Override
   protected Object doInBackground(Object... params) {
      // All work runs here on the worker thread; the returned value is always null.
      return this.processItems(params);
   }

   @Override
   protected void onPostExecute(Object result) {
      // Runs on the UI thread with processItems' result, which finishTask ignores.
      this.finishTask((String)result);
   }

   @Override
   protected void onPreExecute() {
      // Builds and shows the progress dialog before any work starts, so the view fields are set
      // before the first progress update arrives. Both bars run from 0 to 100, and the two buttons
      // get their own click listeners.
      AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
      LayoutInflater inflater = this.activity.getLayoutInflater();
      View view = inflater.inflate(R.layout.segundoplano, null);
      assert view != null;
      this.progressText1 = (TextView)view.findViewById(R.id.txtBarraProgreso1);
      this.progressText2 = (TextView)view.findViewById(R.id.txtBarraProgreso2);
      this.progressBar1 = (ProgressBar)view.findViewById(R.id.pbBarraProgreso1);
      this.progressBar1.setMax(100);
      this.progressBar1.setHorizontalFadingEdgeEnabled(true);
      this.progressBar2 = (ProgressBar)view.findViewById(R.id.pbBarraProgreso2);
      this.progressBar2.setMax(100);
      this.percentText1 = (TextView)view.findViewById(R.id.txtPorcentajeBp1);
      this.percentText2 = (TextView)view.findViewById(R.id.txtPorcentajeBp2);
      this.progressBar2.setHorizontalFadingEdgeEnabled(true);
      this.backgroundButton = (Button)view.findViewById(R.id.btnSegundoPlano);
      this.backgroundButton.setOnClickListener(new CopyBackgroundClickListener(this));
      this.cancelButton = (Button)view.findViewById(R.id.btnCancelarSp);
      this.cancelButton.setOnClickListener(new CopyCancelClickListener(this));
      builder.setView(view);
      builder.setTitle(this.activity.getResources().getText(R.string.tProgreso));
      // The two light themes force the inverse background on the dialog.
      if (ExploradorActivity.themeName.equals("luzHolo") || ExploradorActivity.themeName.equals("luzHoloGris")) {
         builder.setInverseBackgroundForced(true);
      }

      // The dialog can't be dismissed with the back key; it closes in finishTask or through its
      // buttons.
      builder.setCancelable(false);
      this.progressDialog = builder.create();
      this.progressDialog.show();
   }

   // Package-visible bridge for the progress listeners; AsyncTask.publishProgress is protected.
   void publishProgress(float f, String s, boolean b) {
      // The failure is counted here on the worker thread, at the moment it is published.
      // onProgressUpdate runs later on the UI thread, so counting there could miss copyDirectory's
      // comparison of failures.
      if (f == -10.0F) {
         ++this.failures;
      }
      super.publishProgress(f, s, b);
   }

   @Override
   protected void onProgressUpdate(Object... values) {
      // While the dialog is hidden, all updates are dropped, error toasts included.
      if (this.progressDialog.isShowing()) {
         // -10 is the error marker: the text is shown as a long toast and neither bar changes.
         if ((Float)values[0] == -10.0F) {
            Context context = this.activity.getApplicationContext();
            if (context != null) {
               Toast.makeText(context, (String)values[1], Toast.LENGTH_LONG).show();
            }
         } else if ((Boolean)values[2]) {
            // An empty text keeps the current label, and -1 changes only the label, not the bar.
            if (!values[1].equals("")) {
               this.progressText1.setText((String)values[1]);
            }

            if ((Float)values[0] != -1.0F) {
               // The fraction is rounded to a whole percent: 0.375 becomes 38, shown as 38/100.
               int percent = Math.round((Float)values[0] * 100.0F);
               this.progressBar1.setProgress(percent);
               this.percentText1.setText(percent + "/100");
            }
         } else {
            if (!values[1].equals("")) {
               this.progressText2.setText((String)values[1]);
            }

            if ((Float)values[0] != -1.0F) {
               int percent = Math.round((Float)values[0] * 100.0F);
               this.progressBar2.setProgress(percent);
               this.percentText2.setText(percent + "/100");
            }
         }
      }

   }
}
