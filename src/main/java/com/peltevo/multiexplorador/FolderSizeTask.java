/*
 * Background task that fills in folder sizes for the explorer list held in ExploradorActivity's
 * static fields. doInBackground hands its parameters to computeSizes, which either totals one
 * folder recursively or walks every folder row. For each row it reuses a size cached in the
 * database or computes one according to the source type. Each result goes through publishProgress
 * to onProgressUpdate, which writes it into the row and refreshes the list, and a freshly computed
 * one is cached with insertTamano. The database, and for remote type 11 one shared FTP client, are
 * opened in computeSizes and closed in applyResult on completion or in releaseResources on
 * cancellation.
 */
package com.peltevo.multiexplorador;

import android.database.Cursor;
import android.os.AsyncTask;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;

import com.peltevo.multiexplorador.api.ApiResponse;
import com.peltevo.multiexplorador.api.DriveHelper;
import com.peltevo.multiexplorador.api.LiveApi;
import com.peltevo.multiexplorador.api.XmlQuery;
import com.peltevo.multiexplorador.database.ExplorerDatabase;

import jcifs.smb.SmbFile;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

class FolderSizeTask extends AsyncTask<Object, Object, long[]> {
	
	/**
	 * Row to update, or a negative value to size every folder row; it is set from the first
	 * parameter in computeSizes and read again in applyResult on the UI thread.
	 */
	Integer itemIndex = 0;
	/**
	 * Created in computeSizes; loadCachedSize closes the connection after each lookup, and
	 * applyResult or releaseResources closes the database.
	 */
	ExplorerDatabase db = null;
	/**
	 * Connected only when sourceType is 4 and remoteType is 11, and may hold an FTPSClient.
	 */
	FTPClient client = null;
	
    /**
     * Returns null when the path has no row in table Tamanos or the lookup throws, which tells
     * computeSizes to calculate the size; otherwise it returns a two-element array.
     */
    private long[] loadCachedSize( String targetPath ) {
    	Cursor cursor = null;
    	long[] size = null;
    	
    	try {
    		cursor = db.findByName( "Tamanos", targetPath );
        	
        	if ( cursor.getCount() > 0 ) {
        		cursor.moveToFirst();
        		size = new long[2];
        		
        		// Position 0 comes from column 3 and position 1 from column 2, while insertTamano
        		// is given the count before the bytes, so these two orders must stay in step.
        		size[0] = cursor.getLong( 3 );
        		size[1] = cursor.getLong( 2 );
        	}
    	
        } catch (Exception e) {
        } finally {
        	try {
                if (cursor != null && !cursor.isClosed()) {
                	cursor.close();
                }
                
                // This runs even when the lookup threw, so every lookup ends with the connection
                // closed.
                db.closeConnection();
			} catch (Exception e) {}
        }
        
        return size;
    }

    /**
     * Cancellation cleanup that matches the end of applyResult but leaves the list alone; the
     * argument is ignored.
     */
    protected void releaseResources( long[] unused ) {
		try {
			db.closeDatabase();
    		
    		if (ExploradorActivity.sourceType==4 && ExploradorActivity.remoteType==11 ) {
    			client.logout();
            	client.disconnect();
    		}
		} catch (Exception e) {}
    }

    /**
     * Returns {bytes, entries} for everything below folderPath, where entries counts files and
     * subfolders at every depth. Example: a 100-byte file plus a subfolder holding files of 10 and
     * 20 bytes gives the child {30, 2}, so the parent has bytes 100+30=130 and entries 1 file + 1
     * subfolder + 2 = 4.
     */
    public long[] computeFolderSize(String folderPath) {
		long printedBytes = 0;
		long printedFiles = 0;
		long printedSubfolders = 0;
		FileEntry row;
		long[] size = null;
		ArrayList<FileEntry> files_array = null;

		try {
			if ( isCancelled() == false ) {
				files_array = new ArrayList<FileEntry>();

				// A negative result from getFileList leaves the totals at zero, as does an empty
				// listing.
				if ( ExploradorActivity.getFileList( folderPath, files_array ) >= 0 ) {
					Iterator<FileEntry> it = files_array.iterator();

					while ( it.hasNext() && isCancelled()==false ) {
						row = it.next();

	                	if ( row.getType().startsWith( "d" ) ) {
		               		printedSubfolders += +1;
		               		size = computeFolderSize( folderPath + "/" + row.getName() );

		               		// A subfolder's totals are added only if no cancel happened during its
		               		// recursion, so a cancelled walk returns partial totals.
		               		if ( size.length==2 && isCancelled()==false ) {
		               			printedBytes += size[0];
		               			printedSubfolders += size[1];
		               		}
	                	} else {
	                		// A size that is not a number throws here, and the catch below then
	                		// drops the whole folder's totals.
	                		printedBytes += Long.valueOf(row.getSize());
	                		printedFiles += +1;
	                	}
					}
				}
			}
		} catch (Throwable t) {
			// Any failure, including running out of memory on a deep tree, yields {0, 0}, which a
			// parent call adds as nothing.
			System.gc();
			return new long[2];
		}

		return new long[] { printedBytes, printedFiles+printedSubfolders };
	}
    
    /**
     * Expects params[0] as an Integer row index and params[1] as the folder path. A failure in the
     * batch loop returns {0, 0}, and sizes that were already published stay in place.
     */
    protected long[] computeSizes( Object[] params ) {
    	long[] size = null;

    	try {
        	itemIndex = (Integer) params[0];
    		String currentFolderPath = (String) params[1];
    		
    		db = new ExplorerDatabase( ExploradorActivity.appContext, "multiexplorador.db", null, 12 );
    		
    		// Remote type 11 uses one client shared by every ftpFolderSize call. A failed connect
    		// sizes nothing, so no count of 0 is reported or cached.
    		if (ExploradorActivity.sourceType==4 && ExploradorActivity.remoteType==11) {	
    			try {
            		client = new FTPClient();
                	
            		if ( ExploradorActivity.remoteProtocol.equals( "ftp://" ) ) {	
            			ExploradorActivity.connectFtpOrFtps( client, ExploradorActivity.serverAddress, ExploradorActivity.serverPort, ExploradorActivity.serverUser, ExploradorActivity.serverPassword );
            		} else {
                    	FTPSClient ftpsClient = new FTPSClient( ExploradorActivity.secureProtocol );

                    	ExploradorActivity.connectFtpOrFtps( ftpsClient, ExploradorActivity.serverAddress, ExploradorActivity.serverPort, ExploradorActivity.serverUser, ExploradorActivity.serverPassword );
                    	client = ftpsClient;
            		}
    			} catch ( Exception e ) {
    				return new long[2];
    			}
    		}
    		
    		// With an index, only the given path is sized, recursively and without the cache, and
    		// the result goes to applyResult.
    		if ( itemIndex >= 0 ) {
    			size = computeFolderSize( currentFolderPath );
	    	} else {
	     			size = new long[2];
	    				
	     			for ( int i=0; i<ExploradorActivity.fileItems.size() && isCancelled()==false; i++ ) {
	     				String type = ExploradorActivity.fileItems.get(i).getName();
	
	     				// Only rows whose name contains "folder" or "raiz" are sized, and the
	     				// /proc path is skipped whatever its letter case.
	     				if ( (type.contains( "folder" ) && !ExploradorActivity.fileItems.get(i).getPath().equalsIgnoreCase( "/proc" )) || type.contains( "raiz" ) ) {
	     					long[] tmpSize = loadCachedSize( ExploradorActivity.fileItems.get(i).getPath() );

	     					// A cached size is published but not written again; only fresh results
	     					// are stored.
	     					if ( tmpSize==null ) {				
	     						if ( ExploradorActivity.sourceType==0 ) {
	     							// For local sources sizeMode picks the method: 1 counts direct
	     							// entries only, 2 walks the tree with a work list, and
	     							// anything else recurses.
	     							if ( ExploradorActivity.sizeMode==1 ) {
	     								tmpSize = localFolderSize( ExploradorActivity.fileItems.get(i).getPath() );
	     							} else if( ExploradorActivity.sizeMode==2 ) {
	     								tmpSize = recursiveFolderSize( ExploradorActivity.fileItems.get(i).getPath() );
	     							} else {
	     								tmpSize = computeFolderSize( ExploradorActivity.fileItems.get(i).getPath() );
	     							}
	     						} else if ( ExploradorActivity.sourceType == 4 && ExploradorActivity.remoteType == 10 ) {
	     							tmpSize = smbFolderSize( ExploradorActivity.fileItems.get(i).getPath() );
	     						} else if ( ExploradorActivity.sourceType == 4 && ExploradorActivity.remoteType == 11 ) {
	     							tmpSize = ftpFolderSize( ExploradorActivity.fileItems.get(i).getPath().replace( ExploradorActivity.remoteProtocol + ExploradorActivity.serverName + "/", "" ) );
	     						} else if ( ExploradorActivity.sourceType == 4 && ExploradorActivity.remoteType == 12 ) {
	     							tmpSize = dropboxFolderSize( ExploradorActivity.fileItems.get(i).getPath().replace( "dbx://" + ExploradorActivity.dropboxRoot, "" ) );
	     						} else if ( ExploradorActivity.sourceType == 4 && ExploradorActivity.remoteType == 13 ) {
	     							// The XML, JSON and Drive sizers are given the row's type
	     							// field rather than its path.
	     							tmpSize = xmlFolderSize( ExploradorActivity.fileItems.get(i).getType() );	
	     						} else if ( ExploradorActivity.sourceType == 4 && ExploradorActivity.remoteType == 14 ) {
	     							tmpSize = jsonFolderSize( ExploradorActivity.fileItems.get(i).getType() );
	     						} else if ( ExploradorActivity.sourceType == 4 && ExploradorActivity.remoteType == 15 ) {
	     							tmpSize = driveFolderSize( ExploradorActivity.fileItems.get(i).getType() );
	     						} else {
	     							// An unknown source ends the whole loop at once, leaving every
	     							// row not yet handled unsized.
	     							return size;
	     						}
	                			
	     						// After a cancel nothing is published or cached, so a half-counted
	     						// total never reaches the cache.
	     						if ( isCancelled()==false ) {
	     							publishProgress( i, tmpSize[0], tmpSize[1] );
	     							db.insertTamano( ExploradorActivity.fileItems.get(i).getPath(), tmpSize[1], tmpSize[0] );	
	     						}						
				    		} else if ( isCancelled()==false ) {
	     						publishProgress( i, tmpSize[0], tmpSize[1] );
	     					}
	        			}
	     			}
	        	}
    	} catch ( Exception e ) {
    		size = new long[2];
    	}
    	
        return size;
    }

    /**
     * Runs on the UI thread after doInBackground. It stores the single-folder result in its row,
     * refreshes the list, then releases the database and the FTP client; in batch mode the rows
     * were already updated through progress, and only the refresh and cleanup apply.
     */
    protected void applyResult( final long[] result ) {
    	try {
    		if ( itemIndex >= 0 ) {
                if ( isCancelled()==false ) {
                	// Bytes go into the date field and the count into the size field, the same
                	// placement onProgressUpdate uses.
                	ExploradorActivity.fileItems.get( itemIndex ).setDate( result[0] );
	    			ExploradorActivity.fileItems.get( itemIndex ).setSize( result[1] );
	    		}
    		}
	    				
        	ExploradorActivity.refreshList( 0 );
        	
        	db.closeDatabase();
    		
    		if (ExploradorActivity.sourceType==4 && ExploradorActivity.remoteType==11 ) {
    			client.logout();
            	client.disconnect();
    		}
    	} catch ( Exception e ) {}
    }
    
    /**
     * Like the FTP, Drive, SMB, local, JSON and XML sizers below, this returns {0, n}, where n
     * counts the direct children of one folder and no bytes are summed; a failure gives n = 0.
     */
    public long[] dropboxFolderSize( String folderPath ) {   	
		long size = 0;
		List<com.dropbox.client2.DropboxAPI.Entry> listOfFiles = null;

		try {
			listOfFiles = ExploradorActivity.dropboxApi.metadata( folderPath, 0, null, true, null ).contents;			
			
			// A null contents list leaves the count at 0.
			if ( listOfFiles != null ) {
				size = listOfFiles.size();
			}
		} catch (Exception e) {
			size = 0;
		}

		return new long[] { 0, size };
    }
    
    public long[] ftpFolderSize( String folderPath ) {   	
		long size = 0;
		String[] listOfFiles = null;

		try {
			// Uses the client opened in computeSizes; listNames returns null when no listing can
			// be obtained, which leaves the count at 0.
			listOfFiles = client.listNames( folderPath );
			
			if ( listOfFiles!=null ) {
				size = listOfFiles.length;
			}
		} catch (Exception e) {
			size = 0;
		}

		return new long[] { 0, size };
    }
    
    public long[] driveFolderSize( String folderPath ) {   	
		long size = 0;
		List<com.google.api.services.drive.model.File> tmpList = null;

		try {
    		
    		// The name "papelera" selects the trashed-files listing instead of a folder's
    		// children.
    		if ( folderPath.equals( "papelera" )==false ) {
    			tmpList = DriveHelper.listChildren( folderPath, ExploradorActivity.driveService );
    		} else {
    			tmpList = DriveHelper.listTrashed( ExploradorActivity.driveService );
    		}
    		
    		if ( tmpList!=null ) {
    			size = tmpList.size();
    		}
			
		} catch ( com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException exception ) {
			// This exception starts its intent with request code 23, and the count stays
			// 0 for this call.
			ExploradorActivity.mainActivity.startActivityForResult( exception.getIntent(), 23 );
		} catch (Exception e) {
			size = 0;
		}

		return new long[] { 0, size };
    }
    
    public long[] smbFolderSize( String folderPath ) {
		long size = 0;
		String[] listOfFiles = null;

		try {
			listOfFiles = new SmbFile( folderPath, ExploradorActivity.smbAuth ).list();
			
			if ( listOfFiles!=null ) {
				size = listOfFiles.length;
			}
		} catch (Exception e) {
			size = 0;
		}

		return new long[] { 0, size };
    }
    
    public long[] localFolderSize( String folderPath ) {
		long size = 0;
		ArrayList<FileEntry> files_array = null;

		try {
			files_array = new ArrayList<FileEntry>();
			// The return value of getFileList is not checked, so whatever entries were added get
			// counted.
			ExploradorActivity.getFileList( folderPath, files_array );
			size = files_array.size();
			
		} catch (Exception e) {
			size = 0;
		}

		return new long[] { 0, size };
    }
    
    public long[] jsonFolderSize( String folderPath ) {	
		int size = 0;

		try {
			ApiResponse response = LiveApi.listFiles( folderPath, ExploradorActivity.liveToken );
			JSONObject jsonObj;

			// Only a status of 299 or lower with a parsed body is counted, using the length of its
			// data array.
			if ( response.getStatusCode()<=299 && (jsonObj = response.getJson()) != null ) {
				size = jsonObj.getJSONArray( "data" ).length();
			}
		} catch ( Throwable t ) {
			System.gc();
		}

		return new long[] { 0, size };
    }
    
    public long[] xmlFolderSize( String folderPath ) {
		long size = 0;
		  ApiResponse response = null;

		try {
			response = ExploradorActivity.requestCollection( folderPath, ExploradorActivity.collectionToken );
		
			if ( response != null && response.getStatusCode()<=299 ) {
				// Folder collections and files are counted together through their display names.
				List<String>  folders = XmlQuery.query( response.getBody(), "/collectionContents/collection[@type=\"folder\"]/displayName/text() | /collectionContents/file/displayName/text()");
				
				if ( folders != null ) {
					size = folders.size();
				}
			}
		} catch (Exception e) {
			size = 0;
		}

		return new long[] { 0, size };
    }

    /**
     * Walks the tree breadth-first over a work list instead of recursing, and returns {bytes,
     * entries}, where entries counts files and folders alike. A cancel returns whatever was summed
     * so far, and an empty or failed listing of the start folder gives {0, 0}.
     */
    public long[] recursiveFolderSize( String folderPath ) {
		long printedBytes = 0;
		long printedFiles = 0;
		String row;
		ArrayList<FileEntry> files_array = null;
		ArrayList<String> folders_array = null;

		try {
			if ( isCancelled() == false ) {
				files_array = new ArrayList<FileEntry>();

				if ( ExploradorActivity.getFileList( folderPath, files_array ) > 0 ) {
					folders_array = new ArrayList<String>();
					
					// Each pending entry is "path;size" followed by the first letter of its type
					if ( folderPath.equals( "/" ) ) {
						for ( FileEntry file_entry : files_array ) {
		                	folders_array.add( folderPath + file_entry.getName() + ";" + file_entry.getSize() + file_entry.getType().charAt( 0 ) );
						}
					} else {
						for ( FileEntry file_entry : files_array ) {
		                	folders_array.add( folderPath + "/" + file_entry.getName() + ";" + file_entry.getSize() + file_entry.getType().charAt( 0 ) );
						}
					}
					
					files_array.clear();
					
					while ( folders_array.size()>0 ) {
						if ( isCancelled()==false ) {
							row = folders_array.get(0);
							
		                    // The last character is the type letter, so "d" marks a directory,
		                    // whose path is the text before the last semicolon.
		                    if ( row.endsWith( "d" ) ) {
		               			row = row.substring( 0, row.lastIndexOf( ";" ) );
		               			files_array = new ArrayList<FileEntry>();
		                   		
		                   		if ( ExploradorActivity.getFileList( row, files_array ) > 0 ) {	
		    						for ( FileEntry file_entry : files_array ) {
		    							folders_array.add( row + "/" + file_entry.getName() + ";" + file_entry.getSize() + file_entry.getType().charAt( 0 ) );
		    		                }
		    					}
		                   		
		                   		files_array.clear();
		                   		printedFiles += +1;
		                   	} else {
		                   		// The size sits between the last semicolon and the type letter, so
		                   		// "/sdcard/a.txt;1024-" reads 1024; using the last semicolon lets
		                   		// names contain semicolons.
		                   		printedBytes += Long.valueOf( row.substring( row.lastIndexOf( ";" )+1, row.length()-1 ) );
		                   		printedFiles += +1;
		                   	}
		                   	
		                   	// The head is removed only after its children are appended, which
		                   	// keeps the list first-in first-out.
		                   	folders_array.remove(0);
						} else {
							folders_array.clear();
							break;
						}
					}
				}
			}
		} catch (Throwable t) {
			System.gc();
			return new long[2];
		}

		return new long[] { printedBytes, printedFiles };
	}
    
    /**
     * Runs instead of onPostExecute after a cancel, so the list never receives the result.
     */
    @Override protected void onCancelled( long[] result ) {
    	releaseResources( result );
    }
	
    @Override
    protected long[] doInBackground( Object... params ) {
        return computeSizes( params );
    }
    
    @Override
    protected void onProgressUpdate( Object... params ) {
    	try {
    		if ( isCancelled()==false ) {
		    	// The values arrive as {row index, bytes, count} from computeSizes.
		    	ExploradorActivity.fileItems.get( (Integer) params[0] ).setDate( (Long) params[1] );
		    	ExploradorActivity.fileItems.get( (Integer) params[0] ).setSize( (Long) params[2] );
		    	
		    	ExploradorActivity.refreshList( 0 );
    		}
    	} catch ( Exception e ) {}
    }
    
    @Override
    protected void onPostExecute( final long[] result ) {
        applyResult( result );
    }
}
