/*
 * Shows a properties dialog for one explorer entry and, for a folder or storage root without
 * positive stored totals, walks its tree in the background to count entries and bytes.
 * onPreExecute opens the dialog. doInBackground fills the shared message builder through
 * appendFileInfo, then picks a recursive walker by storage mode and remote type. Every directory
 * visited calls updateSizeText and publishProgress, so the placeholder animates while
 * onProgressUpdate copies message into the dialog. Totals are then written to the database and to
 * the item, and showResult starts a new folder-size task when refreshes are pending.
 */
package com.peltevo.multiexplorador;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import jcifs.smb.SmbFile;
import com.peltevo.multiexplorador.api.ApiResponse;
import com.peltevo.multiexplorador.api.DriveHelper;
import com.peltevo.multiexplorador.api.LiveApi;
import com.peltevo.multiexplorador.api.XmlQuery;
import com.peltevo.multiexplorador.database.ExplorerDatabase;

/**
 * Params are the list position and then the item; progress values are ignored. The result is
 * {bytes, entry count}, or null when no walk was needed or the walk was cancelled.
 */
class PropertiesTask extends AsyncTask<Object, Object, long[]> {
	final ExploradorActivity activity;
	/**
	 * Index into ExploradorActivity.items of the entry shown. It is set from the first execute
	 * argument and used by showResult to write totals back.
	 */
	Integer position = 0;
	/**
	 * Set by appendFileInfo when a folder or root lacks positive stored totals; only then does
	 * doInBackground start a walk.
	 */
	boolean calculating = false;
	/**
	 * Dialog text, built on the background thread and read on the UI thread. updateSizeText and
	 * onProgressUpdate are both synchronized on this task, so a replace and a read never overlap.
	 */
	final StringBuilder message = new StringBuilder();
	/**
	 * Created in onPreExecute; every progress update replaces its message with the current text.
	 */
	AlertDialog dialog = null;
	/**
	 * Holds {-1, -1} and is never changed here. Passing it to updateSizeText only advances the
	 * placeholder animation and inserts no totals.
	 */
	final long[] partialSizes = new long[] { -1, -1, };
	/**
	 * Created in doInBackground just before readStoredSize; null before that, which the finally
	 * block in readStoredSize allows for.
	 */
	ExplorerDatabase dbHelper = null;

	PropertiesTask(ExploradorActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * Looks up dir in the Tamanos table and returns column 0 of the first matching row, which
	 * doInBackground uses as the row id for an update. -1 means no row or a failed query. Both the
	 * cursor and the connection are closed before returning.
	 */
	private int readStoredSize(String dir) {
		Cursor c = null;
		int res = -1;
		
		try {
			c = dbHelper.findByName("Tamanos", dir);
			if (c.getCount() > 0) {
				c.moveToFirst();
				res = c.getInt(0);
			}
		} catch (Exception t) {
			res = -1;
		} finally {
			try {
				if (!(c == null || c.isClosed())) c.close();
				if (dbHelper != null) dbHelper.closeConnection();
			} catch (Exception e) { /* No Hacer Nada */ }
		}
		return res;
	}

	/**
	 * Called from the dialog's OK button. cancel(true) may interrupt the background thread, and
	 * every walker checks isCancelled before and while it lists a directory.
	 */
	public void cancelTask() {
		this.cancel(true);
	}

	/**
	 * Appends the name, location, parent path, type, size lines, ownership lines and date of file
	 * to message, one label per line. Any exception stops appending silently, leaving what was
	 * already written.
	 */
	public void appendFileInfo(ExplorerItem file) {
		try {
			final String fileType = file.getName();
			final String path = file.getPath();

			message.append(activity.getResources().getString(R.string.tPropArchivo)).append(" ").append(file.getFileName()).append("\n");
			// The path scheme picks the location label, and that backend's scheme plus root or
			// host is stripped from the parent path. An unmatched scheme is shown as local with
			// the full path.
			if (path.startsWith("smb://")) {
				message.append(activity.getResources().getString(R.string.tPropUbicacion)).append(" ").append(activity.getResources().getString(R.string.tRedLocal)).append("\n");
				message.append(activity.getResources().getString(R.string.tPropRuta)).append(" ").append(file.getParentPath().replace("smb://" + ExploradorActivity.smbHost, "")).append("\n");
			} else if (path.startsWith("ftp")) {
				message.append(activity.getResources().getString(R.string.tPropUbicacion)).append(" ").append(activity.getResources().getString(R.string.tFtp)).append("\n");
				message.append(activity.getResources().getString(R.string.tPropRuta)).append(" ").append(file.getParentPath().replace(ExploradorActivity.ftpPrefix + ExploradorActivity.ftpHost, "")).append("\n");
			} else if (path.startsWith("dbx://")) {
				message.append(activity.getResources().getString(R.string.tPropUbicacion)).append(" ").append(activity.getResources().getString(R.string.tDropbox)).append("\n");
				message.append(activity.getResources().getString(R.string.tPropRuta)).append(" ").append(file.getParentPath().replace("dbx://" + ExploradorActivity.dropboxRoot, "")).append("\n");
			} else if (path.startsWith("ssc://")) {
				message.append(activity.getResources().getString(R.string.tPropUbicacion)).append(" ").append(activity.getResources().getString(R.string.tSugarSync)).append("\n");
				message.append(activity.getResources().getString(R.string.tPropRuta)).append(" ").append(file.getParentPath().replace("ssc://" + ExploradorActivity.sugarSyncRoot, "")).append("\n");
			} else if (path.startsWith("ode://")) {
				message.append(activity.getResources().getString(R.string.tPropUbicacion)).append(" ").append(activity.getResources().getString(R.string.tOneDrive)).append("\n");
				message.append(activity.getResources().getString(R.string.tPropRuta)).append(" ").append(file.getParentPath().replace("ode://" + ExploradorActivity.oneDriveRoot, "")).append("\n");
			} else if (path.startsWith("gdv://")) {
				message.append(activity.getResources().getString(R.string.tPropUbicacion)).append(" ").append(activity.getResources().getString(R.string.tGoogleDrive)).append("\n");
				message.append(activity.getResources().getString(R.string.tPropRuta)).append(" ").append(file.getParentPath().replace("gdv://" + ExploradorActivity.googleDriveRoot, "")).append("\n");
			} else {
				message.append(activity.getResources().getString(R.string.tPropUbicacion)).append(" ").append(activity.getResources().getString(R.string.tLocal)).append("\n");
				message.append(activity.getResources().getString(R.string.tPropRuta)).append(" ").append(file.getParentPath()).append("\n");
			}
			// Element 1 of splitFileName is the key looked up in mimeDescriptions.
			final String ex = ExploradorActivity.splitFileName(file.getFileName())[1];
			// Defaults to the folder label. The four exact kinds get their own labels, and any
			// kind without "folder" is described by extension, falling back to the unknown-type
			// label.
			String tipoMime = activity.getResources().getString(R.string.tTpmCarpeta);

			if (fileType.equals("smbshare/*")) {
				tipoMime = activity.getResources().getString(R.string.tTpmRecursoCompartido);
			} else if (fileType.equals("sscraiz/*")) {
				tipoMime = activity.getResources().getString(R.string.tTpmRecursoSugarSync);
			} else if (fileType.equals("oderaiz/*")) {
				tipoMime = activity.getResources().getString(R.string.tTpmRecursoOneDrive);
			} else if (fileType.equals("gdvraiz/*")) {
				tipoMime = activity.getResources().getString(R.string.tTpmRecursoGoogleDrive);
			} else if (!fileType.contains("folder")) {
				tipoMime = ExploradorActivity.mimeDescriptions.get(ex);
				if (tipoMime == null) tipoMime = activity.getResources().getString(R.string.tTpmDesconocido);
			}

			message.append(activity.getResources().getString(R.string.tPropTipo)).append(" ").append(tipoMime).append("\n");
			// For folders and roots, the size field holds the entry count and the date field holds
			// the byte total, as doInBackground stores them. Both must be positive to be shown, so
			// an empty folder is always recomputed. Otherwise two identical placeholders are
			// written, count line first, and updateSizeText relies on that order.
			if (fileType.contains("folder") || fileType.contains("raiz")) {
				if ((file.getSize() > 0) && (file.getDate() > 0)) {
					message.append(activity.getResources().getString(R.string.tPropSubArchivos)).append(" ").append(file.getSize()).append("\n");
					message.append(activity.getResources().getString(R.string.tPropTamano)).append(" ").append(activity.archivoFormateado(file.getDate())).append("\n");
				} else {
					message.append(activity.getResources().getString(R.string.tPropSubArchivos)).append(" ").append(activity.getResources().getString(R.string.tCalculando)).append("\n");
					message.append(activity.getResources().getString(R.string.tPropTamano)).append(" ").append(activity.getResources().getString(R.string.tCalculando)).append("\n");
					calculating = true;
				}
			} else {
				// A share shows getSize() as used space and getDate() as size. Servers, workgroups
				// and other smb kinds get no size line, and the remaining files show getDate()
				// formatted as their size.
				if (fileType.equals("smbshare/*")) {
					message.append(activity.getResources().getString(R.string.tPropUsado)).append(" ").append(activity.archivoFormateado(file.getSize())).append("\n");
					message.append(activity.getResources().getString(R.string.tPropTamano)).append(" ").append(activity.archivoFormateado(file.getDate())).append("\n");
				} else if (!fileType.startsWith("smb") && !fileType.contains("server") && !fileType.equals("workgroup/*")) {
					message.append(activity.getResources().getString(R.string.tPropTamano)).append(" ").append(activity.archivoFormateado(file.getDate())).append("\n");
				}
			}

			// Shares, servers, workgroups and SugarSync, OneDrive and Google Drive paths get no
			// owner, group or permission lines; SugarSync shows getType() as its address instead.
			if (fileType.equals("smbshare/*") 
					|| fileType.contains("server") 
					|| fileType.equals("workgroup/*") 
					|| path.startsWith("ssc://")
					|| path.startsWith("ode://")
					|| path.startsWith("gdv://")) {
				if (path.startsWith("ssc://")) {
					message.append(activity.getResources().getString(R.string.tPropDireccion)).append(" ").append(file.getType()).append("\n");
				}
			} else {
				message.append(activity.getResources().getString(R.string.tPropPropietario)).append(" ").append(file.getType()).append("\n");
				message.append(activity.getResources().getString(R.string.tPropGrupo)).append(" ").append(file.getExtra()).append("\n");
				// Permissions are shown only in local mode (storageMode 0), with the last
				// character of getOwner() dropped.
				if (ExploradorActivity.storageMode == 0) {
					message.append(activity.getResources().getString(R.string.tPropPermisos)).append(" ").append(file.getOwner().substring(0, file.getOwner().length() - 1)).append("\n");
				}
			}
			// The date line comes last and has no trailing newline.
			message.append(activity.getResources().getString(R.string.tPropFecha)).append(" ").append(file.getInfo());
		} catch (Exception e) { /* No Hacer Nada */}
	}

	/**
	 * With {-1, -1}, this advances the first placeholder through three variants. With real totals,
	 * it replaces the first placeholder with size[1], the entry count, and the next plain
	 * placeholder with size[0] formatted as bytes.
	 */
	public synchronized void updateSizeText(long[] size) {
		try {
			final String calculando = activity.getResources().getString(R.string.tCalculando);
			final String calculando2 = activity.getResources().getString(R.string.tCalculando2);
			final String calculando3 = activity.getResources().getString(R.string.tCalculando3);
			int index1 = -1;
			int index2 = -1;
			int index3 = -1;

			// -1/-1 only cycles the "calculating" placeholder text
			if (size[0] == -1 && size[1] == -1) {
				// Variants are searched from the third down, so whichever one is currently shown
				// is found. Starting from two plain placeholders, successive calls turn the first
				// into variant 2, then 3, then back to plain, while the second stays plain.
				index3 = message.indexOf(calculando3);
				if (index3 < 0) {
					index2 = message.indexOf(calculando2);
					if (index2 < 0) {
						index1 = message.indexOf(calculando);
						if (index1 >= 0) {
							message.replace(index1, index1 + calculando.length(), calculando2);
						}
					} else {
						message.replace(index2, index2 + calculando2.length(), calculando3);
					}
				} else {
					message.replace(index3, index3 + calculando3.length(), calculando);
				}
			} else {
				// The first placeholder, in whatever variant, is the count line written before the
				// size line, so it gets the count. The size line still holds the plain text and is
				// found by the following indexOf.
				index3 = message.indexOf(calculando3);
				if (index3 == -1) {
					index2 = message.indexOf(calculando2);
					if (index2 == -1) {
						index1 = message.indexOf(calculando);
						if (index1 != -1) {
							message.replace(index1, index1 + calculando.length(), String.valueOf(size[1]));
							
							index1 = message.indexOf(calculando);
							message.replace(index1, index1 + calculando.length(), activity.archivoFormateado(size[0]));
						}
					} else {
						message.replace(index2, index2 + calculando2.length(), String.valueOf(size[1]));
						
						index1 = message.indexOf(calculando);
						message.replace(index1, index1 + calculando.length(), activity.archivoFormateado(size[0]));
					}
				} else {
					message.replace(index3, index3 + calculando3.length() ,String.valueOf(size[1]));
					
					index1 = message.indexOf(calculando);
					message.replace(index1, index1 + calculando.length() ,activity.archivoFormateado(size[0]));
				}
			}
		} catch (Exception e) { /* No Hacer Nada */ }
	}

	// LOCAL
	public long[] computeLocalSize(String path) {
		// Returns {bytes, entries} for the tree under path, where each subdirectory counts as one
		// entry plus its contents. Example: a.txt of 100 bytes and sub/ holding b of 50 bytes
		// gives a {100,1}; sub adds 1 entry plus {50,1}; the total is {150,3}.
		long size = 0;
		long files = 0;
		if (!isCancelled()) {
			try {
				// Each directory visited advances the placeholder and pushes the text to the
				// dialog.
				updateSizeText(partialSizes);
				publishProgress(message);
				int list = 0;
				final ArrayList<FileEntry> lista = new ArrayList<FileEntry>();

				// obtenerFicheros fills lista; a negative return skips the loop, so this level
				// reports {0, 0}.
				list = ExploradorActivity.obtenerFicheros(path, lista);
				if (list >= 0) {
					for (FileEntry de : lista) {
						if (isCancelled()) break;
						// A permission string starting with "d" marks a directory.
						if (de.getPermissions().startsWith("d")) {
							files = files + 1;
							long[] res = computeLocalSize(path + "/" + de.getName());
							if (res.length == 2) {
								// Once cancelled, the subtree just walked is not added and the
								// loop breaks on the next entry, so the totals returned are
								// partial.
								if (!isCancelled()) {
									size = size + res[0];
									files = files + res[1];
								}
							}
						} else {
							size = size + Long.valueOf(de.getSize());
							files = files + 1;
						}
					}
				}
				lista.clear();
				return new long[] { size, files };
			} catch (Throwable e) {
				System.gc();
				return new long[] { 0, 0 };
			}
		}
		return new long[] { 0, 0 };
	}

	/**
	 * params[0] is the Integer position and params[1] the ExplorerItem. Returns null when no walk
	 * was needed or the walk was cancelled; any exception yields {0, 0}.
	 */
	@Override
	protected long[] doInBackground(Object... params) {
		try {
			position = (Integer) params[0];
			final ExplorerItem file = (ExplorerItem) params[1];
			appendFileInfo(file);
			// Shows the filled text, placeholders included, before any walk starts.
			publishProgress(message);
			long[] res = null;

			// LOCAL
			if (calculating) {
				// storageMode 0 selects the local walk. In mode 4, remoteType selects the backend,
				// and any other combination reports {0, 0}.
				if (ExploradorActivity.storageMode == 0) {
					res = computeLocalSize(file.getPath());

					// SMB SERVERS
				} else if (ExploradorActivity.storageMode == 4 && ExploradorActivity.remoteType == 10) {
					res = computeSmbSize(file.getPath());

					// DROPBOX
				} else if (ExploradorActivity.storageMode == 4 && ExploradorActivity.remoteType == 12) {
					// The Dropbox session is given the stored key and secret before listing; the
					// walk receives the path without scheme and root.
					final com.dropbox.client2.session.AccessTokenPair session = new com.dropbox.client2.session.AccessTokenPair(ExploradorActivity.dropboxKey, ExploradorActivity.dropboxSecret);
					((com.dropbox.client2.android.AndroidAuthSession) ExploradorActivity.dropboxApi.getSession()).setAccessTokenPair(session);
					res = computeDropboxSize(file.getPath().replace("dbx://" + ExploradorActivity.dropboxRoot, ""));

					// FTP
				} else if (ExploradorActivity.storageMode == 4 && ExploradorActivity.remoteType == 11) {
					// The FTP path is made relative by removing the prefix, the host and the slash
					// after it.
					res = computeRemoteSize(file.getPath().replace(ExploradorActivity.ftpPrefix + ExploradorActivity.ftpHost + "/", ""));

					// SUGAR SYNC
				} else if (ExploradorActivity.storageMode == 4 && ExploradorActivity.remoteType == 13) {
					// For SugarSync, OneDrive and Google Drive, the item's getType() value is what
					// the API lists as the folder reference.
					res = computeSugarSyncSize(file.getType());

					// ONE DRIVE
				} else if (ExploradorActivity.storageMode == 4 && ExploradorActivity.remoteType == 14) {
					res = computeOneDriveSize(file.getType());

					// GOOGLE DRIVE
				} else if (ExploradorActivity.storageMode == 4 && ExploradorActivity.remoteType == 15) {
					res = computeGoogleDriveSize(file.getType());
					//  OTROOSSS..
				} else {
					res = new long[] { 0, 0 };
				}
				// A walk cancelled by OK leaves partial totals: they are neither kept nor stored.
				if (isCancelled()) return null;
				// Bytes go into the date field and the entry count into the size field, the layout
				// appendFileInfo reads back.
				file.setDate(res[0]);
				file.setSize(res[1]);
				// readStoredSize closes the connection itself. The id it returns decides between
				// inserting a row and updating that row, with count before bytes in both calls.
				dbHelper = new ExplorerDatabase(activity, "multiexplorador.db", null, 12);
				int id = readStoredSize(file.getPath());
				dbHelper.closeConnection();

				if (id == -1) {
					dbHelper.insertTamano(file.getPath(), res[1], res[0]);
				} else {
					dbHelper.updateTamano(file.getPath(), res[1], res[0], id);
				}
				dbHelper.closeConnection();
				// Replaces the two placeholders with the final totals.
				updateSizeText(res);
				publishProgress(message);
			}
			return res;
		} catch (Exception e) {
			return new long[] { 0, 0 };
		}
	}

	@Override
	protected void onPostExecute(long[] results) {
		showResult(results);
	}

	/**
	 * Also reached after cancelTask, so the progress bar is still hidden and pending refreshes
	 * still run.
	 */
	@Override
	protected void onCancelled(long[] results) {
		showResult(results);
	}

	/**
	 * Writes totals into the list item at position only when a non-null result arrived and the
	 * task was not cancelled.
	 */
	protected void showResult(long[] result) {
		try {
			if ((result != null) && !isCancelled()) {
				ExploradorActivity.items.get(position).setDate(result[0]);
				ExploradorActivity.items.get(position).setSize(result[1]);
			}
			ExploradorActivity.ocultarBarraProgreso(0);

			// If refreshes are pending, a new FolderSizeTask is started for the current directory
			// of the active backend. Local mode or an unmatched remote type uses localPath.
			if (ExploradorActivity.pendingRefreshes > 0) {
				ExploradorActivity.folderSizeTask = new FolderSizeTask();
				String currentPath = ExploradorActivity.localPath;

				// RECURSOS REMOTOS
				if (ExploradorActivity.storageMode == 4) {
					switch (ExploradorActivity.remoteType) {
					// SMB
					case 10:
						currentPath = ExploradorActivity.smbPath;
						break;
					// FTP
					case 11:
						currentPath = ExploradorActivity.ftpPath;
						break;
					// DROPBOX
					case 12:
						currentPath = ExploradorActivity.dropboxPath;
						break;
					// SUGAR
					case 13:
						currentPath = ExploradorActivity.sugarSyncPath;
						break;
					// ONE DRIVE
					case 14:
						currentPath = ExploradorActivity.oneDrivePath;
						break;
					// GOOGLE DRIVE
					case 15:
						currentPath = ExploradorActivity.googleDrivePath;
						break;
					default:
						break;
					}
				}
				ExploradorActivity.folderSizeTask.execute(-1, currentPath);
			}
		} catch (Exception e) { /* No Hacer Nada */ }
	}

	/**
	 * The back key cannot close the dialog; only OK does, and that also cancels this task.
	 */
	@Override
	protected void onPreExecute() {
		try {
			final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(activity.getResources().getString(R.string.btnPropiedades));
			builder.setMessage(activity.getResources().getString(R.string.tCargando));
			builder.setCancelable(false).setPositiveButton("OK", new PropertiesOkClickListener(this)).setIcon(R.drawable.ic_informacion);

			/* crea el AlertDialog y lo muestra */
			dialog = builder.create();
			dialog.show();
		} catch (Exception e) { /* No Hacer Nada */}
	}

	/**
	 * The passed values are ignored; the whole shared message is shown under the same lock as
	 * updateSizeText.
	 */
	@Override
	protected synchronized void onProgressUpdate(Object... values) {
		dialog.setMessage(message);
	}

	/**
	 * Same tally as computeLocalSize, over Dropbox metadata. path is relative to the Dropbox root,
	 * and each child directory recurses with its own entry path.
	 */
	public long[] computeDropboxSize(String path) {
		long size = 0;
		long files = 0;

		if (!isCancelled()) {
			try {
				updateSizeText(partialSizes);
				publishProgress(message);
				// Lists the folder's children. Entries with isDir recurse, and the others add
				// their byte count.
				final List<com.dropbox.client2.DropboxAPI.Entry> list = ExploradorActivity.dropboxApi.metadata(path, 0, null, true, null).contents;

				if (list.size() > 0) {
					for (com.dropbox.client2.DropboxAPI.Entry de : list) {
						if (isCancelled()) break;
						if (de.isDir) {
							files = files + 1;
							long[] res = computeDropboxSize(de.path);
							if (res.length == 2) {
								if (!isCancelled()) {
									size = size + res[0];
									files = files + res[1];
								}
							}
						} else {
							size = size + de.bytes;
							files = files + 1;
						}
					}
				}
				return new long[] { size, files };
			} catch (Throwable t) {
				System.gc();
				return new long[] { 0, 0 };
			}
		}
		return new long[] { 0, 0 };
	}

	/**
	 * Same tally over an FTP listing. Each child directory is visited at path plus its name plus a
	 * slash.
	 */
	public long[] computeRemoteSize(String path) {
		if (!isCancelled()) {
			try {
				updateSizeText(partialSizes);
				publishProgress(message);
				org.apache.commons.net.ftp.FTPFile[] ficherosFTP = null;
				long size = 0;
				long files = 0;

				// ftpListAll chooses an MLSD listing over a plain LIST.
				if (ExploradorActivity.ftpListAll) {
					ficherosFTP = activity.ftpClient.mlistDir(path);
				} else {
					ficherosFTP = activity.ftpClient.listFiles(path);
				}

				if (ficherosFTP.length > 0) {
					for (org.apache.commons.net.ftp.FTPFile f : ficherosFTP) {
						final String fileName = f.getName();
						if (isCancelled()) break;
						// "." and ".." are skipped in both branches, so the walk never revisits
						// the current or parent directory.
						if (f.isDirectory() && !fileName.equals(".") && !fileName.equals("..")) {
							files = files + 1;
							final long[] res = computeRemoteSize(path + fileName + "/");
							if (res.length == 2) {
								if (!isCancelled()) {
									size = size + res[0];
									files = files + res[1];
								}
							}
						} else {
							if ((!f.getName().equals(".")) && (!f.getName().equals(".."))) {
								size = size + f.getSize();
								files = files + 1;
							}
						}
					}
				}
				return new long[] { size, files };
			} catch (Throwable t) {
				System.gc();
				return new long[] { 0, 0 };
			}
		}
		return new long[] { 0, 0 };
	}

	/**
	 * type is either "papelera", which tallies trashed items, or a folder id whose children are
	 * listed. Subfolders recurse by id in both cases.
	 */
	public long[] computeGoogleDriveSize(String type) {
		if (!isCancelled()) {
			try {
				updateSizeText(partialSizes);
				publishProgress(message);
				String folderId="";
				long size = 0;
				long files = 0;

				if (type.equals("papelera")) {
					final List<com.google.api.services.drive.model.File> gdList = DriveHelper.listTrashed(ExploradorActivity.driveService);
					for (com.google.api.services.drive.model.File df : gdList) {
						if (isCancelled()) break;
						// Folders are recognised by the Google Drive folder MIME type.
						if (!df.getMimeType().equals("application/vnd.google-apps.folder")) {
							files = files + 1;
							size = size + df.getFileSize();
						} else {
							files = files + 1;
							final long[] res = computeGoogleDriveSize(df.getId());
							if (res.length == 2) {
								if (!isCancelled()) {
									size = size + res[0];
									files = files + res[1];
								}
							}
						}
					}
				} else {
					folderId = type;
					final List<com.google.api.services.drive.model.File> gdList = DriveHelper.listChildren(folderId, ExploradorActivity.driveService);
					for (com.google.api.services.drive.model.File df : gdList) {
						if (isCancelled()) break;
						if (!df.getMimeType().equals("application/vnd.google-apps.folder")) {
							files = files + 1;
							size = size + df.getFileSize();
						} else {
							files = files + 1;
							final long[] res = computeGoogleDriveSize(df.getId());
							if (res.length == 2) {
								if (!isCancelled()) {
									size = size + res[0];
									files = files + res[1];
								}
							}
						}
					}
				}
				return new long[] { size, files };
			} catch (com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException e) {
				activity.startActivityForResult(e.getIntent(), 23);
			} catch (Throwable t) {
				System.gc();
				return new long[] { 0, 0 };
			}
		}
		return new long[] { 0, 0 };
	}

	/**
	 * SMB tally: each level opens an SmbFile with the shared credentials and recurses on child
	 * paths as returned by getPath().
	 */
	public long[] computeSmbSize(String path) {
		if (!isCancelled()) {
			try {
				updateSizeText(partialSizes);
				publishProgress(message);
				final SmbFile archivo = new SmbFile(path, ExploradorActivity.smbAuth);
				final SmbFile[] lista = archivo.listFiles();
				long size = 0;
				long files = 0;

				if (lista.length > 0) {
					for (SmbFile f : lista) {
						if (isCancelled()) break;
						if (f.isDirectory()) {
							files = files + 1;
							final long[] res = computeSmbSize(f.getPath());
							if (res.length == 2) {
								if (!isCancelled()) {
									size = size + res[0];
									files = files + res[1];
								}
							}
						} else {
							size = size + f.length();
							files = files + 1;
						}
					}
				}
				return new long[] { size, files };
			} catch (Throwable t) {
				System.gc();
				return new long[] { 0, 0 };
			}
		}
		return new long[] { 0, 0 };
	}

	/**
	 * OneDrive tally over the JSON listing of folder id type. A status above 299 or a null JSON
	 * body reports {0, 0}.
	 */
	public long[] computeOneDriveSize(String type) {
		if (!isCancelled()) {
			try {
				updateSizeText(partialSizes);
				publishProgress(message);
				long size = 0;
				long files = 0;
				final ApiResponse resp = LiveApi.listFiles(type, ExploradorActivity.oneDriveToken);

				if (resp.getStatusCode() <= 299) {
					final JSONObject o = resp.getJson();
					if (o != null) {
						final JSONArray data = o.getJSONArray("data");
						final int dataLength = data.length();

						for (int i = 0; i < dataLength; i++) {
							if (isCancelled()) break;
							final JSONObject entry = data.getJSONObject(i);
							final String eType = entry.optString("type");

							// Folders and albums both recurse by their id; other entries add
							// optLong size, which is 0 when the field is absent.
							if (eType.equals("folder") || eType.equals("album")) {
								files = files + 1;
								final long[] res = computeOneDriveSize(entry.optString("id"));
								if (res.length == 2) {
									if (!isCancelled()) {
										size = size + res[0];
										files = files + res[1];
									}
								}
							} else {
								files = files + 1;
								size = size + entry.optLong("size");
							}
						}
					}
				}
				return new long[] { size, files };
			} catch (Throwable t) {
				System.gc();
				return new long[] { 0, 0 };
			}
		}
		return new long[] { 0, 0 };
	}

	/**
	 * SugarSync tally: one request returns the collection XML, file sizes at this level are summed
	 * first, then each folder reference is walked. Example: files of 10 and 20 bytes plus a folder
	 * holding a 5-byte file give {30,2}, then 1 entry plus {5,1}, so {35,4}.
	 */
	public long[] computeSugarSyncSize(String type) {
		if (!isCancelled()) {
			try {
				updateSizeText(partialSizes);
				publishProgress(message);
				long size = 0;
				long archivos = 0;
				final ApiResponse res = ExploradorActivity.sugarSyncGet(type, ExploradorActivity.sugarSyncToken);

				if (res.getStatusCode() <= 299) {
					final String subcarpetas = res.getBody();
					final List<String> myList = XmlQuery.query(subcarpetas, "/collectionContents/collection[@type=\"folder\"]/ref/text()");
					final List<String> ssList = XmlQuery.query(subcarpetas, "/collectionContents/file/size/text()");

					// Cancellation is checked once before each loop. Inside the folder loop, a
					// cancelled recursion returns {0, 0} and its add is skipped.
					if (!isCancelled()) {
						for (String ei : ssList) {
							archivos = archivos + 1;
							// Each size text is parsed as a long; a value that fails to parse
							// throws, and the whole level reports {0, 0}.
							size = size + Long.valueOf(ei);
						}
					}
					ssList.clear();

					if (!isCancelled()) {
						for (String ei : myList) {
							archivos = archivos + 1;
							final long[] res2 = computeSugarSyncSize(ei);
							if (res2.length == 2) {
								if (!isCancelled()) {
									size = size + res2[0];
									archivos = archivos + res2[1];
								}
							}
						}
					}
					myList.clear();
				}
				return new long[] { size, archivos };
			} catch (Throwable t) {
				System.gc();
				return new long[] { 0, 0 };
			}
		}
		return new long[] { 0, 0 };
	}
}
