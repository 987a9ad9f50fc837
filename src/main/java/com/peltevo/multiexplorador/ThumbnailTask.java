/*
 * Fills in icons for the entries of the shared items list off the UI thread, picking a loader by
 * browse mode and handing results back to the UI thread. doInBackground either keeps one loaded
 * entry in the result field or walks the whole list, passing each index and loaded entry to
 * publishProgress. onProgressUpdate and onPostExecute copy only the icon back into items and then
 * call dataSetCommunicator. Each loader works on the object returned by duplicate() and picks a
 * drawable from the type string held in getName() and the file extension. For images, a loader
 * reads or writes a JPEG cache under thumbnailDir, and the currentStream and connection fields are
 * shared with the cancellation path.
 */
package com.peltevo.multiexplorador;

import static com.peltevo.multiexplorador.ExploradorActivity.*;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;

import org.apache.commons.net.ftp.FTPClient;

import com.peltevo.multiexplorador.api.DriveHelper;
import com.peltevo.multiexplorador.api.LiveApi;
import com.peltevo.multiexplorador.api.FileDataClient;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Background loader for the icons of the shared items list. params[0] is the item index and
 * params[1] the mode (0 local, 10 SMB, 11 FTP, 12 Dropbox, 13 to 15 remote services).
 * params[2], if present, is the list position to restore. An index >= 0 loads one entry, which is
 * applied in onPostExecute; a negative index walks the whole list and publishes each icon as it is
 * ready.
 */
class ThumbnailTask extends AsyncTask<Object, Object, Boolean> {

	/**
	 * True when assertions are off for ExploradorActivity's class, so the AssertionError checks in
	 * the APK branch of loadLocalIcon throw only when assertions are enabled for that class.
	 */
	private static final boolean assertionsDisabled = !ExploradorActivity.class.desiredAssertionStatus();
	
	/**
	 * index and mode are read from params[0] and params[1]. selection stays 0 unless a third
	 * parameter is given, and onPostExecute restores a list or grid position only when it is above
	 * 0.
	 */
	Integer index = 0, mode = -1, selection = 0;
	/**
	 * Set only in single-entry mode and read by onPostExecute. It stays null if the loader threw
	 * or if the mode matched no case.
	 */
	ExplorerItem result = null;
		
	/**
	 * Shared by every loadFtpIcon call in one run, so each entry reuses the same login. It is
	 * assigned only in the bulk mode 11 branch of doInBackground, and after a failed secure
	 * connect it keeps the plain FTPClient created first.
	 */
	FTPClient connection = null;
	
	/**
	 * The stream the current loader is reading. It is a field so that onCancelled, which runs on
	 * the UI thread, can close it. Each loader overwrites it, so it refers only to the most
	 * recently opened stream.
	 */
	BufferedInputStream currentStream = null;		
	 
	/**
	 * Extension sets consulted by every loader. Both are rebuilt at the start of each
	 * doInBackground, before any loader runs. Lookup is an exact equals, so "ZIP" or "DOCX" does
	 * not match, while the pdf, exe, sql and ppd checks ignore case.
	 */
	static com.google.common.collect.ImmutableSet<String> compressedExtensions;
	static com.google.common.collect.ImmutableSet<String> officeExtensions;



	/*Loads icons*/
	@Override
	protected Boolean doInBackground(Object... params) {
		
		// Becomes true once the chosen branch finishes, even when no case matches the mode. It
		// becomes false when anything in the try throws, for example a params array shorter than
		// two or a non-Integer argument.
		Boolean LoadResult;
		try{
		
			compressedExtensions = com.google.common.collect.ImmutableSet.of("zip", "gz", "gzip", "ace", "arj", "tar", "bz2", "dmg", "sit", "deb", "rar", "rpm", "tgz", "z"); 
			officeExtensions = com.google.common.collect.ImmutableSet.of("doc", "docx", "docm", "dot", "dotx", "dotm", "xls", "xlsx", "xlsm", "xlt", "xltx", "xltm", "xlsb", "xlam", "ppt", "pptx", "pptm", "pps", "ppsx", "ppsm", "pot", "potx", "potm", "ppam", "sldx", "sldm", "thmx" , "odt", "ods", "ott", "odp");
			// A non-Integer argument makes these casts throw ClassCastException, which the outer
			// catch turns into a false result.
			index = (Integer) params[0];
			mode = (Integer) params[1];
			if(params.length > 2){
				selection = (Integer) params[2];
			}		
			// items.get throws for an index past the end, which ends the task with false and
			// changes no icon.
			if(index >= 0){
				
				// A mode with no case here leaves result null, and onPostExecute then skips the
				// icon update but still restores the selection.
				switch(mode){
				case 0:
					result = loadLocalIcon(items.get(index).duplicate());
					break;
				case 10:
					result = loadSmbIcon(items.get(index).duplicate());
					break;
				case 11:
					result = loadFtpIcon(items.get(index).duplicate());
					break;
				case 12:
					result = loadDropboxIcon(items.get(index).duplicate());
					break;
				case 13:
					result = loadOneDriveIcon(items.get(index).duplicate());
					break;
				case 14:
					result = loadSugarSyncIcon(items.get(index).duplicate());
					break;
					
				case 15:
					result = loadGoogleDriveIcon(items.get(index).duplicate());
					break;
				}						
				LoadResult = true;
								
			}else{
				
					// Every bulk loop checks isCancelled before each entry, so a cancel stops the
					// walk at the next index. Each loop skips entries whose type string contains
					// "folder" or "fparent". Each loaded copy, or null when its loader threw, goes
					// out with its index through publishProgress.
					switch(mode){
					case 0:
						for(int i = 0; i < items.size(); i++){						
							if(isCancelled()){
								break;			
							}
							String cTitle = items.get(i).getName();
							// contains is used, not equals, so any type string with "folder"
							// anywhere in it is skipped. For example, "inode/folder" gets no icon
							// load.
							if(!cTitle.contains("folder") && !cTitle.contains("fparent")){
								publishProgress(i, loadLocalIcon(items.get(i).duplicate()));
							}																					
						}					
						break;
					case 10:
						for(int i = 0; i < items.size(); i++){						
							if(isCancelled()){
								break;			
							}
							String cTitle = items.get(i).getName();
							if(!cTitle.contains("folder") && !cTitle.contains("fparent")){
								publishProgress(i, loadSmbIcon(items.get(i).duplicate()));
							}																					
						}					
						break;
					case 11:
						try{
							//Create new connection
							
							connection = new FTPClient();
							
							if (protocol.equals("ftp://"))
								iniciarConexionFTP(connection, ftpHost, ftpPort, ftpUser, ftpPassword);
							else{
								org.apache.commons.net.ftp.FTPSClient secureConnection = new org.apache.commons.net.ftp.FTPSClient(secureProtocol);
								iniciarConexionSSL(secureConnection, ftpHost, ftpPort, ftpUser, ftpPassword);
								// connection is replaced only after iniciarConexionSSL returns, so
								// a throw there leaves the plain, unconnected FTPClient in the
								// field.
								connection = secureConnection;
							}
								
						}catch(Exception e){
							// A failed connect is swallowed, so the loop below still runs. An
							// entry whose load then throws is published as null, which
							// onProgressUpdate ignores.
							;
						}
						for(int i = 0; i < items.size(); i++){						
							if(isCancelled()){
								break;			
							}
							String cTitle = items.get(i).getName();
							if(!cTitle.contains("folder") && !cTitle.contains("fparent")){
								publishProgress(i, loadFtpIcon(items.get(i).duplicate()));
							}						
						}
						break;
					case 12:
						for(int i = 0; i < items.size(); i++){						
							if(isCancelled()){
								break;			
							}
							String cTitle = items.get(i).getName();
							if(!cTitle.contains("folder") && !cTitle.contains("fparent")){
								publishProgress(i, loadDropboxIcon(items.get(i).duplicate()));
							}
						}
						break;
													
					case 14:
						for(int i = 0; i < items.size(); i++){						
							if(isCancelled()){
								break;			
							}
							String cTitle = items.get(i).getName();
							// The remote branches additionally skip entries whose type string
							// contains "raiz".
							if(!cTitle.contains("folder") && !cTitle.contains("fparent") && !cTitle.contains("raiz")){							
								publishProgress(i, loadOneDriveIcon(items.get(i).duplicate()));								
							}
						}					
						break;
					case 13:
						for(int i = 0; i < items.size(); i++){						
							if(isCancelled()){
								break;			
							}
							String cTitle = items.get(i).getName();
							// The SugarSync listing also skips entries whose name contains
							// "album".
							if(!cTitle.contains("folder") && !cTitle.contains("fparent") && !cTitle.contains("album") && !cTitle.contains("raiz")){													
								publishProgress(i, loadSugarSyncIcon(items.get(i).duplicate()));								
							}
						}				
						break;
						
					case 15:
						for(int i = 0; i < items.size(); i++){						
							if(isCancelled()){
								break;			
							}
							String cTitle = items.get(i).getName();
							if(!cTitle.contains("folder") && !cTitle.contains("fparent")  && !cTitle.contains("raiz")){													
								publishProgress(i, loadGoogleDriveIcon(items.get(i).duplicate()));
							}
						}
						break;				
					}									

					LoadResult = true;	
			}
			
			}catch(Exception e){
				// Any exception ends the task with false. Entries already published before the
				// failure keep the icons that onProgressUpdate applied.
				LoadResult = false;
			}				
				
			return LoadResult;
			
	
	}
	
	/*Cancels icon loading*/
	@Override
	protected void onCancelled(Boolean result) {
		// AsyncTask calls this instead of onPostExecute once the task is cancelled, so the FTP
		// cleanup for this task happens here rather than there. Closing currentStream releases
		// whatever stream the background loader opened last. Exceptions from the close or from
		// starting the thread are ignored.
		try{
			
			if (currentStream != null){
				currentStream.close();
			}
	
			// When viewMode is 4 and browseType is 11, FtpCompleteAndDisconnectThread is started
			// with this task, where a normal finish starts FtpDisconnectThread instead.
			if(viewMode == 4){
				if(browseType == 11){
					Thread full = new FtpCompleteAndDisconnectThread(this);
					full.start();
				}
			}			
		}catch(Exception e){
			;
		}		
	}

	/*Inserts icon in result list and restores the selection of the list or grid*/
	@Override
	protected void onPostExecute(Boolean result) {
		
		try{
			// Only the icon of the loaded copy is written into the listed entry, so its other
			// fields stay as they were. The refresh then passes 0 rather than selection, because
			// the position is restored just below.
			if (index >= 0){
				
				if (!isCancelled() && this.result != null){		
					items.get(index).setIcon(this.result.getIcon());		
							
					dataSetCommunicator(0);
				}
			}
			// Position restore: layoutType 0 together with thumDimens 50 uses listView, and
			// otherwise layoutType 1 or thumDimens 51 uses gridView. Example: layoutType 0 with
			// thumDimens 51 fails the first test and passes the second, so gridView is used. Any
			// other pairing restores nothing.
			if (selection > 0){
				if(layoutType == 0 && thumDimens == 50){
					listView.setSelection(selection);	
				}else if(layoutType == 1 || thumDimens == 51){
					gridView.setSelection(selection);			
				}
			}
			// After a normal finish in the same viewMode and browseType pairing,
			// FtpDisconnectThread is started with this task.
			if(viewMode == 4){
				if(browseType == 11){
					Thread partial = new FtpDisconnectThread(this);
					partial.start();
				}
			}
			
		}catch(Exception e){
			;
		}
	}

	
	/*Updates icon in data list or list, gallery and gridview*/
	@Override
	protected void onProgressUpdate(Object... args){
		// Runs on the UI thread for each publishProgress from a bulk walk: args[0] is the list
		// index and args[1] is the loaded copy or null. Null copies and any update seen after a
		// cancel are dropped. An exception, such as an index no longer inside items, is ignored.
		try{
			if (!isCancelled() && args[1] != null){
				items.get((Integer)args[0]).setIcon(((ExplorerItem) args[1]).getIcon());	
				
				// Passes selection, which is the value from params[2] or 0, on every refresh.
				dataSetCommunicator(selection);	
				
			}
		}catch(Exception e){
			;
		}

	}

	/*Loads icons of local files using native android media classes*/
	private ExplorerItem loadLocalIcon(ExplorerItem entry){
		// Returns the same entry with a drawable set. An entry that already has an icon, or one
		// seen after a cancel, comes back untouched, and any exception returns null. Type tests on
		// the getName() string come first (audio, video, image, text), then extension tests in
		// order: apk, pdf, office, compressed, exe or msi, sql, ppd. Anything else keeps
		// ic_desconocido.
		try{
			if (entry.getIcon() == null){
				
					if(!isCancelled()){								
						Drawable appicon = mainActivity.getResources().getDrawable(R.drawable.ic_desconocido);
						String fileName = entry.getFileName();
						String fileExt = splitExtension(fileName)[1];
						String type = entry.getName();
						String path = entry.getPath();

							// Tests are substring checks taken in order, so a type string
							// containing both "audio/" and "video/" gets the music icon.
							if (type.contains("audio/")){

								appicon = mainActivity.getResources().getDrawable(R.drawable.ic_musica);
							}
							else if (type.contains("video/")){
								
								// thumbs must be 1 to get a cached frame. Any other value,
								// including 0, shows ic_video.
								if (thumbs == 1){

									File thumbFile;
									// The cache file is thumbnailDir joined with the full file
									// path, with "1" in front when thumDimens is not 50, so the
									// two sizes live in separate trees. Example: /sdcard/v.mp4
									// maps to thumbnailDir/sdcard/v.mp4, or to
									// thumbnailDir/1/sdcard/v.mp4.
									if (thumDimens == 50){
										thumbFile = new File(thumbnailDir, path);	
									}else{
										thumbFile = new File(thumbnailDir, "1" + path);	
									}
									if (!thumbFile.exists()){
										// Files that already lie inside thumbnailDir are not
										// thumbnailed again and get the generic video icon.
										if (!path.contains(thumbnailDir.toString())){
											
											Bitmap ThumbVideo = ThumbnailUtils.createVideoThumbnail(path, 3);
										
											// createVideoThumbnail returns null when no frame
											// could be taken, which falls back to ic_video with
											// nothing cached.
											if (ThumbVideo != null){
												try{
													// thumDimens 50 gives a square of thumbSize
													// truncated to int (48.9 becomes 48), 51 gives 100
													// by 100, and any other value keeps the frame size.
													// The square target ignores the frame's aspect
													// ratio. An OutOfMemoryError keeps the unscaled
													// frame.
													if (thumDimens == 50){
														ThumbVideo = Bitmap.createScaledBitmap(ThumbVideo, (int)thumbSize, (int)thumbSize, false);
													}else if (thumDimens == 51){
														ThumbVideo = Bitmap.createScaledBitmap(ThumbVideo, 100, 100, false);
													}
												}catch(OutOfMemoryError eor ){
													;
												}
	
												// A failed mkdirs is not acted on here. The
												// FileOutputStream below then throws, and the outer
												// catch returns null.
												File carpeta2 = new File(thumbFile.getParent());
												if (!carpeta2.exists()){
													if(!carpeta2.mkdirs()){
														;
													}
												}
		
												// The frame is written as JPEG at quality 80, and
												// the next call for this path and size decodes that
												// file instead of extracting a frame again.
												try (FileOutputStream thumbOut = new FileOutputStream(thumbFile.getAbsolutePath())) { ThumbVideo.compress(Bitmap.CompressFormat.JPEG, 80, thumbOut); }
		
												appicon = new BitmapDrawable(mainActivity.getResources(), ThumbVideo);		
											}
											else{
												appicon = mainActivity.getResources().getDrawable(R.drawable.ic_video);
											}
										}else{
											appicon = mainActivity.getResources().getDrawable(R.drawable.ic_video);
										}
									}else{
										Bitmap ThumbVideo = null;
										// Cache hit: the stored JPEG is decoded at its stored
										// size. On OutOfMemoryError, appicon keeps ic_desconocido.
										currentStream = new BufferedInputStream( new FileInputStream(thumbFile) );
										try{
											ThumbVideo = BitmapFactory.decodeStream(currentStream);
											currentStream.close();
											appicon = new BitmapDrawable(mainActivity.getResources(), ThumbVideo);	
										}catch(OutOfMemoryError eor){
											;
										}
									}
								}else{
									appicon = mainActivity.getResources().getDrawable(R.drawable.ic_video);
								}	
								
							}
							else if (type.contains("image/")){
								
								if (thumbs == 1){
									
									File thumbFile;
									if (thumDimens == 50){
										thumbFile = new File(thumbnailDir, path);	
									}else{
										thumbFile = new File(thumbnailDir, "1" + path);	
									}
									if (!thumbFile.exists()){
										
										if (!path.contains(thumbnailDir.toString())){
											
											// The sample size starts at 16 and is lowered by the
											// ladder below. Android decodes each dimension divided
											// by this factor.
											BitmapFactory.Options opts = new BitmapFactory.Options();
											opts.inSampleSize = 16;
											opts.inPurgeable = true;
											opts.inInputShareable = true;	
											Bitmap ThumbPhoto;
											
											// The value returned by getDate(), held in size, picks
											// the factor: under 5120 gives 1, under 20480 gives 2,
											// under 204800 gives 4, under 512000 gives 8, and
											// anything larger keeps 16. Example: 300000 gives 8,
											// so a 4000 by 3000 image decodes at 500 by 375 before
											// scaling.
											long size = entry.getDate();											
											if (size < 5120){
												opts.inSampleSize = 1;
											}else if (size < 20480){
												opts.inSampleSize = 2;
											}else if (size < 204800){
												opts.inSampleSize = 4;
											}else if (size < 512000){
												opts.inSampleSize = 8;
											}
											
											try{
												
												// The inner catch handles only OutOfMemoryError. A
												// FileNotFoundException from opening the file
												// reaches the method's outer catch and returns null.
												currentStream = new BufferedInputStream(new FileInputStream(path) );
												
												int orientation = 0;	
												
												// EXIF orientation is read only when the type string
												// mentions jpeg or jpg, and a missing tag gives 1.
												// Values above 1 are passed to rotoBitmap after
												// scaling, so the rotated bitmap is what gets
												// cached.
												if (type.contains("jpeg") || type.contains("jpg")){
													
													ExifInterface exif = new ExifInterface(path);
													orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
												}		
	
												ThumbPhoto = BitmapFactory.decodeStream(currentStream, null, opts);
												currentStream.close();
										
												// decodeStream returns null for data it cannot
												// decode. That case shows ic_imagen and writes
												// nothing to the cache.
												if (ThumbPhoto != null){
													if (thumDimens == 50){
														ThumbPhoto = Bitmap.createScaledBitmap(ThumbPhoto, (int)thumbSize, (int)thumbSize, false);
													}else if (thumDimens == 51){
														ThumbPhoto = Bitmap.createScaledBitmap(ThumbPhoto, 100, 100, false);
													}
													
													if(orientation > 1){
														ThumbPhoto = rotoBitmap(ThumbPhoto, orientation);	
													}
													
													File carpeta2 = new File(thumbFile.getParent());
													if (!carpeta2.exists()){
														if(!carpeta2.mkdirs()){
															;
														}
													}
													
													try (FileOutputStream thumbOut = new FileOutputStream(thumbFile.getAbsolutePath())) { ThumbPhoto.compress(Bitmap.CompressFormat.JPEG, 80, thumbOut); }
													appicon = new BitmapDrawable(mainActivity.getResources(), ThumbPhoto);	
												}else{
													appicon = mainActivity.getResources().getDrawable(R.drawable.ic_imagen);
												}
												
											}catch(OutOfMemoryError eor ){
	
												// After an OutOfMemoryError, appicon keeps
												// ic_desconocido and a collection is requested
												// before the next entry.
												;
												System.gc();
											}	
										}else{
											appicon = mainActivity.getResources().getDrawable(R.drawable.ic_imagen);
										}
									}else{
										
										Bitmap ThumbPhoto;
										currentStream = new BufferedInputStream( new FileInputStream(thumbFile) );
										try{				
											
											ThumbPhoto = BitmapFactory.decodeStream(currentStream);		
											currentStream.close();
											appicon = new BitmapDrawable(mainActivity.getResources(), ThumbPhoto);	
											
										}catch(OutOfMemoryError eor){
											;
											System.gc();
										}							
									}
								
								}else if (thumbs == 0){
									// A thumbs value other than 0 or 1 leaves images on
									// ic_desconocido.
									appicon = mainActivity.getResources().getDrawable(R.drawable.ic_imagen);
								}
							
							}else if (type.contains("text/")){
								appicon = mainActivity.getResources().getDrawable(R.drawable.ic_texto);
							}else if (fileExt.equalsIgnoreCase("apk")){
								
								// With aicon 1, the APK's own icon is shown. getPackageArchiveInfo
								// parses the archive, then getApplicationIcon looks its package
								// name up among installed apps and throws NameNotFoundException
								// when it is absent. That exception, or a drawable that is not a
								// BitmapDrawable, reaches the catch and gives ic_aplicacion.
								if (aicon == 1){
									try{
										if (assertionsDisabled == false && path == null) {
											throw new AssertionError();
										}
										PackageManager packMan = mainActivity.getPackageManager();
										if (assertionsDisabled == false && packMan == null) {
											throw new AssertionError();
										}
							
										PackageInfo packageInfo = packMan.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
										
										if(packageInfo != null){
							
											try{
												BitmapDrawable Aicon = (BitmapDrawable) packMan.getApplicationIcon(packageInfo.packageName);
												Bitmap AiconR = Aicon.getBitmap();
												
												// Scaled to thumbSize whatever thumDimens is, unlike
												// image and video thumbnails.
												AiconR = Bitmap.createScaledBitmap(AiconR, (int)thumbSize, (int)thumbSize, false);
												Aicon = new BitmapDrawable(mainActivity.getResources(), AiconR);		
												appicon = Aicon;
																								
											}catch(OutOfMemoryError eor ){
												;
												System.gc();
											}
										}
										else{
											appicon = mainActivity.getResources().getDrawable(R.drawable.ic_aplicacion);
										}
									}catch(Exception e){
										appicon = mainActivity.getResources().getDrawable(R.drawable.ic_aplicacion);
									}
								}else if (aicon == 0){
									appicon = mainActivity.getResources().getDrawable(R.drawable.ic_aplicacion);	
								}
							}else if (fileExt.equalsIgnoreCase("pdf")){
								appicon = mainActivity.getResources().getDrawable(R.drawable.ic_app_pdf);
							}else if (officeExtensions.contains(fileExt)){
								appicon = mainActivity.getResources().getDrawable(R.drawable.ic_app_office);
							}else if (compressedExtensions.contains(fileExt)){
								appicon = mainActivity.getResources().getDrawable(R.drawable.ic_app_gz);
							}else if (fileExt.equalsIgnoreCase("exe") || fileExt.equalsIgnoreCase("msi")){
								appicon = mainActivity.getResources().getDrawable(R.drawable.ic_app_exe);
							}else if (fileExt.equalsIgnoreCase("sql")){
								appicon = mainActivity.getResources().getDrawable(R.drawable.ic_app_sql);
							}else if (fileExt.equalsIgnoreCase("ppd")){
								appicon = mainActivity.getResources().getDrawable(R.drawable.ic_app_ppd);
							}	
							
							// The icon is set on the copy, and the caller writes only that icon
							// back into items.
							entry.setIcon(appicon);

					}
			}
		}catch(Exception e1){
			
			// Any exception, such as a missing file or an unwritable cache, yields null. The bulk
			// path publishes that null, and onProgressUpdate drops it.
			entry = null;		
		}
		return entry;
		
	}

	/*Get Dropbox icons for each item type (images display small versions of the files)*/
	private ExplorerItem loadDropboxIcon(ExplorerItem entry){
		
		try{
		
			// The remote loaders follow the local decision order but always show ic_video for
			// video and match apk with contentEquals, which is case-sensitive.
			if (entry.getIcon() == null){
				
				String fileName = entry.getFileName();
				String fileExt = splitExtension(fileName)[1];

				Drawable appicon = mainActivity.getResources().getDrawable(R.drawable.ic_desconocido);
				String type = entry.getName();
				String path = entry.getPath();
				
				if (type.contains("audio/")){
					
					appicon = mainActivity.getResources().getDrawable(R.drawable.ic_musica);
				}
				else if (type.contains("video/")){
					
					appicon = mainActivity.getResources().getDrawable(R.drawable.ic_video);
				}
				else if (type.contains("image/")){
					
					if (thumbs == 1){
					
						File thumbFile;
						if (thumDimens == 50){
							thumbFile = new File(thumbnailDir, path.substring(5));	
						}else{
							thumbFile = new File(thumbnailDir, "1" + path.substring(5));	
						}
						if (!thumbFile.exists()){

							if (!path.contains(thumbnailDir.toString())){
								
								BitmapFactory.Options opts = new BitmapFactory.Options();
								// The request below asks for a 128 by 128 JPEG, which is decoded
								// with sample size 1 and then scaled like local images.
								opts.inSampleSize = 1;
								opts.inPurgeable = true;
								opts.inInputShareable = true;					
								Bitmap ThumbPhoto;
								
								try{
									
									currentStream = new BufferedInputStream( dropboxApi.getThumbnailStream(path.replace("dbx://" + dropboxRoot, ""), com.dropbox.client2.DropboxAPI.ThumbSize.ICON_128x128, com.dropbox.client2.DropboxAPI.ThumbFormat.JPEG) );
									
									// A cancel seen after the request closes the stream without
									// decoding. The entry still gets ic_desconocido, which
									// onProgressUpdate discards because the task is cancelled.
									if(!isCancelled()){
										ThumbPhoto = BitmapFactory.decodeStream(currentStream, null, opts);
										currentStream.close();
									
								
										if (ThumbPhoto != null){
											if (thumDimens == 50){
												ThumbPhoto = Bitmap.createScaledBitmap(ThumbPhoto, (int)thumbSize, (int)thumbSize, false);
											}else if (thumDimens == 51){
												ThumbPhoto = Bitmap.createScaledBitmap(ThumbPhoto, 100, 100, false);
											}
										
											
											File carpeta2 = new File(thumbFile.getParent());
											if (!carpeta2.exists()){
												if(!carpeta2.mkdirs()){
													;
												}
											}
											
											try (FileOutputStream thumbOut = new FileOutputStream(thumbFile.getAbsolutePath())) { ThumbPhoto.compress(Bitmap.CompressFormat.JPEG, 80, thumbOut); }
																				
											appicon = new BitmapDrawable(mainActivity.getResources(), ThumbPhoto);
												
										}else{
											appicon = mainActivity.getResources().getDrawable(R.drawable.ic_imagen);
										}	
													
									}else{
										currentStream.close();
									}
								    									    
								}catch(OutOfMemoryError eor ){									
									;
									currentStream.close();
	 								System.gc();
								}
							}else{
								appicon = mainActivity.getResources().getDrawable(R.drawable.ic_imagen);
							}
						}else{
							
							Bitmap ThumbPhoto;
							try{
								// Cache hit: the stored JPEG is read from disk, so no request is
								// made for this entry.
								currentStream = new BufferedInputStream( new FileInputStream(thumbFile) );
								ThumbPhoto = BitmapFactory.decodeStream(currentStream);
								currentStream.close();
								
							}catch(OutOfMemoryError eor){
								ThumbPhoto = null;
								;
								System.gc();
							}
																
							appicon = new BitmapDrawable(mainActivity.getResources(), ThumbPhoto);	
						}
					
					}else if (thumbs == 0){
						appicon = mainActivity.getResources().getDrawable(R.drawable.ic_imagen);
					}
				
				}else if (type.contains("text/")){
					appicon = mainActivity.getResources().getDrawable(R.drawable.ic_texto);
						
				}else if (fileExt.contentEquals("apk")){
					appicon = mainActivity.getResources().getDrawable(R.drawable.ic_aplicacion);
					
				}else if (fileExt.equalsIgnoreCase("pdf")){
					appicon = mainActivity.getResources().getDrawable(R.drawable.ic_app_pdf);
				}else if (officeExtensions.contains(fileExt)){
					appicon = mainActivity.getResources().getDrawable(R.drawable.ic_app_office);
				}else if (compressedExtensions.contains(fileExt)){
					appicon = mainActivity.getResources().getDrawable(R.drawable.ic_app_gz);
				}else if (fileExt.equalsIgnoreCase("exe") || fileExt.equalsIgnoreCase("msi")){
					appicon = mainActivity.getResources().getDrawable(R.drawable.ic_app_exe);
				}else if (fileExt.equalsIgnoreCase("sql")){
					appicon = mainActivity.getResources().getDrawable(R.drawable.ic_app_sql);
				}else if (fileExt.equalsIgnoreCase("ppd")){
					appicon = mainActivity.getResources().getDrawable(R.drawable.ic_app_ppd);
				}
				
				entry.setIcon(appicon);
						
			}
	
		}catch(Exception e2){
			
			entry = null;		
		}
		return entry;
	    	
	}

	/*Loads icons of SMB files*/
	private ExplorerItem loadSmbIcon(ExplorerItem entry){
		
		try{
		
			if (entry.getIcon() == null){
				
				String fileName = entry.getFileName();
				String fileExt = splitExtension(fileName)[1];
				
				Drawable appicon = mainActivity.getResources().getDrawable(R.drawable.ic_desconocido);
				String type = entry.getName();
				String path = entry.getPath();
				
				if (type.contains("audio/")){
					
					appicon = mainActivity.getResources().getDrawable(R.drawable.ic_musica);
				}
				else if (type.contains("video/")){
					
					appicon = mainActivity.getResources().getDrawable(R.drawable.ic_video);	
				}
				else if (type.contains("image/")){
					
					if (thumbs == 1){

						File thumbFile;						
						if (thumDimens == 50){
							thumbFile = new File(thumbnailDir, path.substring(5));	
						}else{
							thumbFile = new File(thumbnailDir, "1" + path.substring(5));	
						}
						if (!thumbFile.exists()){
							
							if (!path.contains(thumbnailDir.toString())){
								
								BitmapFactory.Options opts = new BitmapFactory.Options();
								opts.inSampleSize = 16;
								opts.inPurgeable = true;
								opts.inInputShareable = true;	
								Bitmap ThumbPhoto;	
								
								// The SmbFile is built with smbAuth. Its length() feeds the
								// same subsampling ladder as in loadLocalIcon, so a value of 15000
								// decodes with sample size 2.
								jcifs.smb.SmbFile fileOp = new jcifs.smb.SmbFile(path, smbAuth);
								if (fileOp.length() < 5120){
									opts.inSampleSize = 1;
								}else if (fileOp.length() < 20480){
									opts.inSampleSize = 2;
								}else if (fileOp.length() < 204800){
									opts.inSampleSize = 4;
								}else if (fileOp.length() < 512000){
									opts.inSampleSize = 8;
								}

								try{
									currentStream = new BufferedInputStream(fileOp.getInputStream() );
									
									ThumbPhoto = BitmapFactory.decodeStream(currentStream, null, opts);
									currentStream.close();
									
									if (ThumbPhoto != null){
										if (thumDimens == 50){
											ThumbPhoto = Bitmap.createScaledBitmap(ThumbPhoto, (int)thumbSize, (int)thumbSize, false);
										}else if (thumDimens == 51){
											ThumbPhoto = Bitmap.createScaledBitmap(ThumbPhoto, 100, 100, false);
										}
								
										File carpeta1 = new File(thumbFile.getParent());
										if (!carpeta1.exists()){
											if(!carpeta1.mkdirs()){
												;
											}
										}
	
										try (FileOutputStream thumbOut = new FileOutputStream(thumbFile.getAbsolutePath())) { ThumbPhoto.compress(Bitmap.CompressFormat.JPEG, 80, thumbOut); }
										appicon = new BitmapDrawable(mainActivity.getResources(), ThumbPhoto);
									}else{
										appicon = mainActivity.getResources().getDrawable(R.drawable.ic_imagen);
									}
								    									    
								}catch(OutOfMemoryError eor ){
	
									// currentStream is tested for null here because the field can
									// still be null if no stream has been opened yet in this task.
									if (currentStream != null){
										currentStream.close();
									}
									;
 									System.gc();
								}
							}else{
								appicon = mainActivity.getResources().getDrawable(R.drawable.ic_imagen);
							}
						}else{
							Bitmap ThumbPhoto;
							currentStream = new BufferedInputStream( new FileInputStream(thumbFile) );
							try{
								
								ThumbPhoto = BitmapFactory.decodeStream(currentStream);
								currentStream.close();
								
							}catch(OutOfMemoryError eor){
								ThumbPhoto = null;
								;
								System.gc();
							}
							
							appicon = new BitmapDrawable(mainActivity.getResources(), ThumbPhoto);	
						}
					
					}else if (thumbs == 0){
						appicon = mainActivity.getResources().getDrawable(R.drawable.ic_imagen);
					}
				
				}else if (type.contains("text/")){
					appicon = mainActivity.getResources().getDrawable(R.drawable.ic_texto);
						
				}else if (fileExt.contentEquals("apk")){
					appicon = mainActivity.getResources().getDrawable(R.drawable.ic_aplicacion);
				}else if (fileExt.equalsIgnoreCase("pdf")){
					appicon = mainActivity.getResources().getDrawable(R.drawable.ic_app_pdf);
				}else if (officeExtensions.contains(fileExt)){
					appicon = mainActivity.getResources().getDrawable(R.drawable.ic_app_office);
				}else if (compressedExtensions.contains(fileExt)){
					appicon = mainActivity.getResources().getDrawable(R.drawable.ic_app_gz);
				}else if (fileExt.equalsIgnoreCase("exe") || fileExt.equalsIgnoreCase("msi")){
					appicon = mainActivity.getResources().getDrawable(R.drawable.ic_app_exe);
				}else if (fileExt.equalsIgnoreCase("sql")){
					appicon = mainActivity.getResources().getDrawable(R.drawable.ic_app_sql);
				}else if (fileExt.equalsIgnoreCase("ppd")){
					appicon = mainActivity.getResources().getDrawable(R.drawable.ic_app_ppd);
				}
				
				entry.setIcon(appicon);
						
			}
	
		}catch(Exception e2){
			
			entry = null;		
		}
		return entry;
	    	
	}	

	/*Loads icons of FTP files using before created connection*/
	private ExplorerItem loadFtpIcon(ExplorerItem entry){
	
		// Requires connection to be logged in already. For an image without a cached copy, it
		// lists the file for its size, downloads the whole file over the same connection, and
		// finishes the transfer before returning.
		try{
			if (entry.getIcon() == null){
						
					if(!isCancelled()){
								
						String fileName = entry.getFileName();
						String fileExt = splitExtension(fileName)[1];
						
						Drawable appicon = mainActivity.getResources().getDrawable(R.drawable.ic_desconocido);
						String type = entry.getName();
						String path = entry.getPath();
		
							if (type.contains("audio/")){
								appicon = mainActivity.getResources().getDrawable(R.drawable.ic_musica);
							}
							else if (type.contains("video/")){
								appicon = mainActivity.getResources().getDrawable(R.drawable.ic_video);
								
							}
							else if (type.contains("image/")){

								if (thumbs == 1){
									File thumbFile;
									if (thumDimens == 50){
										thumbFile = new File(thumbnailDir, path.substring(5));	
									}else{
										thumbFile = new File(thumbnailDir, "1" + path.substring(5));	
									}
									if (!thumbFile.exists()){
										if (!path.contains(thumbnailDir.toString())){
																								
											BitmapFactory.Options opts = new BitmapFactory.Options();
											opts.inSampleSize = 16;
											opts.inPurgeable = true;
											opts.inInputShareable = true;
											Bitmap ThumbPhoto;
											org.apache.commons.net.ftp.FTPFile fileKB;
											// singleFileListing selects MLST through mlistFile,
											// and otherwise the first LIST result is used. An
											// empty listing throws ArrayIndexOutOfBoundsException
											// into the outer catch, which returns null.
											if (singleFileListing){
												fileKB = connection.mlistFile(path.replace(protocol + serverName + "/", ""));
											}else{
												fileKB = connection.listFiles(path.replace(protocol + serverName + "/", ""))[0];
											}
											// The same ladder as local images runs on getSize(). A
											// size of 100000 is under 204800, so the decode uses
											// sample size 4.
											if (fileKB.getSize() < 5120){
												opts.inSampleSize = 1;
											}else if (fileKB.getSize() < 20480){
												opts.inSampleSize = 2;
											}else if (fileKB.getSize() < 204800){
												opts.inSampleSize = 4;
											}else if (fileKB.getSize() < 512000){
												opts.inSampleSize = 8;
											}
											
											try{
												
												currentStream = new BufferedInputStream(connection.retrieveFileStream(path.replace(protocol + serverName + "/", "")) );
												
												// On both paths the stream is closed and the transfer
												// completed before the shared connection serves the
												// next entry. A cancelled load returns the entry
												// with no icon set.
												if(isCancelled()){
													currentStream.close();
													connection.completePendingCommand();													
													return entry;
												}
												// The full file is decoded straight from the FTP
												// data stream. Nothing is read after the decode, so
												// the close and completePendingCommand follow at
												// once.
												ThumbPhoto = BitmapFactory.decodeStream(currentStream, null, opts);
												currentStream.close();
												connection.completePendingCommand();
		
												if (ThumbPhoto != null){
													
													if (thumDimens == 50){
														ThumbPhoto = Bitmap.createScaledBitmap(ThumbPhoto, (int)thumbSize, (int)thumbSize, false);
													}else if (thumDimens == 51){
														ThumbPhoto = Bitmap.createScaledBitmap(ThumbPhoto, 100, 100, false);
													}
									
													File carpeta2 = new File(thumbFile.getParent());
													if (!carpeta2.exists()){
														if(!carpeta2.mkdirs()){
															;
														}
													}
													try (FileOutputStream thumbOut = new FileOutputStream(thumbFile.getAbsolutePath())) { ThumbPhoto.compress(Bitmap.CompressFormat.JPEG, 80, thumbOut); }
													appicon = new BitmapDrawable(mainActivity.getResources(), ThumbPhoto);
														
												}else{
													appicon = mainActivity.getResources().getDrawable(R.drawable.ic_imagen);
												}
												
											}catch(OutOfMemoryError eor ){
												;
												System.gc();
											}							
										}else{
											appicon = mainActivity.getResources().getDrawable(R.drawable.ic_imagen);
										}
									}else{
										Bitmap ThumbPhoto;
										currentStream = new BufferedInputStream( new FileInputStream(thumbFile) );
										try{
											ThumbPhoto = BitmapFactory.decodeStream(currentStream);
											currentStream.close();
											appicon = new BitmapDrawable(mainActivity.getResources(), ThumbPhoto);
										}catch(OutOfMemoryError eor){
											;
											System.gc();
										}										
									}									
								}else if (thumbs == 0){
									appicon = mainActivity.getResources().getDrawable(R.drawable.ic_imagen);
								}								
							}
							else if (type.contains("text/")){
								appicon = mainActivity.getResources().getDrawable(R.drawable.ic_texto);									
							}
							else if (fileExt.contentEquals("apk")){
								appicon = mainActivity.getResources().getDrawable(R.drawable.ic_aplicacion);	
							}else if (fileExt.equalsIgnoreCase("pdf")){
								appicon = mainActivity.getResources().getDrawable(R.drawable.ic_app_pdf);
							}else if (officeExtensions.contains(fileExt)){
								appicon = mainActivity.getResources().getDrawable(R.drawable.ic_app_office);
							}else if (compressedExtensions.contains(fileExt)){
								appicon = mainActivity.getResources().getDrawable(R.drawable.ic_app_gz);
							}else if (fileExt.equalsIgnoreCase("exe") || fileExt.equalsIgnoreCase("msi")){
								appicon = mainActivity.getResources().getDrawable(R.drawable.ic_app_exe);
							}else if (fileExt.equalsIgnoreCase("sql")){
								appicon = mainActivity.getResources().getDrawable(R.drawable.ic_app_sql);
							}else if (fileExt.equalsIgnoreCase("ppd")){
								appicon = mainActivity.getResources().getDrawable(R.drawable.ic_app_ppd);
							}

							entry.setIcon(appicon);
													
					}
			}					
		}catch(Exception e){
			entry = null;					
		}
		return entry;
		
	}

	/*Loads icons of remote files using the thumbnail url of each item*/
	private ExplorerItem loadOneDriveIcon(ExplorerItem entry){
		
		// thumburl comes from getType() and is fetched from LiveApi.getThumbnail with liveToken.
		// Decoding uses sample size 1, and caching and the cancel check work as in
		// loadDropboxIcon.
		try{
	
			if (entry.getIcon() == null){

				String fileName = entry.getFileName();
				String fileExt = splitExtension(fileName)[1];
				
				Drawable appicon = mainActivity.getResources().getDrawable(R.drawable.ic_desconocido);
				String type = entry.getName();
				String path = entry.getPath();
				String thumburl = entry.getType();
				
				if (type.contains("audio/")){
					
					appicon = mainActivity.getResources().getDrawable(R.drawable.ic_musica);
				}
				else if (type.contains("video/")){
					
					appicon = mainActivity.getResources().getDrawable(R.drawable.ic_video);
				}
				else if (type.contains("image/")){
					
					if (thumbs == 1){
					
						File thumbFile;
						if (thumDimens == 50){
							thumbFile = new File(thumbnailDir, path.substring(5));	
						}else{
							thumbFile = new File(thumbnailDir, "1" + path.substring(5));	
						}
						if (!thumbFile.exists()){
							
							if (!path.contains(thumbnailDir.toString())){
								
								BitmapFactory.Options opts = new BitmapFactory.Options();
								opts.inSampleSize = 1; 
								opts.inPurgeable = true;
								opts.inInputShareable = true;					
								Bitmap ThumbPhoto;
								
								try{
									// The thumbnail request is made before the cancel check, so a
									// cancel during the download is noticed only once the stream
									// is open.
									currentStream = new BufferedInputStream( LiveApi.getThumbnail(thumburl, liveToken) );						
									
									if(!isCancelled()){
										ThumbPhoto = BitmapFactory.decodeStream(currentStream, null, opts);
										currentStream.close();
								
										if (ThumbPhoto != null){
											if (thumDimens == 50){
												ThumbPhoto = Bitmap.createScaledBitmap(ThumbPhoto, (int)thumbSize, (int)thumbSize, false);
											}else if (thumDimens == 51){
												ThumbPhoto = Bitmap.createScaledBitmap(ThumbPhoto, 100, 100, false);
											}
										
										
											File carpeta2 = new File(thumbFile.getParent());
											if (!carpeta2.exists()){
												if(!carpeta2.mkdirs()){
													;
												}
											}
											
											try (FileOutputStream thumbOut = new FileOutputStream(thumbFile.getAbsolutePath())) { ThumbPhoto.compress(Bitmap.CompressFormat.JPEG, 80, thumbOut); }
																				
											appicon = new BitmapDrawable(mainActivity.getResources(), ThumbPhoto);
	
										}else{
											appicon = mainActivity.getResources().getDrawable(R.drawable.ic_imagen);
										}
									}else{
										currentStream.close();
									}
								    									    
								}catch(OutOfMemoryError eor ){									
									;
									currentStream.close();
 									System.gc();
								}
								
							}else{
								appicon = mainActivity.getResources().getDrawable(R.drawable.ic_imagen);
							}	
						}else{
							Bitmap ThumbPhoto;
	
							
							try{
								currentStream = new BufferedInputStream( new FileInputStream(thumbFile) );
								ThumbPhoto = BitmapFactory.decodeStream(currentStream);
								currentStream.close();
								
							}catch(OutOfMemoryError eor){
								ThumbPhoto = null;
								;
								System.gc();
							}
																
							appicon = new BitmapDrawable(mainActivity.getResources(), ThumbPhoto);	
						}
					
					}else if (thumbs == 0){
						appicon = mainActivity.getResources().getDrawable(R.drawable.ic_imagen);
					}
				
				}else if (type.contains("text/")){
					appicon = mainActivity.getResources().getDrawable(R.drawable.ic_texto);
						
				}else if (fileExt.contentEquals("apk")){
					appicon = mainActivity.getResources().getDrawable(R.drawable.ic_aplicacion);
				}else if (fileExt.equalsIgnoreCase("pdf")){
					appicon = mainActivity.getResources().getDrawable(R.drawable.ic_app_pdf);
				}else if (officeExtensions.contains(fileExt)){
					appicon = mainActivity.getResources().getDrawable(R.drawable.ic_app_office);
				}else if (compressedExtensions.contains(fileExt)){
					appicon = mainActivity.getResources().getDrawable(R.drawable.ic_app_gz);
				}else if (fileExt.equalsIgnoreCase("exe") || fileExt.equalsIgnoreCase("msi")){
					appicon = mainActivity.getResources().getDrawable(R.drawable.ic_app_exe);
				}else if (fileExt.equalsIgnoreCase("sql")){
					appicon = mainActivity.getResources().getDrawable(R.drawable.ic_app_sql);
				}else if (fileExt.equalsIgnoreCase("ppd")){
					appicon = mainActivity.getResources().getDrawable(R.drawable.ic_app_ppd);
				}
				
				entry.setIcon(appicon);
						
			}
	
		}catch(Exception e2){
			
			entry = null;
			
		}
		return entry;
	    	
	}

	/*Loads icons of SugarSync files using the thumbnail url obtained from the connector*/
	private ExplorerItem loadSugarSyncIcon(ExplorerItem entry){
				
		// thumburl comes from getType(). Only the thumbnail source differs from loadOneDriveIcon:
		// cache path, sample size 1, scaling and the cancel handling are the same.
		try{
	
			if (entry.getIcon() == null){

				String fileName = entry.getFileName();
				String fileExt = splitExtension(fileName)[1];
				
				Drawable appicon = mainActivity.getResources().getDrawable(R.drawable.ic_desconocido);
				String type = entry.getName();
				String path = entry.getPath();
				String thumburl = entry.getType();
				
				if (type.contains("audio/")){
					
					appicon = mainActivity.getResources().getDrawable(R.drawable.ic_musica);
				}
				else if (type.contains("video/")){
					
					appicon = mainActivity.getResources().getDrawable(R.drawable.ic_video);
				}
				else if (type.contains("image/")){
					
					if (thumbs == 1){
					
						File thumbFile;
						if (thumDimens == 50){
							thumbFile = new File(thumbnailDir, path.substring(5));	
						}else{
							thumbFile = new File(thumbnailDir, "1" + path.substring(5));	
						}
						if (!thumbFile.exists()){
							
							if (!path.contains(thumbnailDir.toString())){
								
								BitmapFactory.Options opts = new BitmapFactory.Options();
								opts.inSampleSize = 1; 
								opts.inPurgeable = true;
								opts.inInputShareable = true;					
								Bitmap ThumbPhoto;
								
								try{
									// The stream comes from FileDataClient using googleToken.
									currentStream = new BufferedInputStream( FileDataClient.openThumbnail(thumburl, googleToken) );
									
									// A cancel seen here closes the stream undecoded, and the
									// entry keeps ic_desconocido.
									if(!isCancelled()){
										
										ThumbPhoto = BitmapFactory.decodeStream(currentStream, null, opts);
										currentStream.close();
										
										if (ThumbPhoto != null){
											if (thumDimens == 50){
												ThumbPhoto = Bitmap.createScaledBitmap(ThumbPhoto, (int)thumbSize, (int)thumbSize, false);
											}else if (thumDimens == 51){
												ThumbPhoto = Bitmap.createScaledBitmap(ThumbPhoto, 100, 100, false);
											}
										
										
											File carpeta2 = new File(thumbFile.getParent());
											if (!carpeta2.exists()){
												if(!carpeta2.mkdirs()){
													;
												}
											}
																				
											try (FileOutputStream thumbOut = new FileOutputStream(thumbFile.getAbsolutePath())) { ThumbPhoto.compress(Bitmap.CompressFormat.JPEG, 80, thumbOut); }
																				
											appicon = new BitmapDrawable(mainActivity.getResources(), ThumbPhoto);
	
										}else{
											appicon = mainActivity.getResources().getDrawable(R.drawable.ic_imagen);
										}
									}else{
										currentStream.close();
									}
									
								    									    
								}catch(OutOfMemoryError eor ){									
									;
									currentStream.close();
 									System.gc();
								}
								
							}else{
								appicon = mainActivity.getResources().getDrawable(R.drawable.ic_imagen);
							}		
						}else{
							Bitmap ThumbPhoto;
							
							try{
								currentStream = new BufferedInputStream( new FileInputStream(thumbFile) );
								ThumbPhoto = BitmapFactory.decodeStream(currentStream);
								currentStream.close();
								
							}catch(OutOfMemoryError eor){
								ThumbPhoto = null;
								;
								System.gc();
							}
																
							appicon = new BitmapDrawable(mainActivity.getResources(), ThumbPhoto);	
						}
					
					}else if (thumbs == 0){
						appicon = mainActivity.getResources().getDrawable(R.drawable.ic_imagen);
					}
				
				}else if (type.contains("text/")){
					appicon = mainActivity.getResources().getDrawable(R.drawable.ic_texto);
						
				}else if (fileExt.contentEquals("apk")){
					appicon = mainActivity.getResources().getDrawable(R.drawable.ic_aplicacion);
				}else if (fileExt.equalsIgnoreCase("pdf")){
					appicon = mainActivity.getResources().getDrawable(R.drawable.ic_app_pdf);
				}else if (officeExtensions.contains(fileExt)){
					appicon = mainActivity.getResources().getDrawable(R.drawable.ic_app_office);
				}else if (compressedExtensions.contains(fileExt)){
					appicon = mainActivity.getResources().getDrawable(R.drawable.ic_app_gz);
				}else if (fileExt.equalsIgnoreCase("exe") || fileExt.equalsIgnoreCase("msi")){
					appicon = mainActivity.getResources().getDrawable(R.drawable.ic_app_exe);
				}else if (fileExt.equalsIgnoreCase("sql")){
					appicon = mainActivity.getResources().getDrawable(R.drawable.ic_app_sql);
				}else if (fileExt.equalsIgnoreCase("ppd")){
					appicon = mainActivity.getResources().getDrawable(R.drawable.ic_app_ppd);
				}
				
				entry.setIcon(appicon);
						
			}
	
		}catch(Exception e2){
			
			entry = null;
			
		}
		return entry;
	    	
	}
	
	/*Loads icons of Google Drive files using thumbnail stream obtained from the connector*/
	private ExplorerItem loadGoogleDriveIcon(ExplorerItem entry){
				
		// thumburl comes from getType() and is streamed by DriveHelper.downloadStream with
		// driveCredential. The rest follows loadOneDriveIcon, including the five-character trim of
		// the path for the cache key.
		try{
	
			if (entry.getIcon() == null){

				String fileName = entry.getFileName();
				String fileExt = splitExtension(fileName)[1];
				
				Drawable appicon = mainActivity.getResources().getDrawable(R.drawable.ic_desconocido);
				String type = entry.getName();
				String path = entry.getPath();
				String thumburl = entry.getType();
					
				if (type.contains("audio/")){
					
					appicon = mainActivity.getResources().getDrawable(R.drawable.ic_musica);
				}
				else if (type.contains("video/")){
					
					appicon = mainActivity.getResources().getDrawable(R.drawable.ic_video);
				}
				else if (type.contains("image/")){
					
					if (thumbs == 1){
					
						File thumbFile;
						if (thumDimens == 50){
							thumbFile = new File(thumbnailDir, path.substring(5));	
						}else{
							thumbFile = new File(thumbnailDir, "1" + path.substring(5));	
						}
						if (!thumbFile.exists()){
							
							if (!path.contains(thumbnailDir.toString())){
								
								BitmapFactory.Options opts = new BitmapFactory.Options();
								opts.inSampleSize = 1; 
								opts.inPurgeable = true;
								opts.inInputShareable = true;					
								Bitmap ThumbPhoto;
								
								try{
									currentStream = new BufferedInputStream( DriveHelper.downloadStream(thumburl, driveCredential) );
									
									// A cancel seen after the download starts closes the stream
									// without decoding or caching.
									if(!isCancelled()){
										
										ThumbPhoto = BitmapFactory.decodeStream(currentStream, null, opts);
										currentStream.close();

										if (ThumbPhoto != null){
											if (thumDimens == 50){
												ThumbPhoto = Bitmap.createScaledBitmap(ThumbPhoto, (int)thumbSize, (int)thumbSize, false);
											}else if (thumDimens == 51){
												ThumbPhoto = Bitmap.createScaledBitmap(ThumbPhoto, 100, 100, false);
											}
										
										
											File carpeta2 = new File(thumbFile.getParent());
											if (!carpeta2.exists()){
												if(!carpeta2.mkdirs()){
													;
												}
											}
																				
											try (FileOutputStream thumbOut = new FileOutputStream(thumbFile.getAbsolutePath())) { ThumbPhoto.compress(Bitmap.CompressFormat.JPEG, 80, thumbOut); }
																				
											appicon = new BitmapDrawable(mainActivity.getResources(), ThumbPhoto);	
	
										}else{
											appicon = mainActivity.getResources().getDrawable(R.drawable.ic_imagen);
										}
	
									}else{
										currentStream.close();
									}
									
								    									    
								}catch(OutOfMemoryError eor ){									
									;
									currentStream.close();
 									System.gc();
								}
								
							}else{
								appicon = mainActivity.getResources().getDrawable(R.drawable.ic_imagen);
							}			
						}else{

							Bitmap ThumbPhoto;
							
							try{
								currentStream = new BufferedInputStream( new FileInputStream(thumbFile) );
								ThumbPhoto = BitmapFactory.decodeStream(currentStream);
								currentStream.close();
								
							}catch(OutOfMemoryError eor){
								ThumbPhoto = null;
								;
								System.gc();
							}
																
							appicon = new BitmapDrawable(mainActivity.getResources(), ThumbPhoto);	
						}
					
					}else if (thumbs == 0){
						appicon = mainActivity.getResources().getDrawable(R.drawable.ic_imagen);
					}
				
				}else if (type.contains("text/")){
					appicon = mainActivity.getResources().getDrawable(R.drawable.ic_texto);
						
				}else if (fileExt.contentEquals("apk")){
					appicon = mainActivity.getResources().getDrawable(R.drawable.ic_aplicacion);
				}else if (fileExt.equalsIgnoreCase("pdf")){
					appicon = mainActivity.getResources().getDrawable(R.drawable.ic_app_pdf);
				}else if (officeExtensions.contains(fileExt)){
					appicon = mainActivity.getResources().getDrawable(R.drawable.ic_app_office);
				}else if (compressedExtensions.contains(fileExt)){
					appicon = mainActivity.getResources().getDrawable(R.drawable.ic_app_gz);
				}else if (fileExt.equalsIgnoreCase("exe") || fileExt.equalsIgnoreCase("msi")){
					appicon = mainActivity.getResources().getDrawable(R.drawable.ic_app_exe);
				}else if (fileExt.equalsIgnoreCase("sql")){
					appicon = mainActivity.getResources().getDrawable(R.drawable.ic_app_sql);
				}else if (fileExt.equalsIgnoreCase("ppd")){
					appicon = mainActivity.getResources().getDrawable(R.drawable.ic_app_ppd);
				}
				
				entry.setIcon(appicon);
						
			}
	
		}catch(Exception e2){
			
			entry = null;
			
		}
		return entry;
	    	
	}

}
