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
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * Keeps all per-run state in instance fields shared by the extractors. An AsyncTask instance can
 * be executed only once, so each extraction needs a new ExtractTask.
 */
class ExtractTask extends AsyncTask {
	/**
	 * The activity that owns the two FTP clients (ftpClient for the destination, sourceFtpClient
	 * for the source), the resources and the refresh methods that showResult calls.
	 */
	final ExploradorActivity activity;
	/**
	 * t1, pb1 and p1 form the upper progress row (entry name and entry count) and t2, pb2 and p2
	 * the lower row (current file and its bytes). All six are bound in onPreExecute and written
	 * only in onProgressUpdate.
	 */
	TextView t1 = null;
	TextView t2 = null;
	TextView p1 = null;
	TextView p2 = null;
	ProgressBar pb1 = null;
	ProgressBar pb2 = null;
	/**
	 * Created and shown in onPreExecute. showResult and onProgressUpdate both branch on
	 * isShowing(): once the dialog is gone, progress updates are dropped and the outcome is
	 * reported as a toast.
	 */
	Dialog dialog;
	/**
	 * Volatile, so a write made on another thread is seen by the copy loops in doInBackground,
	 * which test it after each buffer and before each entry. Every extractor returns !cancel, so a
	 * cancelled run ends as "Error".
	 */
	volatile boolean cancel = false;
	/**
	 * Both flags start true in runExtraction and are cleared when the URL starts with a remote
	 * prefix. The extractors test them before any prefix branch, so a local path never reaches the
	 * SMB, FTP or cloud code.
	 */
	boolean localSource = false;
	boolean localDestination = false;
	com.google.api.services.drive.Drive driveService = null;
	/**
	 * Output for the file being written. It is reassigned for every archive entry and flushed and
	 * closed in that entry's finally block before the next entry opens a new one.
	 */
	BufferedOutputStream bos = null;
	/**
	 * Destination directory from params[2]. Each extractor appends a trailing '/' before it builds
	 * entry paths, so destDir + name always has a separator and replace(destDir, "") yields the
	 * relative path.
	 */
	String destDir = "";
	/**
	 * First holds the number parsed from params[1]. extractRar, extractZip and extractTar then
	 * overwrite it with each entry's size, so numfiles or numfiles2 capture the original value
	 * before their loops start.
	 */
	float totalSize;
	String sourceUrl = "";
	String sourcePath = "";
	String authToken = "";
	/**
	 * Buttons from the segundoplano layout. onPreExecute wires them to
	 * ExtractBackgroundClickListener and ExtractCancelClickListener, each of which receives this
	 * task.
	 */
	Button btnSegundoPlano;
	Button btnCancelar;

	/**
	 * Keeps only the activity. Views come from onPreExecute and the transfer fields from
	 * runExtraction.
	 */
	ExtractTask(ExploradorActivity activity) {
		this.activity = activity;
	}

	/**
	 * Runs on the UI thread through onPostExecute. For "Ok" with the dialog still open, it
	 * dismisses the dialog and refreshes the view that currentMode selects. For "Ok" with the
	 * dialog already gone, it only shows the tDescomprimir toast. Any other result closes the
	 * dialog if it is open and shows eUnzip.
	 */
	protected void showResult(String result) {
		// Application context, checked for null before each toast.
		Context ctx = this.activity.getApplicationContext();
		if (result.equals("Ok")) {
			// Any exception from the database or refresh calls is swallowed here. The dialog is
			// then already dismissed and no message follows.
			try {
				if (dialog.isShowing()) {
					dialog.dismiss();
					// Mode 0 opens ExplorerDatabase, calls deleteTamanosByPrefix(currentPath) and
					// closes it again before openDirectory reloads the same path, so no database
					// handle outlives the refresh.
					if (ExploradorActivity.currentMode == 0) {
						ExploradorActivity.database = new ExplorerDatabase(this.activity, "multiexplorador.db", null, 12);
						ExploradorActivity.database.deleteTamanosByPrefix(ExploradorActivity.currentPath);
						ExploradorActivity.database.closeDatabase();
						this.activity.openDirectory(ExploradorActivity.currentPath);
					} else if (ExploradorActivity.currentMode == 41) {
						this.activity.refreshRemoteList();
					} else if (ExploradorActivity.currentMode == 4) {
						this.activity.refreshCloudList(true);
					} else if (ExploradorActivity.currentMode == 42) {
						// Modes 42 to 47 each set one storageType, 10 to 15 in that order, before
						// refreshCloudList(false). Modes 4 and 41 leave storageType as it is, and
						// any other mode refreshes nothing.
						ExploradorActivity.storageType = 10;
						this.activity.refreshCloudList(false);
					} else if (ExploradorActivity.currentMode == 43) {
						ExploradorActivity.storageType = 11;
						this.activity.refreshCloudList(false);
					} else if (ExploradorActivity.currentMode == 44) {
						ExploradorActivity.storageType = 12;
						this.activity.refreshCloudList(false);
					} else if (ExploradorActivity.currentMode == 45) {
						ExploradorActivity.storageType = 13;
						this.activity.refreshCloudList(false);
					} else if (ExploradorActivity.currentMode == 46) {
						ExploradorActivity.storageType = 14;
						this.activity.refreshCloudList(false);
					} else if (ExploradorActivity.currentMode == 47) {
						ExploradorActivity.storageType = 15;
						this.activity.refreshCloudList(false);
					}
				} else {
					// Reached when the dialog was no longer showing at completion, so the result
					// is reported only as a long toast.
					if (ctx != null) {
						Toast.makeText(ctx, this.activity.getResources().getString(R.string.tDescomprimir), Toast.LENGTH_LONG).show();
					}
				}
			} catch (Exception e) {

			}
		} else {
			// Failure path, including a cancelled run. The dialog is closed if it is still open,
			// then eUnzip is shown.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			if (ctx != null) {
				Toast.makeText(ctx, this.activity.getResources().getString(R.string.eUnzip), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Parses the AsyncTask parameters into fields, decides which ends are local, prepares Dropbox
	 * sessions, then dispatches on the last extension of sourceUrl. An extractor that returns
	 * false gives "Error". Any exception here, such as a non-numeric params[1] or a missing
	 * params[3], is caught and also leaves "Error".
	 */
	protected String runExtraction(Object... params) {
		String result = "Error";
		try {
			// params[0] is the source URL and params[1] a size as a decimal string, which
			// Float.valueOf parses and rejects with NumberFormatException. params[2] is the
			// destination directory, and params[3] is a token String or a Drive service depending
			// on the source.
			sourceUrl = (String) params[0];
			totalSize = Float.valueOf((String) params[1]);
			destDir = (String) params[2];
			if (sourceUrl.startsWith("ssc://") || sourceUrl.startsWith("ode://")) {
				sourcePath = sourceUrl;
				sourceUrl = sourceUrl.substring(0, sourceUrl.lastIndexOf(";"));
				sourcePath = sourcePath.replace(sourceUrl + ";", "");
				authToken = (String) params[3];
			} else if (sourceUrl.startsWith("gdv://")) {
				sourcePath = sourceUrl;
				sourceUrl = sourceUrl.substring(0, sourceUrl.lastIndexOf(";"));
				sourcePath = sourcePath.replace(sourceUrl + ";", "");
				// A params[3] that is not a Drive instance throws ClassCastException here, and the
				// run ends as "Error".
				driveService = (com.google.api.services.drive.Drive) params[3];
			}
			// Text after the last '.', lower-cased with ExploradorActivity.locale:
			// "/sdcard/a.TAR.GZ" gives "gz". With no '.', lastIndexOf is -1 and the whole URL is
			// taken, which matches no branch below.
			String extension = sourceUrl.substring(sourceUrl.lastIndexOf(".") + 1).toLowerCase(ExploradorActivity.locale);
			this.localSource = true;
			this.localDestination = true;
			// The source FTP test uses sourceFtpPrefix while the destination test below uses
			// ftpPrefix. The two can differ while a separate source connection is set up, and the
			// extractors' finally blocks set them equal again after a source-FTP run.
			if (sourceUrl.startsWith("smb://") || sourceUrl.startsWith(ExploradorActivity.sourceFtpPrefix) ||
					sourceUrl.startsWith("dbx://") || sourceUrl.startsWith("ssc://") || sourceUrl.startsWith("ode://") || sourceUrl.startsWith("gdv://")) {
				this.localSource = false;
			}
			if (destDir.startsWith("smb://") || destDir.startsWith(ExploradorActivity.ftpPrefix) ||
					destDir.startsWith("dbx://") || destDir.startsWith("ssc://") || destDir.startsWith("ode://") || destDir.startsWith("gdv://")) {
				this.localDestination = false;
			}
			if (sourceUrl.startsWith("dbx://") || destDir.startsWith("dbx://")) {
				com.dropbox.client2.session.AccessTokenPair accessToken = new com.dropbox.client2.session.AccessTokenPair(ExploradorActivity.dropboxTokenKey, ExploradorActivity.dropboxTokenSecret);
				ExploradorActivity.dropboxApi.getSession().setAccessTokenPair(accessToken);
				if (ExploradorActivity.sourceDropboxAccount.equals(ExploradorActivity.dropboxAccount)) {
					ExploradorActivity.sourceDropboxApi = ExploradorActivity.dropboxApi;
				} else {
					ExploradorActivity.connectSourceDropbox(ExploradorActivity.sourceDropboxTokenKey, ExploradorActivity.sourceDropboxTokenSecret, false);
				}
			}
			// An extension that matches none of these branches falls through and still returns
			// "Ok" without extracting anything.
			if (extension.equalsIgnoreCase("zip")) {
				if (!this.extractZip()) return "Error";
			} else if (extension.equalsIgnoreCase("tgz")) {
				if (!this.extractTar("tar.gz")) return "Error";
			} else if (extension.equalsIgnoreCase("tbz2")) {
				if (!this.extractTar("tar.bz2")) return "Error";
			} else if (extension.equalsIgnoreCase("gz")) {
				// Drops ".gz" (3 characters) to look one extension further back. "a.tar.gz"
				// becomes "a.tar", which gives "tar" and a tar.gz extraction. "notes.gz" becomes
				// "notes", which has no '.', so the whole name is compared and extractBz2Gz("gz")
				// runs.
				String sourceUrlTest = sourceUrl.substring(0, sourceUrl.length() - 3);
				String extension2 = sourceUrlTest.substring(sourceUrlTest.lastIndexOf(".") + 1).toLowerCase(ExploradorActivity.locale);
				if (extension2.equalsIgnoreCase("tar")) {
					if (!this.extractTar("tar.gz")) return "Error";
				} else {
					if (!this.extractBz2Gz("gz")) return "Error";
				}
			} else if (extension.equalsIgnoreCase("tar")) {
				if (!this.extractTar("tar")) return "Error";
			} else if (extension.equalsIgnoreCase("bz2")) {
				// Same test for ".bz2", removing 4 characters: "a.tar.bz2" becomes "a.tar" and
				// goes to extractTar("tar.bz2").
				String sourceUrlTest = sourceUrl.substring(0, sourceUrl.length() - 4);
				String extension2 = sourceUrlTest.substring(sourceUrlTest.lastIndexOf(".") + 1).toLowerCase(ExploradorActivity.locale);
				if (extension2.equalsIgnoreCase("tar")) {
					if (!this.extractTar("tar.bz2")) return "Error";
				} else {
					if (!this.extractBz2Gz("bz2")) return "Error";
				}
			} else if (extension.equalsIgnoreCase("rar")) {
				if (!this.extractRar()) return "Error";
			}
			result = "Ok";
		} catch (Exception e) {

		}
		return result;
	}

	/**
	 * Extracts a RAR archive with junrar. A remote archive is first copied whole into tempDir,
	 * because Archive is built from a File. Every FileHeader is then visited in order: directory
	 * headers create folders at the destination, and file headers are streamed to a local or
	 * remote output, with cloud targets uploaded from a temp file. Returns true only when the loop
	 * ends without cancel, and any Throwable, errors included, gives false.
	 */
	public boolean extractRar() {
		// 2048-byte buffer shared by the download copy and every entry copy.
		byte[] b = new byte[2048];
		int read;
		BufferedOutputStream output2 = null;
		BufferedInputStream input2 = null;
		// Starts from one of three folder fields chosen by currentMode and storageType. The cloud
		// branches below reassign it for each file entry to the folder that file is uploaded into.
		String destDir2 = ExploradorActivity.sugarSyncFolder;
		if (ExploradorActivity.currentMode == 4 && ExploradorActivity.storageType == 14) {
			destDir2 = ExploradorActivity.liveFolder;
		} else if (ExploradorActivity.currentMode == 4 && ExploradorActivity.storageType == 15) {
			destDir2 = ExploradorActivity.driveFolder;
		}
		boolean result = false;
		try {
			// totalzip is the header count used as the denominator of the upper bar, and filesList
			// is iterated in archive order.
			List<com.github.junrar.rarfile.FileHeader> filesList = null;
			com.github.junrar.Archive ra = null;
			long totalzip = 0;
			// Remote archives are first copied to the temporary folder, the RAR reader needs a local file
			if (this.localSource) {
				File f1 = new File(sourceUrl);
				ra = new com.github.junrar.Archive(f1);
				filesList = ra.getFileHeaders();
				totalzip = filesList.size();
			} else if (sourceUrl.startsWith("smb://")) {
				jcifs.smb.SmbFile from = new jcifs.smb.SmbFile(sourceUrl, ExploradorActivity.smbAuth);
				File f1 = new File(ExploradorActivity.tempDir, ExploradorActivity.getFileName(sourceUrl));
				// The -1 fraction leaves the upper bar as it is while its label changes to
				// tCargando for the time of the download.
				publishProgress(-1f, this.activity.getResources().getString(R.string.tCargando), true);
				input2 = new BufferedInputStream(from.getInputStream());
				output2 = new BufferedOutputStream(new FileOutputStream(f1));
				try {
					// The copy stops at end of stream or when cancel is set. The finally block
					// flushes and closes both streams either way, so a cancelled download leaves a
					// partial file in tempDir.
					while ((read = input2.read(b, 0, 2048)) != -1 && !cancel) {
						output2.write(b, 0, read);
					}
				} finally {
					output2.flush();
					output2.close();
					input2.close();
				}
				ra = new com.github.junrar.Archive(f1);
				filesList = ra.getFileHeaders();
				totalzip = filesList.size();
			} else if (sourceUrl.startsWith(ExploradorActivity.sourceFtpPrefix)) {
				String sourceUrlTemp = sourceUrl.replace(ExploradorActivity.sourceFtpPrefix + ExploradorActivity.sourceFtpHost + "/", "");
				publishProgress(-1f, this.activity.getResources().getString(R.string.tCargando), true);
				output2 = new BufferedOutputStream(new FileOutputStream(new File(ExploradorActivity.tempDir, ExploradorActivity.getFileName(sourceUrl))));
				// retrieveFile copies the whole remote file into output2 and finishes the FTP
				// transfer itself, so no completePendingCommand call is needed here, unlike the
				// stream-based readers in the other extractors.
				this.activity.sourceFtpClient.retrieveFile(sourceUrlTemp, output2);
				output2.flush();
				output2.close();
				File f1 = new File(ExploradorActivity.tempDir, ExploradorActivity.getFileName(sourceUrl));
				ra = new com.github.junrar.Archive(f1);
				filesList = ra.getFileHeaders();
				totalzip = filesList.size();
			} else if (sourceUrl.startsWith("dbx://")) {
				publishProgress(-1f, this.activity.getResources().getString(R.string.tCargando), true);
				output2 = new BufferedOutputStream(new FileOutputStream(new File(ExploradorActivity.tempDir, ExploradorActivity.getFileName(sourceUrl))));
				try {
					ExploradorActivity.sourceDropboxApi.getFile(sourceUrl.replace("dbx://" + ExploradorActivity.sourceDropboxAccount, ""), null, output2, null);
				} finally {
					if (output2 != null) {
						try {
							output2.flush();
							output2.close();
						} catch (IOException e) {
						}
					}
				}
				File f1 = new File(ExploradorActivity.tempDir, ExploradorActivity.getFileName(sourceUrl));
				ra = new com.github.junrar.Archive(f1);
				filesList = ra.getFileHeaders();
				totalzip = filesList.size();
			} else if (sourceUrl.startsWith("ssc://")) {
				File f1 = new File(ExploradorActivity.tempDir, ExploradorActivity.getFileName(sourceUrl));
				publishProgress(-1f, this.activity.getResources().getString(R.string.tCargando), true);
				// Same download-then-open pattern as the SMB branch, but the bytes come from
				// CollectionClient.downloadStream with sourcePath and authToken.
				input2 = new BufferedInputStream(CollectionClient.downloadStream(sourcePath, authToken));
				output2 = new BufferedOutputStream(new FileOutputStream(f1));
				try {
					while ((read = input2.read(b, 0, 2048)) != -1 && !cancel) {
						output2.write(b, 0, read);
					}
				} finally {
					output2.flush();
					output2.close();
					input2.close();
				}
				ra = new com.github.junrar.Archive(f1);
				filesList = ra.getFileHeaders();
				totalzip = filesList.size();
			} else if (sourceUrl.startsWith("ode://")) {
				File f1 = new File(ExploradorActivity.tempDir, ExploradorActivity.getFileName(sourceUrl));
				publishProgress(-1f, this.activity.getResources().getString(R.string.tCargando), true);
				input2 = new BufferedInputStream(LiveApi.downloadFile(sourcePath, ExploradorActivity.liveToken));
				output2 = new BufferedOutputStream(new FileOutputStream(f1));
				try {
					while ((read = input2.read(b, 0, 2048)) != -1 && !cancel) {
						output2.write(b, 0, read);
					}
				} finally {
					output2.flush();
					output2.close();
					input2.close();
				}
				ra = new com.github.junrar.Archive(f1);
				filesList = ra.getFileHeaders();
				totalzip = filesList.size();
			} else if (sourceUrl.startsWith("gdv://")) {
				File f1 = new File(ExploradorActivity.tempDir, ExploradorActivity.getFileName(sourceUrl));
				publishProgress(-1f, this.activity.getResources().getString(R.string.tCargando), true);
				input2 = new BufferedInputStream(DriveHelper.downloadStream(sourcePath, driveService));
				output2 = new BufferedOutputStream(new FileOutputStream(f1));
				try {
					while ((read = input2.read(b, 0, 2048)) != -1 && !cancel) {
						output2.write(b, 0, read);
					}
				} finally {
					output2.flush();
					output2.close();
					input2.close();
				}
				ra = new com.github.junrar.Archive(f1);
				filesList = ra.getFileHeaders();
				totalzip = filesList.size();
			}
			// Ensures destDir + entry name always has a separator.
			if (!destDir.endsWith("/")) destDir = destDir + "/";
			try {
				// Buffers between progress reports for one entry. It starts at 5 and is raised
				// only for entries above 1 MiB. Because it is declared outside the loop, a raised
				// value stays for later, smaller entries.
				int rate = 5;
				long filesIterator = 0;
				// Taken from params[1] before totalSize is overwritten per entry. It is the size
				// fallback for entries whose getFullUnpackSize() is -1.
				long numfiles = (long) totalSize;
				for (com.github.junrar.rarfile.FileHeader entry : filesList) {
					if (cancel) break;
					String filename;
					// The name comes from getFileNameW() when both isFileHeader() and isUnicode() are true,
					// otherwise from getFileNameString().
					// Backslashes become '/' in both the label and the target path.
					if (entry.isFileHeader() && entry.isUnicode()) {
						// The fraction uses the index before it is incremented, so of 4 entries
						// the first shows 0/4 = 0 and the last 3/4 = 0.75, shown as 75/100.
						publishProgress(((float) filesIterator / totalzip), entry.getFileNameW().replace('\\', '/'), true);
						filename = destDir + entry.getFileNameW().replace('\\', '/');
						filesIterator++;
					} else {
						publishProgress(((float) filesIterator / totalzip), entry.getFileNameString().replace('\\', '/'), true);
						filename = destDir + entry.getFileNameString().replace('\\', '/');
						filesIterator++;
					}
					// filename.substring(destDir.length()) recovers the archive-relative name
					// after backslash conversion. An entry named "..\x" becomes "../x" and is
					// skipped before any folder or file is created. Skipped entries still count in
					// filesIterator.
					if (leavesDestination(filename.substring(destDir.length()))) continue;
					File file = null;
					jcifs.smb.SmbFile toFile = null;
					org.apache.commons.net.ftp.FTPFile stfile = null;
					if (this.localDestination) {
						file = new File(filename);
					} else if (destDir.startsWith("smb://")) {
						toFile = new jcifs.smb.SmbFile(filename, ExploradorActivity.smbAuth);
					} else if (destDir.startsWith(ExploradorActivity.ftpPrefix)) {
						// Looks up the FTP target. With ftpMlst set, a single mlistFile() lookup is used.
						// Otherwise listFiles() must return a non-empty array, and its first element is
						// taken. A null stfile makes directory entries create their path.
						if (ExploradorActivity.ftpMlst) {
							stfile = this.activity.ftpClient.mlistFile(
									filename.replace(ExploradorActivity.ftpPrefix + ExploradorActivity.ftpHost + "/", ""));
						} else {
							org.apache.commons.net.ftp.FTPFile[] fileHandles = this.activity.ftpClient.listFiles(
									filename.replace(ExploradorActivity.ftpPrefix + ExploradorActivity.ftpHost + "/", ""));
							if (fileHandles != null && fileHandles.length > 0) {
								// listFiles is called a second time and its first element taken. A
								// null or empty first answer leaves stfile null, which the
								// directory branch reads as missing.
								stfile = this.activity.ftpClient.listFiles(filename
										.replace(ExploradorActivity.ftpPrefix + ExploradorActivity.ftpHost + "/", ""))[0];
							}
						}
					}
					// Directory headers only create folders. File headers open an output, copy the
					// data and, for cloud targets, upload and delete the temp file.
					if (entry.isDirectory()) {
						if (this.localDestination) {
							// The result of mkdirs is not acted on. A file entry inside the folder
							// runs its own parent mkdirs before opening its output.
							if (!file.exists() && !file.mkdirs()) {
							}
						} else {
							if (destDir.startsWith("smb://")) {
								if (!toFile.exists()) {
									toFile.mkdirs();
								}
							} else if (destDir.startsWith(ExploradorActivity.ftpPrefix)) {
								if (stfile == null) {
									// Creates the path one prefix at a time: "a/b/c" calls
									// makeDirectory("a/"), makeDirectory("a/b/"), makeDirectory("a/b/c/").
									String[] pathSplit = filename
											.replace(ExploradorActivity.ftpPrefix + ExploradorActivity.ftpHost + "/",
													"")
											.split("/");
									if (pathSplit.length > 0) {
										String currentPath = "";
										for (String currentDir : pathSplit) {
											currentPath += currentDir + "/";
											this.activity.ftpClient.makeDirectory(currentPath);
										}
									}
								}
							} else if (destDir.startsWith("dbx://")) {
								try {
									// createFolder runs for every directory header without an
									// existence check first, and any exception it throws is
									// ignored so extraction goes on.
									ExploradorActivity.dropboxApi.createFolder(
											filename.replace("dbx://" + ExploradorActivity.dropboxAccount, ""));
								} catch (com.dropbox.client2.exception.DropboxException dropboxError) {
								} catch (Exception e) {
								}
							} else if (destDir.startsWith("ssc://")) {
								// Walks the entry path one segment at a time, starting at
								// sugarSyncFolder. For each level the collection is listed and an
								// XPath union collects folder displayName and ref texts. A union
								// returns nodes in document order, so the list alternates name,
								// ref when each collection element has displayName before ref,
								// which the step-by-2 loop relies on. Missing folders are created,
								// and their Location header becomes the next parent.
								String[] pathSplit = filename.replace(destDir, "").split("/");
								if (pathSplit.length > 0) {
									String currentRef = ExploradorActivity.sugarSyncFolder;
									for (String currentDir : pathSplit) {
										ApiResponse resp = ExploradorActivity
												.listCollection(currentRef, authToken);
										// If listing fails, this level is skipped and currentRef
										// stays at the parent, so the next segment is looked up
										// one level higher.
										if (resp.getStatusCode() <= 299) {
											List<String> refs = XmlQuery.query(resp.getBody(),
													"/collectionContents/collection[@type=\"folder\"]/displayName/text() | /collectionContents/collection[@type=\"folder\"]/ref/text()");
											int c = refs.size();
											if (c == 0 || (c > 0 && !refs.contains(currentDir))) {
												resp = CollectionClient.createFolder(currentRef, currentDir,
														authToken);
												// A failed creation returns false at once. The
												// enclosing finally still closes the archive,
												// deletes the temp copy and resets the source FTP
												// state.
												if (resp.getStatusCode() > 299) return false;
												else {
													currentRef = resp.getHeader("Location").getValue();
												}
											} else {
												for (int i = 0; i < c; i += 2) {
													if (refs.get(i).equals(currentDir)) {
														currentRef = refs.get(i + 1);
														break;
													}
												}
											}
										}
									}
								}
							} else if (destDir.startsWith("ode://")) {
								// Same walk with folder ids. findFolderId looks for the segment
								// under currentCid, and a missing segment is created from the JSON
								// body {"name": segment}. optString returns "" when the response
								// has no id.
								String[] pathSplit = filename.replace(destDir, "").split("/");
								if (pathSplit.length > 0) {
									String currentCid = ExploradorActivity.liveFolder;
									for (String currentDir : pathSplit) {
										String cid =
												LiveApi.findFolderId(currentDir, currentCid,
														authToken);
										if (cid == null) {
											JSONObject folder = new JSONObject();
											folder.put("name", currentDir);
											ApiResponse resp =
													LiveApi.createFolder(folder, currentCid,
															authToken);
											// A failed creation leaves currentCid at the parent,
											// so the deeper segments are created there.
											if (resp.getStatusCode() <= 299) {
												currentCid =
														resp.getJson().optString("id");
											}
										} else {
											currentCid = cid;
										}
									}
								}
							} else if (destDir.startsWith("gdv://")) {
								// Same walk through DriveHelper. findFileInFolder returns the
								// existing child or null, and createFolder returns the new folder
								// or null, which leaves currentCid unchanged.
								String[] pathSplit = filename.replace(destDir, "").split("/");
								if (pathSplit.length > 0) {
									String currentCid = ExploradorActivity.driveFolder;
									for (String currentDir : pathSplit) {
										com.google.api.services.drive.model.File newDir =
												DriveHelper.findFileInFolder(currentDir,
														currentCid,
														driveService);
										if (newDir != null) {
											currentCid = newDir.getId();
										} else {
											newDir = DriveHelper
													.createFolder(currentDir, currentCid, driveService);
											if (newDir != null) {
												currentCid = newDir.getId();
											}
										}
									}
								}
							}
						}
					} else {
						if (this.localDestination) {
							// Creates the missing parent folders for archives that list a file
							// before its directory or have no directory headers at all.
							File parent = file.getParentFile();
							if ((parent != null) && !parent.exists() && !parent.mkdirs()) {
							}
							bos = new BufferedOutputStream(new FileOutputStream(file), 2048);
						} else {
							if (destDir.startsWith("smb://")) {
								// SMB counterpart: the parent of the target is created before
								// getOutputStream opens the file.
								jcifs.smb.SmbFile parentDir = new jcifs.smb.SmbFile(toFile.getParent(), ExploradorActivity.smbAuth);
								if (parentDir != null && !parentDir.exists()) {
									parentDir.mkdirs();
								}
								bos = new BufferedOutputStream(toFile.getOutputStream(), 2048);
							} else if (destDir.startsWith(ExploradorActivity.ftpPrefix)) {
								String st = filename
										.replace(ExploradorActivity.ftpPrefix + ExploradorActivity.ftpHost + "/", "");
								// Makes sure the parent path exists, using the same
								// prefix-by-prefix makeDirectory() calls, before storeFileStream(st) opens the remote
								// output.
								if (ExploradorActivity.ftpMlst) {
									if (this.activity.ftpClient.mlistFile(ExploradorActivity.getParentPath(st)) == null) {
										String[] pathSplit = ExploradorActivity.getParentPath(st).split("/");
										if (pathSplit.length > 0) {
											String currentPath = "";
											for (String currentDir : pathSplit) {
												currentPath += currentDir + "/";
												this.activity.ftpClient.makeDirectory(currentPath);
											}
										}
									}
								} else {
									org.apache.commons.net.ftp.FTPFile[] fileHandles = this.activity.ftpClient.listFiles(ExploradorActivity.getParentPath(st));
									if (fileHandles == null || fileHandles.length == 0) {
										String[] pathSplit = ExploradorActivity.getParentPath(st).split("/");
										if (pathSplit.length > 0) {
											String currentPath = "";
											for (String currentDir : pathSplit) {
												currentPath += currentDir + "/";
												this.activity.ftpClient.makeDirectory(currentPath);
											}
										}
									}
								}
								bos = new BufferedOutputStream(this.activity.ftpClient.storeFileStream(st), 2048);
							} else if (destDir.startsWith("dbx://")) {
								// metadata() on the parent checks that it exists. A
								// DropboxServerException whose error field is 400 makes the parent
								// get created, and any other exception is ignored. The data then
								// goes to a temp file under getFileName(filename) and is uploaded
								// later.
								try {
									ExploradorActivity.dropboxApi
											.metadata(ExploradorActivity.getParentPath(filename)
															.replace("dbx://" + ExploradorActivity.dropboxAccount, ""), 1,
													null, false, null);
								} catch (com.dropbox.client2.exception.DropboxServerException dropboxError) {
									if (dropboxError.error == 400) {
										ExploradorActivity.dropboxApi.createFolder(ExploradorActivity.getParentPath(filename)
												.replace("dbx://" + ExploradorActivity.dropboxAccount, ""));
									}
								} catch (Exception e) {
								}
								bos = new BufferedOutputStream(new FileOutputStream(
										new File(ExploradorActivity.tempDir,
												ExploradorActivity.getFileName(filename))), 2048);
							} else if (destDir.startsWith("ssc://")) {
								// st is the path below destDir and previousSt is st without its
								// file-name part. If getFileName(st) is "a.txt", "docs/a.txt"
								// gives "docs/" and then "docs". A top-level file leaves
								// previousSt empty and is uploaded straight into sugarSyncFolder.
								// destDir2 is reset for each entry, so every lookup starts at the
								// root folder.
								String st = filename.replace(destDir, "");
								String previousSt =
										st.replace(ExploradorActivity.getFileName(st), "");
								destDir2 = ExploradorActivity.sugarSyncFolder;
								if (previousSt.endsWith("/")) previousSt = previousSt.substring(0,
										previousSt.length() - 1);
								if (!previousSt.equals("")) {
									String[] pathSplit = previousSt.split("/");
									if (pathSplit.length > 0) {
										for (String currentDir : pathSplit) {
											ApiResponse resp =
													ExploradorActivity.listCollection(destDir2,
															authToken);
											if (resp.getStatusCode() <= 299) {
												List<String> refs = XmlQuery.query(resp.getBody(),
														"/collectionContents/collection[@type=\"folder\"]/displayName/text() | /collectionContents/collection[@type=\"folder\"]/ref/text()");
												int c = refs.size();
												if (c == 0 || (c > 0 && !refs.contains(currentDir))) {
													resp = CollectionClient
															.createFolder(destDir2, currentDir,
																	authToken);
													if (resp.getStatusCode() > 299) return false;
													else {
														destDir2 = resp.getHeader("Location").getValue();
													}
												} else {
													for (int i = 0; i < c; i += 2) {
														if (refs.get(i).equals(currentDir)) {
															destDir2 = refs.get(i + 1);
															break;
														}
													}
												}
											}
										}
									}
								}
								bos = new BufferedOutputStream(new FileOutputStream(
										new File(ExploradorActivity.tempDir,
												ExploradorActivity.getFileName(filename))), 2048);
							} else if (destDir.startsWith("ode://")) {
								String st = filename.replace(destDir, "");
								String previousSt =
										st.replace(ExploradorActivity.getFileName(st), "");
								// Same parent resolution through LiveApi, starting from
								// liveFolder. destDir2 ends as the id of the deepest folder and is
								// the upload target for this entry.
								destDir2 = ExploradorActivity.liveFolder;
								if (previousSt.endsWith("/")) previousSt = previousSt.substring(0,
										previousSt.length() - 1);
								if (!previousSt.equals("")) {
									String[] pathSplit = previousSt.split("/");
									if (pathSplit.length > 0) {
										for (String currentDir : pathSplit) {
											String cid =
													LiveApi.findFolderId(currentDir, destDir2,
															authToken);
											if (cid == null) {
												JSONObject folder = new JSONObject();
												folder.put("name", currentDir);
												ApiResponse resp =
														LiveApi.createFolder(folder,
																destDir2, authToken);
												if (resp.getStatusCode() <= 299) {
													destDir2 = resp.getJson().optString("id");
												}
											} else {
												destDir2 = cid;
											}
										}
									}
								}
								bos = new BufferedOutputStream(new FileOutputStream(
										new File(ExploradorActivity.tempDir,
												ExploradorActivity.getFileName(filename))), 2048);
							} else if (destDir.startsWith("gdv://")) {
								String st = filename.replace(destDir, "");
								String previousSt =
										st.replace(ExploradorActivity.getFileName(st), "");
								// Same parent resolution through DriveHelper, starting from
								// driveFolder. destDir2 ends as the Drive id of the deepest folder
								// found or created.
								destDir2 = ExploradorActivity.driveFolder;
								if (previousSt.endsWith("/")) previousSt = previousSt.substring(0,
										previousSt.length() - 1);
								if (!previousSt.equals("")) {
									String[] pathSplit = previousSt.split("/");
									if (pathSplit.length > 0) {
										for (String currentDir : pathSplit) {
											com.google.api.services.drive.model.File newDir =
													DriveHelper.findFileInFolder(currentDir,
															destDir2,
															driveService);
											if (newDir != null) {
												destDir2 = newDir.getId();
											} else {
												newDir = DriveHelper
														.createFolder(currentDir, destDir2,
																driveService);
												if (newDir != null) {
													destDir2 = newDir.getId();
												}
											}
										}
									}
								}
								bos = new BufferedOutputStream(new FileOutputStream(
										new File(ExploradorActivity.tempDir,
												ExploradorActivity.getFileName(filename))), 2048);
							}
						}
						int progtemp = 0;
						int ncount = 0;
						// The fallback value is numfiles * 10, for example 20480 when params[1]
						// was "2048".
						totalSize = entry.getFullUnpackSize();
						BufferedInputStream input = new BufferedInputStream(ra.getInputStream(entry));
						if (totalSize == -1) totalSize = numfiles * 10;
						publishProgress(-1f, filename, false);
						// A 5 MiB entry gives 20 * (5242880 / 1048576) = 100, so the lower bar
						// moves every 100 buffers of up to 2048 bytes. An entry of at most 1 MiB
						// keeps the current rate.
						if (totalSize > 1048576) {
							rate = (int) (20 * (totalSize / 1048576));
						}
						try {
							while ((read = input.read(b, 0, 2048)) != -1 && !cancel) {
								bos.write(b, 0, read);
								progtemp += read;
								if (ncount % rate == 0) {
									// Float division because totalSize is a float: 1048576 bytes
									// copied of a 4194304-byte entry send 0.25, shown as 25/100.
									publishProgress(progtemp / totalSize, "", false);
								}
								ncount++;
							}
						} finally {
							// Runs even if a read or write throws. The output is closed and, for
							// cloud targets, the temp file is still uploaded and deleted before
							// the exception leaves the loop.
							bos.flush();
							bos.close();
							input.close();
							if (this.destDir.startsWith(ExploradorActivity.ftpPrefix)) {
								// Called after every stream opened with storeFileStream() is closed, including
								// when the copy threw.
								this.activity.ftpClient.completePendingCommand();
							}
							// Cloud destinations receive the temporary file, which is deleted afterwards
							if (this.destDir.startsWith("dbx://")) {
								File cfile = new File(ExploradorActivity.tempDir,
										ExploradorActivity.getFileName(filename));
								// putFile receives the target path inside the account and the temp
								// file length. The listener is given this task so it can report
								// through publishProgress.
								input = new BufferedInputStream(new FileInputStream(cfile));
								ExploradorActivity.dropboxApi.putFile(
										filename.replace("dbx://" + ExploradorActivity.dropboxAccount, ""),
										input, cfile.length(), null,
										new ExtractRarDropboxProgressListener(this));
								input.close();
								if (!cfile.delete()) {
								}
							} else if (destDir.startsWith("ssc:/")) {
								String n = ExploradorActivity.getFileName(filename);
								File cfile = new File(ExploradorActivity.tempDir, n);
								input = new BufferedInputStream(new FileInputStream(cfile));
								// getMimeType returns an array, and its first element is sent as
								// the content type.
								String[] mime = ExploradorActivity.getMimeType(n);
								CollectionClient.uploadToCollection(input, cfile.length(), destDir2, n, mime[0],
										authToken, new ExtractRarSugarSyncProgressListener(this, rate));
								input.close();
								if (!cfile.delete()) {
								}
							} else if (destDir.startsWith("ode:/")) {
								String n = ExploradorActivity.getFileName(filename);
								File cfile = new File(ExploradorActivity.tempDir, n);
								input = new BufferedInputStream(new FileInputStream(cfile));
								LiveApi.uploadToFolder(input, cfile.length(), destDir2, n,
										authToken, new ExtractRarOneDriveProgressListener(this,
												rate));
								input.close();
								if (!cfile.delete()) {
								}
							} else if (destDir.startsWith("gdv:/")) {
								String n = ExploradorActivity.getFileName(filename);
								File cfile = new File(ExploradorActivity.tempDir, n);
								input = new BufferedInputStream(new FileInputStream(cfile));
								String[] mime = ExploradorActivity.getMimeType(n);
								DriveHelper.uploadFile(input, cfile.length(), destDir2, n, mime[0],
										driveService, new ExtractRarDriveProgressListener(this));
								input.close();
								if (!cfile.delete()) {
								}
							}
						}
					}
				}
			} finally {
				// The source FTP state is reset even on failure. sourceFtpHost becomes "none" and
				// sourceFtpPrefix falls back to ftpPrefix for later tasks. A remote archive's copy
				// in tempDir is deleted.
				ra.close();
				if (!this.localSource) {
					new File(ExploradorActivity.tempDir, ExploradorActivity.getFileName(sourceUrl)).delete();
				}
				if (sourceUrl.startsWith(ExploradorActivity.sourceFtpPrefix)) {
					this.activity.sourceFtpClient.logout();
					this.activity.sourceFtpClient.disconnect();
					ExploradorActivity.sourceFtpHost = "none";
					ExploradorActivity.sourceFtpPrefix = ExploradorActivity.ftpPrefix;
				}
			}
			// An exception anywhere above skips this line, so the method returns false. After a
			// normal loop the result is simply whether cancel was set.
			result = !cancel;
		} catch (Throwable e) {
		}
		return result;
	}

	/**
	 * Decompresses a single-file .bz2 or .gz stream with Commons Compress into one output named
	 * after the source without its compression suffix. Exactly one of input and input2 is opened,
	 * chosen by format, and the copy loop reads that one. The outer finally closes the streams,
	 * finishes and resets source FTP, and for cloud destinations uploads the temp file to a root
	 * folder field and then deletes it.
	 */
	public boolean extractBz2Gz(String format) {
		// input carries bzip2 data and input2 gzip data. The other one stays null, which the null
		// checks in finally rely on.
		org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream input = null;
		org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream input2 = null;
		int read;
		byte[] b = new byte[2048];
		String f1 = null;
		String f2 = null;
		BufferedInputStream input3;
		boolean result = false;
		try {
			if (!destDir.endsWith("/")) destDir = destDir + "/";
			try {
				if (this.localSource) {
					if (format.equals("bz2")) {
						input = new org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream(
								new BufferedInputStream(new FileInputStream(sourceUrl), 2048));
					} else {
						input2 = new org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream(
								new BufferedInputStream(new FileInputStream(sourceUrl), 2048));
					}
				} else if (sourceUrl.startsWith("smb://")) {
					jcifs.smb.SmbFile from = new jcifs.smb.SmbFile(sourceUrl, ExploradorActivity.smbAuth);
					if (format.equals("bz2")) {
						input = new org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream(
								new BufferedInputStream(from.getInputStream(), 2048));
					} else {
						input2 = new org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream(
								new BufferedInputStream(from.getInputStream(), 2048));
					}
				} else if (sourceUrl.startsWith(ExploradorActivity.sourceFtpPrefix)) {
					String sourceUrlTemp = sourceUrl.replace(ExploradorActivity.sourceFtpPrefix + ExploradorActivity.sourceFtpHost + "/", "");
					if (format.equals("bz2")) {
						// retrieveFileStream leaves the FTP command open. The outer finally closes
						// the stream and only then calls completePendingCommand before logout.
						input = new org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream(
								new BufferedInputStream(activity.sourceFtpClient.retrieveFileStream(sourceUrlTemp), 2048));
					} else {
						input2 = new org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream(
								new BufferedInputStream(activity.sourceFtpClient.retrieveFileStream(sourceUrlTemp), 2048));
					}
				} else if (sourceUrl.startsWith("dbx://")) {
					String sourceUrlTemp = sourceUrl.replace("dbx://" + ExploradorActivity.sourceDropboxAccount, "");
					if (format.equals("bz2")) {
						input = new org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream(new BufferedInputStream(
								ExploradorActivity.sourceDropboxApi.getFileStream(sourceUrlTemp, null), 2048));
					} else {
						input2 = new org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream(new BufferedInputStream(
								ExploradorActivity.sourceDropboxApi.getFileStream(sourceUrlTemp, null), 2048));
					}
				} else if (sourceUrl.startsWith("ssc://")) {
					if (format.equals("bz2")) {
						input = new org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream(
								new BufferedInputStream(CollectionClient.downloadStream(sourcePath, authToken), 2048));
					} else {
						input2 = new org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream(
								new BufferedInputStream(CollectionClient.downloadStream(sourcePath, authToken), 2048));
					}
				} else if (sourceUrl.startsWith("ode://")) {
					if (format.equals("bz2")) {
						input = new org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream(
								new BufferedInputStream(LiveApi.downloadFile(sourcePath, authToken), 2048));
					} else {
						input2 = new org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream(
								new BufferedInputStream(LiveApi.downloadFile(sourcePath, authToken), 2048));
					}
				} else if (sourceUrl.startsWith("gdv://")) {
					if (format.equals("bz2")) {
						input = new org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream(
								new BufferedInputStream(DriveHelper.downloadStream(sourcePath, driveService), 2048));
					} else {
						input2 = new org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream(
								new BufferedInputStream(DriveHelper.downloadStream(sourcePath, driveService), 2048));
					}
				}
				// getFileName(sourceUrl) loses 4 characters for bz2 or 3 for gz, so
				// "report.csv.gz" becomes "report.csv". The name goes directly into destDir and no
				// subfolders are involved.
				f1 = ExploradorActivity.getFileName(sourceUrl);
				if (format.equals("bz2")) {
					f1 = f1.substring(0, f1.length() - 4);
				} else {
					f1 = f1.substring(0, f1.length() - 3);
				}
				f2 = destDir + f1;
				if (this.localDestination) {
					bos = new BufferedOutputStream(new FileOutputStream(new File(f2)), 2048);
				} else if (destDir.startsWith("smb://")) {
					jcifs.smb.SmbFile to = new jcifs.smb.SmbFile(f2, ExploradorActivity.smbAuth);
					bos = new BufferedOutputStream(to.getOutputStream(), 2048);
				} else if (destDir.startsWith(ExploradorActivity.ftpPrefix)) {
					bos = new BufferedOutputStream(activity.ftpClient.storeFileStream(
							f2.replace(ExploradorActivity.ftpPrefix + ExploradorActivity.ftpHost + "/", "")),
							2048);
				} else if (destDir.startsWith("dbx://") || destDir.startsWith("ssc://") || destDir.startsWith("ode://") || destDir.startsWith("gdv://")) {
					// All cloud destinations write to tempDir/f1 first, and the upload happens in
					// the outer finally.
					bos = new BufferedOutputStream(
							new FileOutputStream(new File(ExploradorActivity.tempDir, f1)), 2048);
				}
				try {
					long ncount = 0;
					long progtemp = 0;
					// totalSize is still the params[1] value here. A value of 0 becomes 102400 so
					// the division below never divides by zero, and progress compares decompressed
					// bytes with that value.
					if (totalSize == 0) {
						totalSize = 102400;
					}
					if (format.equals("bz2")) {
						assert (input != null);
						while ((read = input.read(b, 0, 2048)) != -1 && !cancel) {
							bos.write(b, 0, read);
							progtemp += read;
							// Reports on every third buffer. With totalSize 102400 and full
							// 2048-byte reads, the first report sends 0.02 and the one after the
							// fourth buffer (8192 bytes) sends 0.08.
							if (ncount % 3 == 0) {
								publishProgress(progtemp / totalSize, "", false);
							}
							ncount++;
						}
					} else {
						assert (input2 != null);
						while ((read = input2.read(b, 0, 2048)) != -1 && !cancel) {
							bos.write(b, 0, read);
							progtemp += read;
							if (ncount % 3 == 0) {
								publishProgress(progtemp / totalSize, "", false);
							}
							ncount++;
						}
					}
				} finally {
					bos.flush();
					bos.close();
					// Called after the stream opened with storeFileStream() is closed, including when the copy
					// threw.
					if (this.destDir.startsWith(ExploradorActivity.ftpPrefix)) {
						this.activity.ftpClient.completePendingCommand();
					}
				}
			} finally {
				if (input != null) {
					input.close();
				}
				if (input2 != null) {
					input2.close();
				}
				// Order matters for a source on FTP: the stream is closed, the transfer is
				// completed, and only then does the client log out and disconnect.
				if (sourceUrl.startsWith(ExploradorActivity.sourceFtpPrefix)) {
					this.activity.sourceFtpClient.completePendingCommand();
					this.activity.sourceFtpClient.logout();
					this.activity.sourceFtpClient.disconnect();
					ExploradorActivity.sourceFtpHost = "none";
					ExploradorActivity.sourceFtpPrefix = ExploradorActivity.ftpPrefix;
				}
				// Cloud destinations receive the temporary file, which is deleted afterwards
				if (this.destDir.startsWith("dbx://")) {
					File cfile = new File(ExploradorActivity.tempDir, f1);
					input3 = new BufferedInputStream(new FileInputStream(cfile));
					assert f2 != null;
					ExploradorActivity.dropboxApi.putFile(f2.replace("dbx://" + ExploradorActivity.dropboxAccount, ""), input3,
							cfile.length(), null, new ExtractBz2GzDropboxProgressListener(this));
					input3.close();
					if (!cfile.delete()) {
					}
				} else if (destDir.startsWith("ssc:/")) {
					File cfile = new File(ExploradorActivity.tempDir, f1);
					input3 = new BufferedInputStream(new FileInputStream(cfile));
					String[] mime = ExploradorActivity.getMimeType(f1);
					// Uploads go straight to sugarSyncFolder, liveFolder or driveFolder. Unlike
					// the archive extractors, no folder is resolved from destDir.
					CollectionClient.uploadToCollection(input3, cfile.length(), ExploradorActivity.sugarSyncFolder, f1, mime[0], authToken, new ExtractBz2GzSugarSyncProgressListener(this));
					input3.close();
					if (!cfile.delete()) {
					}
				} else if (destDir.startsWith("ode:/")) {
					File cfile = new File(ExploradorActivity.tempDir, f1);
					input3 = new BufferedInputStream(new FileInputStream(cfile));
					LiveApi.uploadToFolder(input3, cfile.length(), ExploradorActivity.liveFolder, f1, authToken, new ExtractBz2GzOneDriveProgressListener(this));
					input3.close();
					if (!cfile.delete()) {
					}
				} else if (destDir.startsWith("gdv:/")) {
					File cfile = new File(ExploradorActivity.tempDir, f1);
					input3 = new BufferedInputStream(new FileInputStream(cfile));
					String[] mime = ExploradorActivity.getMimeType(f1);
					DriveHelper.uploadFile(input3, cfile.length(), ExploradorActivity.driveFolder, f1, mime[0], driveService, new ExtractBz2GzDriveProgressListener(this));
					input3.close();
					if (!cfile.delete()) {
					}
				}
			}
			// Reached only if neither the copy nor the cleanup threw, so the result is whether
			// cancel was set.
			result = !cancel;
		} catch (Exception e) {

		}
		return result;
	}

	/**
	 * Extracts a ZIP through ZipInputStream in one forward pass. The entry count for the upper bar
	 * comes from ZipFile.size() for local files and from a full extra read of the stream for
	 * remote ones. File data is read from the ZipInputStream itself, which returns -1 at the end
	 * of the current entry. Returns true only without cancel, and exceptions give false.
	 */
	public boolean extractZip() {
		ZipInputStream input = null;
		ZipEntry entry = null;
		ZipFile zd = null;
		byte[] b = new byte[2048];
		int read;
		BufferedInputStream input2 = null;
		String destDir2 = ExploradorActivity.sugarSyncFolder;
		if (ExploradorActivity.currentMode == 4 && ExploradorActivity.storageType == 14) {
			destDir2 = ExploradorActivity.liveFolder;
		} else if (ExploradorActivity.currentMode == 4 && ExploradorActivity.storageType == 15) {
			destDir2 = ExploradorActivity.driveFolder;
		}
		boolean result = false;
		try {
			long numfiles = 0;
			// Remote archives are read twice: once to count the entries, once to extract them
			if (this.localSource) {
				// ZipFile reads the central directory, so size() counts entries without reading
				// their data. It is closed before the streaming pass opens the file again.
				zd = new ZipFile(sourceUrl);
				numfiles = zd.size();
				zd.close();
				input = new ZipInputStream(
						new BufferedInputStream(new FileInputStream(sourceUrl), 2048));
			} else if (sourceUrl.startsWith("smb://")) {
				input = new ZipInputStream(
						new BufferedInputStream(
								new jcifs.smb.SmbFile(sourceUrl, ExploradorActivity.smbAuth).getInputStream(), 2048));
				// getNextEntry() moves to each entry and closeEntry() discards the rest of its
				// data, so this pass downloads the whole archive once just to count it.
				while ((entry = input.getNextEntry()) != null) {
					numfiles++;
					input.closeEntry();
				}
				input.close();
				input = new ZipInputStream(
						new BufferedInputStream(
								new jcifs.smb.SmbFile(sourceUrl, ExploradorActivity.smbAuth).getInputStream(), 2048));
			} else if (sourceUrl.startsWith(ExploradorActivity.sourceFtpPrefix)) {
				// The counting stream comes from retrieveFileStream, so the FTP command must be
				// completed before the second retrieveFileStream below can start.
				input = new ZipInputStream(new BufferedInputStream(this.activity.sourceFtpClient.retrieveFileStream(
						sourceUrl.replace(ExploradorActivity.sourceFtpPrefix + ExploradorActivity.sourceFtpHost + "/", "")), 2048));
				while ((entry = input.getNextEntry()) != null) {
					numfiles++;
					input.closeEntry();
				}
				input.close();
				// completePendingCommand() is called between closing the counting stream and requesting the file again.
				this.activity.sourceFtpClient.completePendingCommand();
				input = new ZipInputStream(new BufferedInputStream(this.activity.sourceFtpClient.retrieveFileStream(
						sourceUrl.replace(ExploradorActivity.sourceFtpPrefix + ExploradorActivity.sourceFtpHost + "/", "")), 2048));
			} else if (sourceUrl.startsWith("dbx://")) {
				// Reads through sourceDropboxApi with the path inside the source account. Two
				// getFileStream calls mean two full downloads.
				input = new ZipInputStream(new BufferedInputStream(
						ExploradorActivity.sourceDropboxApi.getFileStream(sourceUrl.replace("dbx://" + ExploradorActivity.sourceDropboxAccount, ""), null), 2048));
				while ((entry = input.getNextEntry()) != null) {
					numfiles++;
					input.closeEntry();
				}
				input.close();
				input = new ZipInputStream(new BufferedInputStream(
						ExploradorActivity.sourceDropboxApi.getFileStream(sourceUrl.replace("dbx://" + ExploradorActivity.sourceDropboxAccount, ""), null), 2048));
			} else if (sourceUrl.startsWith("ssc://")) {
				input = new ZipInputStream(
						new BufferedInputStream(CollectionClient.downloadStream(sourcePath, authToken), 2048));
				while ((entry = input.getNextEntry()) != null) {
					numfiles++;
					input.closeEntry();
				}
				input.close();
				input = new ZipInputStream(
						new BufferedInputStream(CollectionClient.downloadStream(sourcePath, authToken), 2048));
			} else if (sourceUrl.startsWith("ode://")) {
				input = new ZipInputStream(
						new BufferedInputStream(LiveApi.downloadFile(sourcePath, authToken), 2048));
				while ((entry = input.getNextEntry()) != null) {
					numfiles++;
					input.closeEntry();
				}
				input.close();
				input = new ZipInputStream(
						new BufferedInputStream(LiveApi.downloadFile(sourcePath, authToken), 2048));
			} else if (sourceUrl.startsWith("gdv://")) {
				input = new ZipInputStream(
						new BufferedInputStream(DriveHelper.downloadStream(sourcePath, driveService), 2048));
				while ((entry = input.getNextEntry()) != null) {
					numfiles++;
					input.closeEntry();
				}
				input.close();
				input = new ZipInputStream(
						new BufferedInputStream(DriveHelper.downloadStream(sourcePath, driveService), 2048));
			}
			if (!destDir.endsWith("/")) destDir = destDir + "/";
			try {
				long filesIterator = 0;
				// Captures params[1] before totalSize is replaced by entry sizes. It feeds the
				// fallback used when an entry's size is -1.
				float numfiles2 = totalSize;
				// cancel is tested only after getNextEntry has already advanced. A cancel during
				// an entry also ends the inner copy loop, and this condition then stops the walk.
				while ((entry = input.getNextEntry()) != null && !cancel) {
					publishProgress(((float) filesIterator / numfiles), entry.getName(), true);
					String filename = destDir + entry.getName();
					filesIterator++;
					// continue skips the closeEntry() at the bottom. The next getNextEntry()
					// closes the open entry itself, so the stream stays in step.
					if (leavesDestination(entry.getName())) continue;
					File file = null;
					jcifs.smb.SmbFile toFile = null;
					org.apache.commons.net.ftp.FTPFile stfile = null;
					if (this.localDestination) {
						file = new File(filename);
					} else if (destDir.startsWith("smb://")) {
						toFile = new jcifs.smb.SmbFile(filename, ExploradorActivity.smbAuth);
					} else if (destDir.startsWith(ExploradorActivity.ftpPrefix)) {
						// st is the path relative to the FTP root once ftpPrefix and ftpHost are
						// removed. With ftpMlst a single mlistFile call is made, otherwise the
						// first listFiles result is used.
						String st = filename
								.replace(ExploradorActivity.ftpPrefix + ExploradorActivity.ftpHost + "/", "");
						if (ExploradorActivity.ftpMlst) {
							stfile = this.activity.ftpClient.mlistFile(st);
						} else {
							org.apache.commons.net.ftp.FTPFile[] fileHandles = this.activity.ftpClient.listFiles(st);
							if (fileHandles != null && fileHandles.length > 0) {
								stfile = this.activity.ftpClient.listFiles(st)[0];
							}
						}
					}
					// ZIP directory entries are those whose name ends in '/'. They only create
					// folders and copy no data.
					if (entry.isDirectory()) {
						if (this.localDestination) {
							if (!file.exists() && !file.mkdirs()) {
							}
						} else {
							if (destDir.startsWith("smb://")) {
								if (!toFile.exists()) {
									toFile.mkdirs();
								}
							} else if (destDir.startsWith(ExploradorActivity.ftpPrefix)) {
								if (stfile == null) {
									String[] pathSplit = filename
											.replace(ExploradorActivity.ftpPrefix + ExploradorActivity.ftpHost + "/",
													"")
											.split("/");
									if (pathSplit.length > 0) {
										String currentPath = "";
										for (String currentDir : pathSplit) {
											currentPath += currentDir + "/";
											this.activity.ftpClient.makeDirectory(currentPath);
										}
									}
								}
							} else if (destDir.startsWith("dbx://")) {
								// Any exception from createFolder, for example for a folder that
								// already exists, is ignored.
								try {
									ExploradorActivity.dropboxApi.createFolder(
											filename.replace("dbx://" + ExploradorActivity.dropboxAccount, ""));
								} catch (com.dropbox.client2.exception.DropboxException dropboxError) {
								} catch (Exception e) {
								}
							} else if (destDir.startsWith("ssc://")) {
								// Same folder walk from sugarSyncFolder as in extractRar. A failed
								// creation returns false after the inner finally has closed the
								// stream and reset source FTP state.
								String[] pathSplit = filename.replace(destDir, "").split("/");
								if (pathSplit.length > 0) {
									String currentRef = ExploradorActivity.sugarSyncFolder;
									for (String currentDir : pathSplit) {
										ApiResponse resp = ExploradorActivity
												.listCollection(currentRef, authToken);
										if (resp.getStatusCode() <= 299) {
											List<String> refs = XmlQuery.query(resp.getBody(),
													"/collectionContents/collection[@type=\"folder\"]/displayName/text() | /collectionContents/collection[@type=\"folder\"]/ref/text()");
											int c = refs.size();
											if (c == 0 || (c > 0 && !refs.contains(currentDir))) {
												resp = CollectionClient.createFolder(currentRef, currentDir,
														authToken);
												if (resp.getStatusCode() > 299) return false;
												else {
													currentRef = resp.getHeader("Location").getValue();
												}
											} else {
												for (int i = 0; i < c; i += 2) {
													if (refs.get(i).equals(currentDir)) {
														currentRef = refs.get(i + 1);
														break;
													}
												}
											}
										}
									}
								}
							} else if (destDir.startsWith("ode://")) {
								// Folder walk through LiveApi from liveFolder. A segment that
								// cannot be created leaves currentCid at its parent.
								String[] pathSplit = filename.replace(destDir, "").split("/");
								if (pathSplit.length > 0) {
									String currentCid = ExploradorActivity.liveFolder;
									for (String currentDir : pathSplit) {
										String cid =
												LiveApi.findFolderId(currentDir, currentCid,
														authToken);
										if (cid == null) {
											JSONObject folder = new JSONObject();
											folder.put("name", currentDir);
											ApiResponse resp =
													LiveApi.createFolder(folder, currentCid,
															authToken);
											if (resp.getStatusCode() <= 299) {
												currentCid =
														resp.getJson().optString("id");
											}
										} else {
											currentCid = cid;
										}
									}
								}
							} else if (destDir.startsWith("gdv://")) {
								// Folder walk through DriveHelper from driveFolder. Found and
								// created folders both advance currentCid by their id.
								String[] pathSplit = filename.replace(destDir, "").split("/");
								if (pathSplit.length > 0) {
									String currentCid = ExploradorActivity.driveFolder;
									for (String currentDir : pathSplit) {
										com.google.api.services.drive.model.File newDir =
												DriveHelper.findFileInFolder(currentDir,
														currentCid,
														driveService);
										if (newDir != null) {
											currentCid = newDir.getId();
										} else {
											newDir = DriveHelper
													.createFolder(currentDir, currentCid, driveService);
											if (newDir != null) {
												currentCid = newDir.getId();
											}
										}
									}
								}
							}
						}
					} else {
						// Missing parent folders are created here, so file entries that come
						// before their directory entry still land in place.
						if (this.localDestination) {
							File parent = file.getParentFile();
							if ((parent != null) && !parent.exists() && !parent.mkdirs()) {
							}
							bos = new BufferedOutputStream(new FileOutputStream(file), 2048);
						} else {
							// Builds the parent from toFile.getParent(). SmbFile mkdirs creates
							// every missing level.
							if (destDir.startsWith("smb://")) {
								jcifs.smb.SmbFile parentDir = new jcifs.smb.SmbFile(toFile.getParent(), ExploradorActivity.smbAuth);
								if (parentDir != null && !parentDir.exists()) {
									parentDir.mkdirs();
								}
								bos = new BufferedOutputStream(toFile.getOutputStream(), 2048);
							} else if (destDir.startsWith(ExploradorActivity.ftpPrefix)) {
								String st = filename
										.replace(ExploradorActivity.ftpPrefix + ExploradorActivity.ftpHost + "/", "");
								// Checks that the parent exists and builds it one prefix at a time
								// if it does not: "a/b/f.txt" gives makeDirectory("a/") and then
								// makeDirectory("a/b/").
								if (ExploradorActivity.ftpMlst) {
									if (this.activity.ftpClient.mlistFile(ExploradorActivity.getParentPath(st)) == null) {
										String[] pathSplit = ExploradorActivity.getParentPath(st).split("/");
										if (pathSplit.length > 0) {
											String currentPath = "";
											for (String currentDir : pathSplit) {
												currentPath += currentDir + "/";
												this.activity.ftpClient.makeDirectory(currentPath);
											}
										}
									}
								} else {
									org.apache.commons.net.ftp.FTPFile[] fileHandles = this.activity.ftpClient.listFiles(ExploradorActivity.getParentPath(st));
									if (fileHandles == null || fileHandles.length == 0) {
										String[] pathSplit = ExploradorActivity.getParentPath(st).split("/");
										if (pathSplit.length > 0) {
											String currentPath = "";
											for (String currentDir : pathSplit) {
												currentPath += currentDir + "/";
												this.activity.ftpClient.makeDirectory(currentPath);
											}
										}
									}
								}
								bos = new BufferedOutputStream(this.activity.ftpClient.storeFileStream(st), 2048);
							} else if (destDir.startsWith("dbx://")) {
								// A DropboxServerException with error 400 from the metadata probe
								// makes the parent get created, and other exceptions are ignored.
								// The temp file is named getFileName(entry.getName()).
								try {
									ExploradorActivity.dropboxApi
											.metadata(ExploradorActivity.getParentPath(filename)
															.replace("dbx://" + ExploradorActivity.dropboxAccount, ""), 1,
													null, false, null);
								} catch (com.dropbox.client2.exception.DropboxServerException dropboxError) {
									if (dropboxError.error == 400) {
										ExploradorActivity.dropboxApi.createFolder(ExploradorActivity.getParentPath(filename)
												.replace("dbx://" + ExploradorActivity.dropboxAccount, ""));
									}
								} catch (Exception e) {
								}
								bos = new BufferedOutputStream(new FileOutputStream(
										new File(ExploradorActivity.tempDir,
												ExploradorActivity.getFileName(entry.getName()))), 2048);
							} else if (destDir.startsWith("ssc://")) {
								// previousSt is the entry's folder path relative to destDir
								// without a trailing '/'. An empty value uploads into
								// sugarSyncFolder itself.
								String st = filename.replace(destDir, "");
								String previousSt =
										st.replace(ExploradorActivity.getFileName(st), "");
								destDir2 = ExploradorActivity.sugarSyncFolder;
								if (previousSt.endsWith("/")) previousSt = previousSt.substring(0,
										previousSt.length() - 1);
								if (!previousSt.equals("")) {
									String[] pathSplit = previousSt.split("/");
									if (pathSplit.length > 0) {
										for (String currentDir : pathSplit) {
											ApiResponse resp =
													ExploradorActivity.listCollection(destDir2,
															authToken);
											if (resp.getStatusCode() <= 299) {
												List<String> refs = XmlQuery.query(resp.getBody(),
														"/collectionContents/collection[@type=\"folder\"]/displayName/text() | /collectionContents/collection[@type=\"folder\"]/ref/text()");
												int c = refs.size();
												if (c == 0 || (c > 0 && !refs.contains(currentDir))) {
													resp = CollectionClient
															.createFolder(destDir2, currentDir,
																	authToken);
													if (resp.getStatusCode() > 299) return false;
													else {
														destDir2 = resp.getHeader("Location").getValue();
													}
												} else {
													for (int i = 0; i < c; i += 2) {
														if (refs.get(i).equals(currentDir)) {
															destDir2 = refs.get(i + 1);
															break;
														}
													}
												}
											}
										}
									}
								}
								bos = new BufferedOutputStream(new FileOutputStream(
										new File(ExploradorActivity.tempDir,
												ExploradorActivity.getFileName(entry.getName()))), 2048);
							} else if (destDir.startsWith("ode://")) {
								// Resolves or creates each folder of previousSt under liveFolder
								// and leaves destDir2 at the deepest id for the upload in finally.
								String st = filename.replace(destDir, "");
								String previousSt =
										st.replace(ExploradorActivity.getFileName(st), "");
								destDir2 = ExploradorActivity.liveFolder;
								if (previousSt.endsWith("/")) previousSt = previousSt.substring(0,
										previousSt.length() - 1);
								if (!previousSt.equals("")) {
									String[] pathSplit = previousSt.split("/");
									if (pathSplit.length > 0) {
										for (String currentDir : pathSplit) {
											String cid =
													LiveApi.findFolderId(currentDir, destDir2,
															authToken);
											if (cid == null) {
												JSONObject folder = new JSONObject();
												folder.put("name", currentDir);
												ApiResponse resp =
														LiveApi.createFolder(folder,
																destDir2, authToken);
												if (resp.getStatusCode() <= 299) {
													destDir2 = resp.getJson().optString("id");
												}
											} else {
												destDir2 = cid;
											}
										}
									}
								}
								bos = new BufferedOutputStream(new FileOutputStream(
										new File(ExploradorActivity.tempDir,
												ExploradorActivity.getFileName(entry.getName()))), 2048);
							} else if (destDir.startsWith("gdv://")) {
								// Resolves or creates each folder of previousSt under driveFolder
								// through DriveHelper. destDir2 becomes the upload parent id.
								String st = filename.replace(destDir, "");
								String previousSt =
										st.replace(ExploradorActivity.getFileName(st), "");
								destDir2 = ExploradorActivity.driveFolder;
								if (previousSt.endsWith("/")) previousSt = previousSt.substring(0,
										previousSt.length() - 1);
								if (!previousSt.equals("")) {
									String[] pathSplit = previousSt.split("/");
									if (pathSplit.length > 0) {
										for (String currentDir : pathSplit) {
											com.google.api.services.drive.model.File newDir =
													DriveHelper.findFileInFolder(currentDir,
															destDir2,
															driveService);
											if (newDir != null) {
												destDir2 = newDir.getId();
											} else {
												newDir = DriveHelper
														.createFolder(currentDir, destDir2,
																driveService);
												if (newDir != null) {
													destDir2 = newDir.getId();
												}
											}
										}
									}
								}
								bos = new BufferedOutputStream(new FileOutputStream(
										new File(ExploradorActivity.tempDir,
												ExploradorActivity.getFileName(entry.getName()))), 2048);
							}
						}
						int progtemp = 0;
						int ncount = 0;
						// ZipEntry.getSize() is -1 when the size is not yet known at this point in
						// the stream. Then numfiles2 * 10 is used, for example 20480 for a
						// params[1] of "2048".
						totalSize = entry.getSize();
						if (totalSize == -1) totalSize = numfiles2 * 10;
						publishProgress(-1f, filename, false);
						// Here rate is recomputed for each entry, so a small entry after a large
						// one goes back to 5.
						int rate;
						if (totalSize > 1048576) {
							rate = (int) (20 * (totalSize / 1048576));
						} else {
							rate = 5;
						}
						try {
							// input.read returns -1 at the end of the current ZIP entry, so each
							// copy stops at the entry boundary.
							while ((read = input.read(b, 0, 2048)) != -1 && !cancel) {
								bos.write(b, 0, read);
								progtemp += read;
								if (ncount % rate == 0) {
									publishProgress(progtemp / totalSize, "", false);
								}
								ncount++;
							}
						} finally {
							// Runs even if the copy throws. The output is closed, the FTP transfer
							// completed and any cloud temp file uploaded and deleted before the
							// exception moves on.
							bos.flush();
							bos.close();
							if (this.destDir.startsWith(ExploradorActivity.ftpPrefix)) {
								this.activity.ftpClient.completePendingCommand();
							}
							// Cloud destinations receive the temporary file, which is deleted afterwards
							if (this.destDir.startsWith("dbx://")) {
								// The temp file is found by the same getFileName(entry.getName())
								// used when it was created.
								File cfile = new File(ExploradorActivity.tempDir,
										ExploradorActivity.getFileName(entry.getName()));
								input2 = new BufferedInputStream(new FileInputStream(cfile));
								ExploradorActivity.dropboxApi.putFile(
										filename.replace("dbx://" + ExploradorActivity.dropboxAccount, ""),
										input2, cfile.length(), null,
										new ExtractZipDropboxProgressListener(this));
								input2.close();
								if (!cfile.delete()) {
								}
							} else if (destDir.startsWith("ssc:/")) {
								String n = ExploradorActivity.getFileName(entry.getName());
								File cfile = new File(ExploradorActivity.tempDir, n);
								input2 = new BufferedInputStream(new FileInputStream(cfile));
								String[] mime = ExploradorActivity.getMimeType(n);
								CollectionClient.uploadToCollection(input2, cfile.length(), destDir2, n, mime[0],
										authToken, new ExtractZipSugarSyncProgressListener(this, rate));
								input2.close();
								if (!cfile.delete()) {
								}
							} else if (destDir.startsWith("ode:/")) {
								String n = ExploradorActivity.getFileName(entry.getName());
								File cfile = new File(ExploradorActivity.tempDir, n);
								input2 = new BufferedInputStream(new FileInputStream(cfile));
								LiveApi.uploadToFolder(input2, cfile.length(), destDir2, n,
										authToken, new ExtractZipOneDriveProgressListener(this,
												rate));
								input2.close();
								if (!cfile.delete()) {
								}
							} else if (destDir.startsWith("gdv:/")) {
								String n = ExploradorActivity.getFileName(entry.getName());
								File cfile = new File(ExploradorActivity.tempDir, n);
								input2 = new BufferedInputStream(new FileInputStream(cfile));
								String[] mime = ExploradorActivity.getMimeType(n);
								DriveHelper.uploadFile(input2, cfile.length(), destDir2, n, mime[0],
										driveService, new ExtractZipDriveProgressListener(this));
								input2.close();
								if (!cfile.delete()) {
								}
							}
						}
					}
					// Discards any unread data of the entry so getNextEntry starts at the next
					// header.
					input.closeEntry();
				}
			} finally {
				// Closes the ZIP stream and, for an FTP source, completes the retrieveFileStream
				// transfer, then logs out and resets sourceFtpHost and sourceFtpPrefix.
				if (input != null) {
					input.close();
				}
				if (sourceUrl.startsWith(ExploradorActivity.sourceFtpPrefix)) {
					this.activity.sourceFtpClient.completePendingCommand();
					this.activity.sourceFtpClient.logout();
					this.activity.sourceFtpClient.disconnect();
					ExploradorActivity.sourceFtpHost = "none";
					ExploradorActivity.sourceFtpPrefix = ExploradorActivity.ftpPrefix;
				}
			}
			// Exceptions skip this line and leave false. Otherwise the result is whether cancel
			// was set.
			result = !cancel;
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Extracts tar, tar.gz or tar.bz2 with Commons Compress. format decides whether the raw stream
	 * is wrapped in a gzip or bzip2 decompressor before TarArchiveInputStream. Every source, local
	 * ones included, is opened twice: once to count entries and once to extract them. Entry
	 * handling follows extractZip, with data read from the tar stream until the current entry
	 * ends.
	 */
	public boolean extractTar(String format) {
		org.apache.commons.compress.archivers.tar.TarArchiveInputStream input = null;
		org.apache.commons.compress.archivers.tar.TarArchiveEntry entry = null;
		int read;
		long numfiles = 0;
		byte[] b = new byte[2048];
		// Input for the cloud uploads, reopened on each temp file in the per-entry finally.
		BufferedInputStream input2;
		boolean result = false;
		String destDir2 = ExploradorActivity.sugarSyncFolder;
		if (ExploradorActivity.currentMode == 4 && ExploradorActivity.storageType == 14) {
			destDir2 = ExploradorActivity.liveFolder;
		} else if (ExploradorActivity.currentMode == 4 && ExploradorActivity.storageType == 15) {
			destDir2 = ExploradorActivity.driveFolder;
		}
		try {
			// The archive is read twice: once to count the entries, once to extract them
			if (this.localSource) {
				// Any format other than "tar" and "tar.bz2" is read as gzip. runExtraction passes
				// only "tar", "tar.gz" and "tar.bz2".
				if (format.equals("tar")) {
					input = new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(
							new BufferedInputStream(new FileInputStream(sourceUrl), 2048));
				} else if (format.equals("tar.bz2")) {
					input = new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(new org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream(
							new BufferedInputStream(new FileInputStream(sourceUrl), 2048)));
				} else {
					input = new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(new org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream(
							new BufferedInputStream(new FileInputStream(sourceUrl), 2048)));
				}
				// Counts entries by calling getNextEntry() until it returns null. The stream is then closed
				// and reopened from the start.
				while (input.getNextEntry() != null) {
					numfiles++;
				}
				input.close();
				if (format.equals("tar")) {
					input = new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(
							new BufferedInputStream(new FileInputStream(sourceUrl), 2048));
				} else if (format.equals("tar.bz2")) {
					input = new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(new org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream(
							new BufferedInputStream(new FileInputStream(sourceUrl), 2048)));
				} else {
					input = new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(new org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream(
							new BufferedInputStream(new FileInputStream(sourceUrl), 2048)));
				}
			} else if (sourceUrl.startsWith("smb://")) {
				// The same SmbFile opens a fresh input stream for the second pass.
				jcifs.smb.SmbFile from = new jcifs.smb.SmbFile(sourceUrl, ExploradorActivity.smbAuth);
				if (format.equals("tar")) {
					input = new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(
							new BufferedInputStream(from.getInputStream(), 2048));
				} else if (format.equals("tar.bz2")) {
					input = new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(new org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream(
							new BufferedInputStream(from.getInputStream(), 2048)));
				} else {
					input = new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(new org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream(
							new BufferedInputStream(from.getInputStream(), 2048)));
				}
				// For compressed formats the counting pass decompresses the whole archive just to
				// count headers.
				while (input.getNextEntry() != null) {
					numfiles++;
				}
				input.close();
				if (format.equals("tar")) {
					input = new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(
							new BufferedInputStream(from.getInputStream(), 2048));
				} else if (format.equals("tar.bz2")) {
					input = new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(new org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream(
							new BufferedInputStream(from.getInputStream(), 2048)));
				} else {
					input = new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(new org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream(
							new BufferedInputStream(from.getInputStream(), 2048)));
				}
			} else if (sourceUrl.startsWith(ExploradorActivity.sourceFtpPrefix)) {
				// The path relative to the source FTP root. It is reused for both
				// retrieveFileStream calls.
				String sourceUrlTemp = sourceUrl.replace(ExploradorActivity.sourceFtpPrefix + ExploradorActivity.sourceFtpHost + "/", "");
				if (format.equals("tar")) {
					input = new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(
							new BufferedInputStream(activity.sourceFtpClient.retrieveFileStream(sourceUrlTemp), 2048));
				} else if (format.equals("tar.bz2")) {
					input = new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(new org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream(
							new BufferedInputStream(activity.sourceFtpClient.retrieveFileStream(sourceUrlTemp), 2048)));
				} else {
					input = new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(new org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream(
							new BufferedInputStream(activity.sourceFtpClient.retrieveFileStream(sourceUrlTemp), 2048)));
				}
				while (input.getNextEntry() != null) {
					numfiles++;
				}
				input.close();
				// completePendingCommand() is called between closing the counting stream and requesting the file again.
				activity.sourceFtpClient.completePendingCommand();
				if (format.equals("tar")) {
					input = new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(
							new BufferedInputStream(activity.sourceFtpClient.retrieveFileStream(sourceUrlTemp), 2048));
				} else if (format.equals("tar.bz2")) {
					input = new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(new org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream(
							new BufferedInputStream(activity.sourceFtpClient.retrieveFileStream(sourceUrlTemp), 2048)));
				} else {
					input = new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(new org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream(
							new BufferedInputStream(activity.sourceFtpClient.retrieveFileStream(sourceUrlTemp), 2048)));
				}
			} else if (sourceUrl.startsWith("dbx://")) {
				// Path inside the source Dropbox account, read through sourceDropboxApi twice.
				String sourceUrlTemp = sourceUrl.replace("dbx://" + ExploradorActivity.sourceDropboxAccount, "");
				if (format.equals("tar")) {
					input = new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(new BufferedInputStream(
							ExploradorActivity.sourceDropboxApi.getFileStream(sourceUrlTemp, null), 2048));
				} else if (format.equals("tar.bz2")) {
					input = new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(new org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream(new BufferedInputStream(
							ExploradorActivity.sourceDropboxApi.getFileStream(sourceUrlTemp, null), 2048)));
				} else {
					input = new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(new org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream(new BufferedInputStream(
							ExploradorActivity.sourceDropboxApi.getFileStream(sourceUrlTemp, null), 2048)));
				}
				while (input.getNextEntry() != null) {
					numfiles++;
				}
				input.close();
				if (format.equals("tar")) {
					input = new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(new BufferedInputStream(
							ExploradorActivity.sourceDropboxApi.getFileStream(sourceUrlTemp, null), 2048));
				} else if (format.equals("tar.bz2")) {
					input = new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(new org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream(new BufferedInputStream(
							ExploradorActivity.sourceDropboxApi.getFileStream(sourceUrlTemp, null), 2048)));
				} else {
					input = new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(new org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream(new BufferedInputStream(
							ExploradorActivity.sourceDropboxApi.getFileStream(sourceUrlTemp, null), 2048)));
				}
			} else if (sourceUrl.startsWith("ssc://")) {
				// sourcePath and authToken are requested twice, once per pass, so the remote file
				// is downloaded twice.
				if (format.equals("tar")) {
					input = new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(
							new BufferedInputStream(CollectionClient.downloadStream(sourcePath, authToken), 2048));
				} else if (format.equals("tar.bz2")) {
					input = new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(new org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream(
							new BufferedInputStream(CollectionClient.downloadStream(sourcePath, authToken), 2048)));
				} else {
					input = new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(new org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream(
							new BufferedInputStream(CollectionClient.downloadStream(sourcePath, authToken), 2048)));
				}
				while (input.getNextEntry() != null) {
					numfiles++;
				}
				input.close();
				if (format.equals("tar")) {
					input = new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(
							new BufferedInputStream(CollectionClient.downloadStream(sourcePath, authToken), 2048));
				} else if (format.equals("tar.bz2")) {
					input = new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(new org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream(
							new BufferedInputStream(CollectionClient.downloadStream(sourcePath, authToken), 2048)));
				} else {
					input = new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(new org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream(
							new BufferedInputStream(CollectionClient.downloadStream(sourcePath, authToken), 2048)));
				}
			} else if (sourceUrl.startsWith("ode://")) {
				if (format.equals("tar")) {
					input = new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(
							new BufferedInputStream(LiveApi.downloadFile(sourcePath, authToken), 2048));
				} else if (format.equals("tar.bz2")) {
					input = new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(new org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream(
							new BufferedInputStream(LiveApi.downloadFile(sourcePath, authToken), 2048)));
				} else {
					input = new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(new org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream(
							new BufferedInputStream(LiveApi.downloadFile(sourcePath, authToken), 2048)));
				}
				while (input.getNextEntry() != null) {
					numfiles++;
				}
				input.close();
				if (format.equals("tar")) {
					input = new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(
							new BufferedInputStream(LiveApi.downloadFile(sourcePath, authToken), 2048));
				} else if (format.equals("tar.bz2")) {
					input = new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(new org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream(
							new BufferedInputStream(LiveApi.downloadFile(sourcePath, authToken), 2048)));
				} else {
					input = new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(new org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream(
							new BufferedInputStream(LiveApi.downloadFile(sourcePath, authToken), 2048)));
				}
			} else if (sourceUrl.startsWith("gdv://")) {
				if (format.equals("tar")) {
					input = new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(
							new BufferedInputStream(DriveHelper.downloadStream(sourcePath, driveService), 2048));
				} else if (format.equals("tar.bz2")) {
					input = new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(new org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream(
							new BufferedInputStream(DriveHelper.downloadStream(sourcePath, driveService), 2048)));
				} else {
					input = new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(new org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream(
							new BufferedInputStream(DriveHelper.downloadStream(sourcePath, driveService), 2048)));
				}
				while (input.getNextEntry() != null) {
					numfiles++;
				}
				input.close();
				if (format.equals("tar")) {
					input = new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(
							new BufferedInputStream(DriveHelper.downloadStream(sourcePath, driveService), 2048));
				} else if (format.equals("tar.bz2")) {
					input = new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(new org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream(
							new BufferedInputStream(DriveHelper.downloadStream(sourcePath, driveService), 2048)));
				} else {
					input = new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(new org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream(
							new BufferedInputStream(DriveHelper.downloadStream(sourcePath, driveService), 2048)));
				}
			}
			// Ensures destDir + entry name always has a separator.
			if (!destDir.endsWith("/")) destDir = destDir + "/";
			try {
				int rate = 5;
				long filesIterator = 0;
				// Captures params[1] for the -1 size fallback before totalSize is replaced by
				// entry sizes.
				float numfiles2 = totalSize;
				// getNextTarEntry() skips any unread data of the previous entry, including entries
				// passed over by leavesDestination, so no explicit close per entry is needed.
				while ((entry = input.getNextTarEntry()) != null && !cancel) {
					publishProgress(((float) filesIterator / numfiles), entry.getName(), true);
					String filename = destDir + entry.getName();
					filesIterator++;
					// Entries with a ".." segment are skipped before anything is created. They
					// still count in filesIterator, so the upper bar keeps moving.
					if (leavesDestination(entry.getName())) continue;
					File file = null;
					jcifs.smb.SmbFile toFile = null;
					org.apache.commons.net.ftp.FTPFile stfile = null;
					// Only the handle for the destination kind is prepared. Cloud targets are
					// addressed by path strings further down.
					if (this.localDestination) {
						file = new File(filename);
					} else if (destDir.startsWith("smb://")) {
						toFile = new jcifs.smb.SmbFile(filename, ExploradorActivity.smbAuth);
					} else if (destDir.startsWith(ExploradorActivity.ftpPrefix)) {
						// With ftpMlst a single mlistFile lookup is used, otherwise the first
						// listFiles result. A null stfile makes the directory branch build the
						// path.
						if (ExploradorActivity.ftpMlst) {
							stfile = this.activity.ftpClient.mlistFile(
									filename.replace(ExploradorActivity.ftpPrefix + ExploradorActivity.ftpHost + "/", ""));
						} else {
							org.apache.commons.net.ftp.FTPFile[] fileHandles = this.activity.ftpClient.listFiles(
									filename.replace(ExploradorActivity.ftpPrefix + ExploradorActivity.ftpHost + "/", ""));
							if (fileHandles != null && fileHandles.length > 0) {
								stfile = this.activity.ftpClient.listFiles(
										filename.replace(ExploradorActivity.ftpPrefix + ExploradorActivity.ftpHost + "/", ""))[0];
							}
						}
					}
					// Entries for which isDirectory() is true only create folders. No data is copied for
					// them.
					if (entry.isDirectory()) {
						if (this.localDestination) {
							if (!file.exists() && !file.mkdirs()) {
							}
						} else {
							if (destDir.startsWith("smb://")) {
								if (!toFile.exists()) {
									toFile.mkdirs();
								}
							} else if (destDir.startsWith(ExploradorActivity.ftpPrefix)) {
								if (stfile == null) {
									String[] pathSplit = filename
											.replace(ExploradorActivity.ftpPrefix + ExploradorActivity.ftpHost + "/",
													"")
											.split("/");
									if (pathSplit.length > 0) {
										String currentPath = "";
										for (String currentDir : pathSplit) {
											currentPath += currentDir + "/";
											this.activity.ftpClient.makeDirectory(currentPath);
										}
									}
								}
							} else if (destDir.startsWith("dbx://")) {
								// Any exception from createFolder is ignored, so an existing
								// folder does not stop the run.
								try {
									ExploradorActivity.dropboxApi.createFolder(
											filename.replace("dbx://" + ExploradorActivity.dropboxAccount, ""));
								} catch (com.dropbox.client2.exception.DropboxException dropboxError) {
								} catch (Exception e) {
								}
							} else if (destDir.startsWith("ssc://")) {
								// Same walk from sugarSyncFolder as in the other extractors. A
								// failed creation returns false, and the finally still closes the
								// stream.
								String[] pathSplit = filename.replace(destDir, "").split("/");
								if (pathSplit.length > 0) {
									String currentRef = ExploradorActivity.sugarSyncFolder;
									for (String currentDir : pathSplit) {
										ApiResponse resp = ExploradorActivity
												.listCollection(currentRef, authToken);
										if (resp.getStatusCode() <= 299) {
											List<String> refs = XmlQuery.query(resp.getBody(),
													"/collectionContents/collection[@type=\"folder\"]/displayName/text() | /collectionContents/collection[@type=\"folder\"]/ref/text()");
											int c = refs.size();
											if (c == 0 || (c > 0 && !refs.contains(currentDir))) {
												resp = CollectionClient.createFolder(currentRef, currentDir,
														authToken);
												if (resp.getStatusCode() > 299) return false;
												else {
													currentRef = resp.getHeader("Location").getValue();
												}
											} else {
												for (int i = 0; i < c; i += 2) {
													if (refs.get(i).equals(currentDir)) {
														currentRef = refs.get(i + 1);
														break;
													}
												}
											}
										}
									}
								}
							} else if (destDir.startsWith("ode://")) {
								// Looks up or creates each segment under liveFolder by id. A
								// failed creation keeps currentCid at the parent.
								String[] pathSplit = filename.replace(destDir, "").split("/");
								if (pathSplit.length > 0) {
									String currentCid = ExploradorActivity.liveFolder;
									for (String currentDir : pathSplit) {
										String cid =
												LiveApi.findFolderId(currentDir, currentCid,
														authToken);
										if (cid == null) {
											JSONObject folder = new JSONObject();
											folder.put("name", currentDir);
											ApiResponse resp =
													LiveApi.createFolder(folder, currentCid,
															authToken);
											if (resp.getStatusCode() <= 299) {
												currentCid =
														resp.getJson().optString("id");
											}
										} else {
											currentCid = cid;
										}
									}
								}
							} else if (destDir.startsWith("gdv://")) {
								// Looks up or creates each segment under driveFolder. null from
								// both calls leaves currentCid unchanged.
								String[] pathSplit = filename.replace(destDir, "").split("/");
								if (pathSplit.length > 0) {
									String currentCid = ExploradorActivity.driveFolder;
									for (String currentDir : pathSplit) {
										com.google.api.services.drive.model.File newDir =
												DriveHelper.findFileInFolder(currentDir,
														currentCid,
														driveService);
										if (newDir != null) {
											currentCid = newDir.getId();
										} else {
											newDir = DriveHelper
													.createFolder(currentDir, currentCid, driveService);
											if (newDir != null) {
												currentCid = newDir.getId();
											}
										}
									}
								}
							}
						}
					} else {
						// Missing parent folders are created before the FileOutputStream opens.
						if (this.localDestination) {
							File parent = file.getParentFile();
							if ((parent != null) && !parent.exists() && !parent.mkdirs()) {
							}
							bos = new BufferedOutputStream(new FileOutputStream(file), 2048);
						} else {
							// The parent SmbFile is built from toFile.getParent() and created with
							// mkdirs when it does not exist.
							if (destDir.startsWith("smb://")) {
								jcifs.smb.SmbFile parentDir = new jcifs.smb.SmbFile(toFile.getParent(), ExploradorActivity.smbAuth);
								if (parentDir != null && !parentDir.exists()) {
									parentDir.mkdirs();
								}
								bos = new BufferedOutputStream(toFile.getOutputStream(), 2048);
							} else if (destDir.startsWith(ExploradorActivity.ftpPrefix)) {
								String st = filename
										.replace(ExploradorActivity.ftpPrefix + ExploradorActivity.ftpHost + "/", "");
								if (ExploradorActivity.ftpMlst) {
									if (this.activity.ftpClient.mlistFile(ExploradorActivity.getParentPath(st)) == null) {
										String[] pathSplit = ExploradorActivity.getParentPath(st).split("/");
										if (pathSplit.length > 0) {
											String currentPath = "";
											for (String currentDir : pathSplit) {
												currentPath += currentDir + "/";
												this.activity.ftpClient.makeDirectory(currentPath);
											}
										}
									}
								} else {
									org.apache.commons.net.ftp.FTPFile[] fileHandles = this.activity.ftpClient.listFiles(ExploradorActivity.getParentPath(filename)
											.replace(ExploradorActivity.ftpPrefix + ExploradorActivity.ftpHost + "/", ""));
									if (fileHandles == null || fileHandles.length == 0) {
										String[] pathSplit = ExploradorActivity.getParentPath(st).split("/");
										if (pathSplit.length > 0) {
											String currentPath = "";
											for (String currentDir : pathSplit) {
												currentPath += currentDir + "/";
												this.activity.ftpClient.makeDirectory(currentPath);
											}
										}
									}
								}
								// storeFileStream opens the remote output. completePendingCommand
								// in the per-entry finally closes the transfer after bos is
								// closed.
								bos = new BufferedOutputStream(this.activity.ftpClient.storeFileStream(st), 2048);
							} else if (destDir.startsWith("dbx://")) {
								try {
									ExploradorActivity.dropboxApi
											.metadata(ExploradorActivity.getParentPath(filename)
															.replace("dbx://" + ExploradorActivity.dropboxAccount, ""), 1,
													null, false, null);
								} catch (com.dropbox.client2.exception.DropboxServerException dropboxError) {
									if (dropboxError.error == 400) {
										ExploradorActivity.dropboxApi.createFolder(ExploradorActivity.getParentPath(filename)
												.replace("dbx://" + ExploradorActivity.dropboxAccount, ""));
									}
								} catch (Exception e) {
								}
								// A DropboxServerException with error 400 from the metadata probe
								// makes the parent get created. The data is staged in tempDir
								// under getFileName(entry.getName()).
								bos = new BufferedOutputStream(new FileOutputStream(
										new File(ExploradorActivity.tempDir,
												ExploradorActivity.getFileName(entry.getName()))), 2048);
							} else if (destDir.startsWith("ssc://")) {
								// previousSt is the folder part of the entry path relative to
								// destDir. An empty value uploads into sugarSyncFolder directly.
								String st = filename.replace(destDir, "");
								String previousSt =
										st.replace(ExploradorActivity.getFileName(st), "");
								destDir2 = ExploradorActivity.sugarSyncFolder;
								if (previousSt.endsWith("/")) previousSt = previousSt.substring(0,
										previousSt.length() - 1);
								if (!previousSt.equals("")) {
									String[] pathSplit = previousSt.split("/");
									if (pathSplit.length > 0) {
										for (String currentDir : pathSplit) {
											ApiResponse resp =
													ExploradorActivity.listCollection(destDir2,
															authToken);
											if (resp.getStatusCode() <= 299) {
												List<String> refs = XmlQuery.query(resp.getBody(),
														"/collectionContents/collection[@type=\"folder\"]/displayName/text() | /collectionContents/collection[@type=\"folder\"]/ref/text()");
												int c = refs.size();
												if (c == 0 || (c > 0 && !refs.contains(currentDir))) {
													resp = CollectionClient
															.createFolder(destDir2, currentDir,
																	authToken);
													if (resp.getStatusCode() > 299) return false;
													else {
														destDir2 = resp.getHeader("Location").getValue();
													}
												} else {
													for (int i = 0; i < c; i += 2) {
														if (refs.get(i).equals(currentDir)) {
															destDir2 = refs.get(i + 1);
															break;
														}
													}
												}
											}
										}
									}
								}
								bos = new BufferedOutputStream(new FileOutputStream(
										new File(ExploradorActivity.tempDir,
												ExploradorActivity.getFileName(entry.getName()))), 2048);
							} else if (destDir.startsWith("ode://")) {
								// Resolves the entry's folders under liveFolder, leaving destDir2
								// at the id used for the upload.
								String st = filename.replace(destDir, "");
								String previousSt =
										st.replace(ExploradorActivity.getFileName(st), "");
								destDir2 = ExploradorActivity.liveFolder;
								if (previousSt.endsWith("/")) previousSt = previousSt.substring(0,
										previousSt.length() - 1);
								if (!previousSt.equals("")) {
									String[] pathSplit = previousSt.split("/");
									if (pathSplit.length > 0) {
										for (String currentDir : pathSplit) {
											String cid =
													LiveApi.findFolderId(currentDir, destDir2,
															authToken);
											if (cid == null) {
												JSONObject folder = new JSONObject();
												folder.put("name", currentDir);
												ApiResponse resp =
														LiveApi.createFolder(folder,
																destDir2, authToken);
												if (resp.getStatusCode() <= 299) {
													destDir2 = resp.getJson().optString("id");
												}
											} else {
												destDir2 = cid;
											}
										}
									}
								}
								bos = new BufferedOutputStream(new FileOutputStream(
										new File(ExploradorActivity.tempDir,
												ExploradorActivity.getFileName(entry.getName()))), 2048);
							} else if (destDir.startsWith("gdv://")) {
								// Resolves the entry's folders under driveFolder, leaving destDir2
								// at the parent id used for the upload.
								String st = filename.replace(destDir, "");
								String previousSt =
										st.replace(ExploradorActivity.getFileName(st), "");
								destDir2 = ExploradorActivity.driveFolder;
								if (previousSt.endsWith("/")) previousSt = previousSt.substring(0,
										previousSt.length() - 1);
								if (!previousSt.equals("")) {
									String[] pathSplit = previousSt.split("/");
									if (pathSplit.length > 0) {
										for (String currentDir : pathSplit) {
											com.google.api.services.drive.model.File newDir =
													DriveHelper.findFileInFolder(currentDir,
															destDir2,
															driveService);
											if (newDir != null) {
												destDir2 = newDir.getId();
											} else {
												newDir = DriveHelper
														.createFolder(currentDir, destDir2,
																driveService);
												if (newDir != null) {
													destDir2 = newDir.getId();
												}
											}
										}
									}
								}
								bos = new BufferedOutputStream(new FileOutputStream(
										new File(ExploradorActivity.tempDir,
												ExploradorActivity.getFileName(entry.getName()))), 2048);
							}
						}
						int progtemp = 0;
						int ncount = 0;
						// Per-entry size from getSize(). If it is -1, numfiles2 * 10 is used.
						totalSize = entry.getSize();
						if (totalSize == -1) totalSize = numfiles2 * 10;
						publishProgress(-1f, filename, false);
						// As in extractRar, rate is declared outside the loop, so a value raised
						// for a large entry is kept for later entries.
						if (totalSize > 1048576) {
							rate = (int) (20 * (totalSize / 1048576));
						}
						try {
							// input.read returns -1 at the end of the current tar entry, not of
							// the archive, so each copy stops at the entry boundary.
							while ((read = input.read(b, 0, 2048)) != -1 && !cancel) {
								bos.write(b, 0, read);
								progtemp += read;
								if (ncount % rate == 0) {
									publishProgress(progtemp / totalSize, "", false);
								}
								ncount++;
							}
						} finally {
							// Runs even if the copy throws. The output is closed, the FTP transfer
							// completed and the cloud temp file uploaded and deleted.
							bos.flush();
							bos.close();
							if (this.destDir.startsWith(ExploradorActivity.ftpPrefix)) {
								this.activity.ftpClient.completePendingCommand();
							}
							// Cloud destinations receive the temporary file, which is deleted afterwards
							if (this.destDir.startsWith("dbx://")) {
								// The temp file path matches the one created for this entry above.
								File cfile = new File(ExploradorActivity.tempDir,
										ExploradorActivity.getFileName(entry.getName()));
								input2 = new BufferedInputStream(new FileInputStream(cfile));
								ExploradorActivity.dropboxApi.putFile(
										filename.replace("dbx://" + ExploradorActivity.dropboxAccount, ""),
										input2, cfile.length(), null,
										new ExtractTarDropboxProgressListener(this));
								input2.close();
								if (!cfile.delete()) {
								}
							} else if (destDir.startsWith("ssc:/")) {
								String n = ExploradorActivity.getFileName(entry.getName());
								File cfile = new File(ExploradorActivity.tempDir, n);
								input2 = new BufferedInputStream(new FileInputStream(cfile));
								String[] mime = ExploradorActivity.getMimeType(n);
								CollectionClient.uploadToCollection(input2, cfile.length(), destDir2, n, mime[0],
										authToken, new ExtractTarSugarSyncProgressListener(this, rate));
								input2.close();
								if (!cfile.delete()) {
								}
							} else if (destDir.startsWith("ode:/")) {
								String n = ExploradorActivity.getFileName(entry.getName());
								File cfile = new File(ExploradorActivity.tempDir, n);
								input2 = new BufferedInputStream(new FileInputStream(cfile));
								LiveApi.uploadToFolder(input2, cfile.length(), destDir2, n,
										authToken, new ExtractTarOneDriveProgressListener(this,
												rate));
								input2.close();
								if (!cfile.delete()) {
								}
							} else if (destDir.startsWith("gdv:/")) {
								String n = ExploradorActivity.getFileName(entry.getName());
								File cfile = new File(ExploradorActivity.tempDir, n);
								input2 = new BufferedInputStream(new FileInputStream(cfile));
								String[] mime = ExploradorActivity.getMimeType(n);
								DriveHelper.uploadFile(input2, cfile.length(), destDir2, n, mime[0],
										driveService, new ExtractTarDriveProgressListener(this));
								input2.close();
								if (!cfile.delete()) {
								}
							}
						}
					}
				}
			} finally {
				// Closes the tar stream, and with it any decompressor below it, before the FTP
				// source is completed and logged out.
				if (input != null) {
					input.close();
				}
				if (sourceUrl.startsWith(ExploradorActivity.sourceFtpPrefix)) {
					this.activity.sourceFtpClient.completePendingCommand();
					this.activity.sourceFtpClient.logout();
					this.activity.sourceFtpClient.disconnect();
					ExploradorActivity.sourceFtpHost = "none";
					ExploradorActivity.sourceFtpPrefix = ExploradorActivity.ftpPrefix;
				}
			}
			// Exceptions skip this line and leave false. Otherwise the result is whether cancel
			// was set.
			result = !cancel;
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Returns true when any segment, split on '/' after '\' is turned into '/', is exactly "..".
	 * So "a/../b" and "..\x" match while "a..b" and "..." do not. null and "" return false. The
	 * callers skip matching entries, so nothing is written for them.
	 */
	private static boolean leavesDestination(String entryName) {
		if (entryName == null) return false;
		for (String part : entryName.replace('\\', '/').split("/")) {
			if (part.equals("..")) return true;
		}
		return false;
	}

	/**
	 * Runs on the worker thread. The String from runExtraction becomes the Object passed to
	 * onPostExecute.
	 */
	@Override
	protected Object doInBackground(Object... params) {
		return this.runExtraction(params);
	}

	/**
	 * Runs on the UI thread after doInBackground. The cast holds because runExtraction always
	 * returns a String.
	 */
	@Override
	protected void onPostExecute(Object result) {
		this.showResult((String) result);
	}

	/**
	 * Runs on the UI thread before doInBackground, so the views and dialog exist before any
	 * publishProgress call reaches onProgressUpdate.
	 */
	@Override
	protected void onPreExecute() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
		LayoutInflater inflater = this.activity.getLayoutInflater();
		View v = inflater.inflate(R.layout.segundoplano, null);
		assert v != null;
		this.t1 = (TextView) v.findViewById(R.id.txtBarraProgreso1);
		this.t2 = (TextView) v.findViewById(R.id.txtBarraProgreso2);
		this.pb1 = (ProgressBar) v.findViewById(R.id.pbBarraProgreso1);
		// A maximum of 100 matches the whole percents computed in onProgressUpdate.
		this.pb1.setMax(100);
		this.pb1.setHorizontalFadingEdgeEnabled(true);
		this.pb2 = (ProgressBar) v.findViewById(R.id.pbBarraProgreso2);
		this.pb2.setMax(100);
		this.p1 = (TextView) v.findViewById(R.id.txtPorcentajeBp1);
		this.p2 = (TextView) v.findViewById(R.id.txtPorcentajeBp2);
		this.pb2.setHorizontalFadingEdgeEnabled(true);
		this.btnSegundoPlano = (Button) v.findViewById(R.id.btnSegundoPlano);
		this.btnSegundoPlano.setOnClickListener(
				new ExtractBackgroundClickListener(this));
		this.btnCancelar = (Button) v.findViewById(R.id.btnCancelarSp);
		this.btnCancelar.setOnClickListener(new ExtractCancelClickListener(this));
		builder.setView(v);
		builder.setTitle(this.activity.getResources().getText(R.string.tProgreso));
		// The two named light themes force an inverse background on the dialog.
		if (ExploradorActivity.theme.equals("luzHolo") || ExploradorActivity.theme.equals("luzHoloGris")) {
			builder.setInverseBackgroundForced(true);
		}
		// The dialog cannot be dismissed with the back key. It is closed through showResult or the
		// dialog's own buttons.
		builder.setCancelable(false);
		this.dialog = builder.create();
		this.dialog.show();
	}

	// Package-visible bridge for the progress listeners; AsyncTask.publishProgress is protected.
	void publishProgress(float f, String s, boolean b) {
		// Boxes the three values as Float, String and Boolean, in the order onProgressUpdate casts
		// them.
		super.publishProgress(f, s, b);
	}

	/**
	 * Reads each triple as (fraction, label, upper-row flag). A fraction of -1 leaves the bar
	 * unchanged and "" leaves the label unchanged. Nothing is updated once the dialog is no longer
	 * showing.
	 */
	@Override
	protected void onProgressUpdate(Object... values) {
		if (this.dialog.isShowing()) {
			// true updates the upper row (entry names and entry count). false updates the lower
			// row (current file and its bytes).
			if ((Boolean) values[2]) {
				if (!values[1].equals("")) {
					this.t1.setText((String) values[1]);
				}
				if (((Float) values[0]) != -1) {
					// Fractions become whole percents: 0.374 rounds to 37 and is shown as
					// "37/100".
					int progressTemp = Math.round(((Float) values[0]) * 100);
					this.pb1.setProgress(progressTemp);
					this.p1.setText(progressTemp + "/" + 100);
				}
			} else {
				// The lower label gets the output path sent with -1 at the start of each file.
				// Byte updates send "" and keep that label.
				if (!values[1].equals("")) {
					this.t2.setText((String) values[1]);
				}

				if (((Float) values[0]) != -1) {
					int progressTemp = Math.round(((Float) values[0]) * 100);
					this.pb2.setProgress(progressTemp);
					this.p2.setText(progressTemp + "/" + 100);
				}
			}
		}
	}
}
