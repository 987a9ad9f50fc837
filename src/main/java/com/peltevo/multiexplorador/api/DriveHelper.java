/*
 * Static wrappers over the Google Drive client: each method builds a File or ParentReference
 * model, issues one or more requests through the given Drive service and returns the resulting
 * model or list. The list-style methods follow page tokens until none is left, and emptyTrash
 * reuses listTrashed before deleting. User-supplied names and search text pass through escapeQuery
 * before going into Drive query strings. No state is kept between calls, so the caller supplies an
 * authorized Drive instance each time.
 */
package com.peltevo.multiexplorador.api;

import com.google.api.client.http.InputStreamContent;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DriveHelper {
 
	/**
	 * Uploads input as a new file named title with type contentType. Returns the result of
	 * insert.execute(), or null if any step throws IOException; that exception never reaches the caller.
	 */
	public static com.google.api.services.drive.model.File uploadFile(InputStream input, long contentLength, String parentId, String title, String contentType, com.google.api.services.drive.Drive service, com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener progress){
	 	 
	    com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
	    body.setTitle(title);
	    body.setMimeType(contentType);
	 
	    // Set the parent folder.
	    if (parentId != null && parentId.length() > 0) {
	    	// Only a non-empty parentId becomes a parent reference; otherwise no parent is set on
	    	// the new file's metadata.
	    	body.setParents(Arrays.asList(new com.google.api.services.drive.model.ParentReference().setId(parentId)));
	    }
	    
	    // File's content.
	    
	    InputStreamContent mediaContent = new InputStreamContent(contentType, input);
	    com.google.api.services.drive.model.File file = null;
	    
	    try {
	    	// Giving the content its exact length lets the uploader report progress against a
	    	// known total.
	    	mediaContent.setLength(contentLength);
			com.google.api.services.drive.Drive.Files.Insert insert = service.files().insert(body, mediaContent);
			com.google.api.client.googleapis.media.MediaHttpUploader mediaUpload = insert.getMediaHttpUploader();
			// With direct upload off the uploader sends the content in chunks, and the smallest
			// allowed chunk size makes the progress listener fire as often as possible.
			mediaUpload.setDirectUploadEnabled(false);
			mediaUpload.setProgressListener(progress);
			mediaUpload.setChunkSize(com.google.api.client.googleapis.media.MediaHttpUploader.MINIMUM_CHUNK_SIZE);
	    	file = insert.execute();
	    } catch (IOException e){
	    }
	    return file;
	}
	 
	public static com.google.api.services.drive.model.File createFolder(String folderName, String parentId, com.google.api.services.drive.Drive service) throws IOException{
	    com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
	    body.setTitle(folderName);
	    body.setMimeType("application/vnd.google-apps.folder");
	    // Unlike uploadFile, the parent is always set, so parentId should name an existing folder.
	    body.setParents(Arrays.asList(new com.google.api.services.drive.model.ParentReference().setId(parentId)));
	    com.google.api.services.drive.model.File file = service.files().insert(body).execute();
	    return file;
	}
	    
	public static com.google.api.services.drive.model.ParentReference reparentFile(String filePath, String fileId, String newParent, com.google.api.services.drive.Drive service) throws IOException{
    	// Each current parent costs an extra get request to read its title; only the first parent
    	// matching the path is removed, and if none matches, the file keeps its old parents and
    	// gains the new one.
    	com.google.api.services.drive.model.ParentList pList = service.parents().list(fileId).execute();
    	// Drops the last character of filePath, so for "/docs/work/" a parent titled "work"
    	// matches because "/docs/work" ends with it; filePath must be non-empty or substring
    	// throws.
    	String path = filePath.substring(0, filePath.length() - 1);
    	
    	// delete old parent
    	for (com.google.api.services.drive.model.ParentReference p : pList.getItems()){
    		String name = service.files().get(p.getId()).execute().getTitle();
    		if (path.endsWith(name)){
    			service.parents().delete(fileId, p.getId()).execute();
    			break;
    		}
    	}	
    	
    	// add new parent
    	com.google.api.services.drive.model.ParentReference newParentRef = new com.google.api.services.drive.model.ParentReference();
    	newParentRef.setId(newParent);
    	return service.parents().insert(fileId, newParentRef).execute();
    }
    
    public static List<com.google.api.services.drive.model.File> listTrashed(com.google.api.services.drive.Drive service) throws IOException{
    	List<com.google.api.services.drive.model.File> result = new ArrayList<com.google.api.services.drive.model.File>();
    	
    	com.google.api.services.drive.Drive.Files.List request = service.files().list().setQ("trashed = true");
    	
    	// An IOException on any page ends the loop and returns the files gathered so far instead
    	// of throwing; an empty or null next-page token also ends it.
    	do {
    		try {
    			com.google.api.services.drive.model.FileList fileList = request.execute();
    			result.addAll(fileList.getItems());
    			request.setPageToken(fileList.getNextPageToken());
    		} catch (IOException e){
    			request.setPageToken(null);
    		}
    	} while (request.getPageToken() != null && request.getPageToken().length() > 0);
    	
    	return result;
    	
    }
    
    public static void deleteFile(String id, com.google.api.services.drive.Drive service) throws IOException{
    	service.files().delete(id).execute();
    }
    
    public static com.google.api.services.drive.model.File findFileInFolder(String name, String parentId, com.google.api.services.drive.Drive service) throws IOException{

        com.google.api.services.drive.Drive.Files.List request = service.files().list().setQ("'" + parentId + "' in parents and title = '" + 
        	escapeQuery(name) + "' and trashed = false");

        com.google.api.services.drive.model.FileList results = request.execute();
        
        // Zero matches and several matches are treated alike, so a name shared by two files in the
        // folder yields null.
        if (results != null && results.getItems().size() == 1){
        	return results.getItems().get(0);
        } else {
        	// No single matching file in the folder
        	return null;
        }
    }
 
	
    public static List<com.google.api.services.drive.model.File> searchFiles(String query, com.google.api.services.drive.Drive service) throws IOException {
    	        
        List<com.google.api.services.drive.model.File> result = new ArrayList<com.google.api.services.drive.model.File>();
        
        // Matches titles containing the escaped text and leaves out trashed items and folders;
        // paging and error handling work as in listTrashed.
        com.google.api.services.drive.Drive.Files.List request = service.files().list().setQ("trashed = false and title contains '" + escapeQuery(query) + "' and mimeType != 'application/vnd.google-apps.folder'");
        
        do {
        	try {
        		com.google.api.services.drive.model.FileList fileList = request.execute();
                result.addAll(fileList.getItems());
                request.setPageToken(fileList.getNextPageToken());
	        } catch (IOException e) {
	          request.setPageToken(null);
	        }
        } while (request.getPageToken() != null && request.getPageToken().length() > 0);

        return result;
    }
    
    public static void emptyTrash(com.google.api.services.drive.Drive service) throws IOException{
    	// Deletes each trashed file permanently, one request per file; an IOException from a
    	// delete stops the loop and leaves the rest in the trash.
    	List<com.google.api.services.drive.model.File> trashed = listTrashed(service);
    	for (com.google.api.services.drive.model.File f : trashed){
    		service.files().delete(f.getId()).execute();
    	}
    }
	
    public static com.google.api.services.drive.model.File renameFile(String title, String fileId, com.google.api.services.drive.Drive service) throws IOException{
    	com.google.api.services.drive.model.File newFile = new com.google.api.services.drive.model.File();
    	newFile.setTitle(title);
    	com.google.api.services.drive.Drive.Files.Patch patch = service.files().patch(fileId, newFile);
    	// Limits the returned File to the title field, so other metadata on the result is unset.
    	patch.setFields("title");
    	return patch.execute();
    }
    
    public static List<com.google.api.services.drive.model.File> listChildren(String id, com.google.api.services.drive.Drive service) throws IOException{
    	List<com.google.api.services.drive.model.File> result = new ArrayList<com.google.api.services.drive.model.File>();
    	
    	
    	// Lists direct children of any type, folders included, that are not trashed; paging and
    	// error handling match listTrashed.
    	com.google.api.services.drive.Drive.Files.List request = service.files().list().setQ("'" + id + "' in parents and trashed = false");
    	    	    
    	do {
    		try {
    			com.google.api.services.drive.model.FileList fileList = request.execute();
    			result.addAll(fileList.getItems());
    			request.setPageToken(fileList.getNextPageToken());
    		} catch (IOException e){
    			request.setPageToken(null);
    		}
    	} while (request.getPageToken() != null && request.getPageToken().length() > 0);
    	
    	return result;
    }
    
    public static InputStream downloadStream(String fileId, com.google.api.services.drive.Drive service){
		try {
			// Two requests: metadata for the download URL, then a GET through the service's
			// request factory; an IOException from either yields null, and the caller must close a
			// returned stream.
			String downloadUrl = service.files().get(fileId).execute().getDownloadUrl();
	    	if (downloadUrl != null && downloadUrl.length() > 0){
				return service.getRequestFactory().buildGetRequest(new com.google.api.client.http.GenericUrl(downloadUrl)).execute().getContent();
				} else {
	    	    // The file doesn't have any content stored on Drive.
	    	    return null;
	    	  }
		} catch (IOException e){
			return null;
		}
    }
    
    public static com.google.api.services.drive.model.File trashFile(String id, com.google.api.services.drive.Drive service) throws IOException{
    	// Moves the file to the trash, where listTrashed and emptyTrash find it, whereas
    	// deleteFile removes it at once.
    	return service.files().trash(id).execute();
    }

    // Escapes backslashes and single quotes for use inside a quoted query value
    private static String escapeQuery(String value){
    	if (value == null){
    		return null;
    	}
    	// Backslashes are doubled before quotes are escaped, so the backslash added before a quote
    	// is not doubled again: O'Br\x becomes O\'Br\\x.
    	return value.replace("\\", "\\\\").replace("'", "\\'");
    }
}
