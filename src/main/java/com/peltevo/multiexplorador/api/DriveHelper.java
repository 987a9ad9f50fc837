package com.peltevo.multiexplorador.api;

import com.google.a.a.c.ad;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DriveHelper {
 
	/**
	 * Uploads input as a new file named title with type contentType. Returns the result of
	 * insert.f(), or null if any step throws IOException; that exception never reaches the caller.
	 */
	public static com.google.a.b.a.a.a_2 uploadFile(InputStream input, long contentLength, String parentId, String title, String contentType, com.google.a.b.a.a_2 service, com.google.a.a.b.c.c progress){
	 	 
	    com.google.a.b.a.a.a_2 body = new com.google.a.b.a.a.a_2();
	    body.b(title);
	    body.a(contentType);
	 
	    // Set the parent folder.
	    if (parentId != null && parentId.length() > 0) {
	    	body.a(Arrays.asList(new com.google.a.b.a.a.i().a(parentId)));
	    }
	    
	    // File's content.
	    
	    ad mediaContent = new ad(contentType, input);
	    com.google.a.b.a.a.a_2 file = null;
	    
	    // Every IOException in this block is swallowed, so a failed upload shows up only as a null
	    // return.
	    try {
	    	mediaContent.a(contentLength);
			com.google.a.b.a.f insert = service.j().a(body, mediaContent);
			com.google.a.a.b.c.a_2 mediaUpload = insert.b();
			mediaUpload.a(false);
			mediaUpload.a(progress);
			mediaUpload.a(262144);
	    	file = insert.f();
	    } catch (IOException e){
	    }
	    return file;
	}
	 
	/**
	 * Unlike uploadFile, parentId is always added here, even when null or empty, and IOException
	 * reaches the caller.
	 */
	public static com.google.a.b.a.a.a_2 createFolder(String folderName, String parentId, com.google.a.b.a.a_2 service) throws IOException{
	    com.google.a.b.a.a.a_2 body = new com.google.a.b.a.a.a_2();
	    body.b(folderName);
	    body.a("application/vnd.google-apps.folder");
	    body.a(Arrays.asList(new com.google.a.b.a.a.i().a(parentId)));
	    com.google.a.b.a.a.a_2 file = service.j().a(body).f();
	    return file;
	}
	    
	/**
	 * The last character of filePath is dropped before matching, so "docs/work/" becomes
	 * "docs/work". An empty filePath throws StringIndexOutOfBoundsException.
	 */
	public static com.google.a.b.a.a.i reparentFile(String filePath, String fileId, String newParent, com.google.a.b.a.a_2 service) throws IOException{
    	com.google.a.b.a.a.h pList = service.k().a(fileId).f();
    	String path = filePath.substring(0, filePath.length() - 1);
    	
    	// delete old parent
    	for (com.google.a.b.a.a.i p : pList.a()){
    		String name = service.j().b(p.a()).f().k();
    		if (path.endsWith(name)){
    			service.k().a(fileId, p.a()).f();
    			break;
    		}
    	}	
    	
    	// add new parent
    	com.google.a.b.a.a.i newParentRef = new com.google.a.b.a.a.i();
    	newParentRef.a(newParent);
    	return service.k().a(fileId, newParentRef).f();
    }
    
    /**
     * Collects every page of results; an IOException ends the loop and keeps the files gathered so
     * far.
     */
    public static List<com.google.a.b.a.a.a_2> listTrashed(com.google.a.b.a.a_2 service){
    	List<com.google.a.b.a.a.a_2> result = new ArrayList<com.google.a.b.a.a.a_2>();
    	
    	com.google.a.b.a.g request = service.j().a().c("trashed = true");
    	
    	do {
    		try {
    			com.google.a.b.a.a.g fileList = request.f();
    			result.addAll(fileList.a());
    			request.d(fileList.e());
    		} catch (IOException e){
    			request.d(null);
    		}
    	} while (request.i() != null && request.i().length() > 0);
    	
    	return result;
    	
    }
    
    public static void deleteFile(String id, com.google.a.b.a.a_2 service) throws IOException{
    	service.j().a(id).f();
    }
    
    /**
     * Returns a file only when exactly one result comes back. Zero or several matches give null.
     */
    public static com.google.a.b.a.a.a_2 findFileInFolder(String name, String parentId, com.google.a.b.a.a_2 service) throws IOException{

        com.google.a.b.a.g request = service.j().a().c("'" + parentId + "' in parents and title = '" + 
        	escapeQuery(name) + "' and trashed = false");

        com.google.a.b.a.a.g results = request.f();
        
        if (results != null && results.a().size() == 1){
        	return (com.google.a.b.a.a.a_2) results.a().get(0);
        } else {
        	// No single matching file in the folder
        	return null;
        }
    }
 
	
    public static List<com.google.a.b.a.a.a_2> searchFiles(String query, com.google.a.b.a.a_2 service) {
    	        
        List<com.google.a.b.a.a.a_2> result = new ArrayList<com.google.a.b.a.a.a_2>();
        
        // Folders are left out of the results. A failed page keeps the results gathered so far, as
        // in listTrashed.
        com.google.a.b.a.g request = service.j().a().c("trashed = false and title contains '" + escapeQuery(query) + "' and mimeType != 'application/vnd.google-apps.folder'");
        
        do {
        	try {
        		com.google.a.b.a.a.g fileList = request.f();
                result.addAll(fileList.a());
                request.d(fileList.e());
	        } catch (IOException e) {
	          request.d(null);
	        }
        } while (request.i() != null && request.i().length() > 0);

        return result;
    }
    
    /**
     * Deletes one file at a time. An IOException stops the loop, and files later in the list stay
     * in the trash.
     */
    public static void emptyTrash(com.google.a.b.a.a_2 service) throws IOException{
    	List<com.google.a.b.a.a.a_2> trashed = listTrashed(service);
    	for (com.google.a.b.a.a.a_2 f : trashed){
    		service.j().a(f.f()).f();
    	}
    }
	
    public static com.google.a.b.a.a.a_2 copyFile(String title, String fileId, com.google.a.b.a.a_2 service) throws IOException{
    	com.google.a.b.a.a.a_2 newFile = new com.google.a.b.a.a.a_2();
    	newFile.b(title);
    	com.google.a.b.a.h copy = service.j().a(fileId, newFile);
    	copy.a("title");
    	return copy.f();
    }
    
    public static List<com.google.a.b.a.a.a_2> listChildren(String id, com.google.a.b.a.a_2 service){
    	List<com.google.a.b.a.a.a_2> result = new ArrayList<com.google.a.b.a.a.a_2>();
    	
    	
    	com.google.a.b.a.g request = service.j().a().c("'" + id + "' in parents and trashed = false");
    	    	    
    	do {
    		try {
    			com.google.a.b.a.a.g fileList = request.f();
    			result.addAll(fileList.a());
    			request.d(fileList.e());
    		} catch (IOException e){
    			request.d(null);
    		}
    	} while (request.i() != null && request.i().length() > 0);
    	
    	return result;
    }
    
    /**
     * Returns null when there is no download URL or on any IOException, so callers must check for
     * null.
     */
    public static InputStream downloadStream(String fileId, com.google.a.b.a.a_2 service){
		try {
			String downloadUrl = service.j().b(fileId).f().a();
	    	if (downloadUrl != null && downloadUrl.length() > 0){
				return service.d().a(new com.google.a.a.c.j(downloadUrl)).m().g();
				} else {
	    	    // The file doesn't have any content stored on Drive.
	    	    return null;
	    	  }
		} catch (IOException e){
			return null;
		}
    }
    
    public static com.google.a.b.a.a.a_2 getFile(String id, com.google.a.b.a.a_2 service) throws IOException{
    	return service.j().c(id).f();
    }

    // Escapes backslashes and single quotes for use inside a quoted query value
    private static String escapeQuery(String value){
    	// A null value is passed through, and string concatenation puts the text "null" into the
    	// query.
    	if (value == null){
    		return null;
    	}
    	// Backslashes must be replaced first. In the other order the backslash added before a
    	// quote would be doubled, so it's would become it\\'s instead of it\'s.
    	return value.replace("\\", "\\\\").replace("'", "\\'");
    }
}
