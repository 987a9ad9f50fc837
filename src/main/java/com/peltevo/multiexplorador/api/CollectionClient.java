/*
 * Sends HTTP requests to a remote file store with Apache Commons HttpClient. Each static method
 * builds its own client and request and returns the status, body and headers wrapped in an
 * ApiResponse. Every request carries the caller's Authorization value, and all but the DELETE also
 * send a fixed User-Agent. Uploading takes two requests: createFile posts the file's metadata XML
 * to a collection, and the Location header of that reply names the entry whose /data address then
 * receives the bytes by PUT. downloadStream reads the same /data address, and the private
 * build*Xml helpers produce the small XML bodies that create, rename, move or link entries.
 */
package com.peltevo.multiexplorador.api;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;

import java.io.InputStream;
import java.io.IOException;

public class CollectionClient {
	
	/**
	 * Creates the file entry first, then PUTs size bytes from stream to that entry's /data
	 * address. It throws IOException when the create reply has no Location header, and the message
	 * then carries the create status, for example "HTTP 400". The returned ApiResponse holds the
	 * upload status and headers, with the entry's address in the slot where other methods put the
	 * body.
	 */
	public static ApiResponse uploadToCollection(
			final InputStream stream, final long size, final String collectionUrl,
			final String displayName, final String mediaType, final String authorization,
			final ProgressListener progress	) throws IOException {		
		
		// A fresh HttpClient is built for each call, so no connection or client state is shared
		// between methods.
		HttpClient httpClient= new HttpClient();
		ApiResponse fileResponse = createFile(collectionUrl, displayName, mediaType, authorization);
		if (fileResponse.getHeader("Location") == null) throw new IOException("HTTP " + fileResponse.getStatusCode());
		// The Location value names the new entry and its bytes go one level below it, so an entry
		// at X is written at X/data.
		String url=fileResponse.getHeader("Location").getValue()+"/data";
				
		org.apache.commons.httpclient.methods.PutMethod httpPut = new org.apache.commons.httpclient.methods.PutMethod(url);
		
		// ProgressContent is built from the stream, its size, the media type and the listener, and
		// it becomes the PUT body.
		ProgressContent content= new ProgressContent(stream, size, mediaType, progress);
		httpPut.setRequestEntity(content);
		
		httpPut.setRequestHeader("Authorization", authorization);
		httpPut.setRequestHeader("User-Agent", "MultiExplorador Android API/1.0");
		// The Content-Length comes from size, so size has to equal the number of bytes the stream
		// yields.
		httpPut.setRequestHeader("Content-Length", ""+size);
		
		httpClient.executeMethod(httpPut);
		int status= httpPut.getStatusCode();
		// Removing /data from the upload address gives back the Location value, as long as that
		// value has no /data of its own.
		String location = url.replace("/data", "");
		Header[] headers = httpPut.getResponseHeaders();
		ApiResponse response= new ApiResponse(status, location, headers);
		
		return response;
	}
	
	/**
	 * GETs url and returns its status, body and headers. Any exception, including a failed
	 * connection, is swallowed and the result is then null, so callers must check for null.
	 */
	public static ApiResponse getCollection(final String url,
			final String authorization) {
		
		ApiResponse response= null;
		try {
			HttpClient httpClient= new HttpClient();
			org.apache.commons.httpclient.methods.GetMethod httpget= new org.apache.commons.httpclient.methods.GetMethod(url);
			
			httpget.setRequestHeader("Authorization", authorization);
			httpget.setRequestHeader("User-Agent", "MultiExplorador Android API/1.0");
			
			httpClient.executeMethod(httpget);
			int status= httpget.getStatusCode();
			String body= httpget.getResponseBodyAsString();
			Header[] headers= httpget.getResponseHeaders();
			
			response= new ApiResponse(status, body, headers);
		} catch (Exception e) {
		}
		return response;
	}
	
	/**
	 * POSTs a folder XML holding the escaped displayName to url. Like getCollection, it returns
	 * null on any exception.
	 */
	public static ApiResponse createFolder(final String url, 
			final String displayName, final String authorization) {
		
		ApiResponse response= null;
		try {
			String xmlContent = buildFolderNameXml(displayName);
			
			HttpClient httpClient= new HttpClient();
			org.apache.commons.httpclient.methods.PostMethod httpPost = new org.apache.commons.httpclient.methods.PostMethod(url);
			org.apache.commons.httpclient.methods.StringRequestEntity entity = new org.apache.commons.httpclient.methods.StringRequestEntity(xmlContent, "application/xml", "UTF-8");
			
			httpPost.setRequestHeader("Authorization", authorization);
			httpPost.setRequestHeader("User-Agent", "MultiExplorador Android API/1.0");

			httpPost.setRequestEntity(entity);
			
			httpClient.executeMethod(httpPost);
			
			int status= httpPost.getStatusCode();
			String body= httpPost.getResponseBodyAsString();
			Header[] headers= httpPost.getResponseHeaders();
			
			response= new ApiResponse(status, body, headers);
		} catch (Exception e) {
		}
		return response;
	}
	
	/**
	 * PUTs an XML body to url, with the body chosen by tipo. renombrarCarpeta and renombrarFichero
	 * send valor as the display name, moverCarpeta and moverFichero send it as the parent, and
	 * enlaceFichero sends it as the publicLink enabled attribute. Any other tipo sends an empty
	 * body. The method returns null on any exception, including one raised by a null tipo.
	 */
	public static ApiResponse updateEntry(String valor, final String url,
			final String tipo, final String authorization) {
		ApiResponse response= null;
		try {
			
			String body = "";
			
			if (tipo.equals("renombrarCarpeta"))
			{
				body= buildFolderNameXml(valor);
			}
			else if (tipo.equals("moverCarpeta"))
			{
				String parent = valor;
				body= buildFolderParentXml(parent);
			}
			else if (tipo.equals("renombrarFichero"))
			{
				String displayName = valor;
				// Renaming a file sends an empty mediaType element alongside the new name.
				String mediaType = "";
				body= buildFileXml(displayName, mediaType);
			}
			else if (tipo.equals("moverFichero"))
			{
				String parent = valor;
				body= buildFileParentXml(parent);
			}
			else if (tipo.equals("enlaceFichero"))
			{
				body= buildPublicLinkXml(valor);
			}
			
			HttpClient httpClient= new HttpClient();
			org.apache.commons.httpclient.methods.PutMethod httpPut = new org.apache.commons.httpclient.methods.PutMethod(url);
			org.apache.commons.httpclient.methods.StringRequestEntity entity = new org.apache.commons.httpclient.methods.StringRequestEntity(body, "application/xml", "UTF-8");			
			httpPut.setRequestEntity(entity);
			httpPut.setRequestHeader("Authorization", authorization);
			httpPut.setRequestHeader("User-Agent", "MultiExplorador Android API/1.0");
			
			httpClient.executeMethod(httpPut);
			int status= httpPut.getStatusCode();
			String rbody= httpPut.getResponseBodyAsString();
			Header[] headers= httpPut.getResponseHeaders();
			response= new ApiResponse(status, rbody, headers);
		} catch (Exception e) {
		}
		return response;
	}
	
	/**
	 * valor goes into the enabled attribute without escaping, so it must contain no quote, < or &
	 * characters.
	 */
	private static String buildPublicLinkXml(String valor) {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
				+ "<file>"
				+ "<publicLink enabled=\"%s\"/>"
				+ "</file>";
		return String.format(xml, valor);
	}

	/**
	 * Sends DELETE with only the Authorization header and returns the status, body and headers.
	 * Unlike getCollection and updateEntry, it lets IOException reach the caller.
	 */
	public static ApiResponse deleteResource(final String url, final String authorization) throws IOException {
		
		HttpClient httpClient= new HttpClient();
		org.apache.commons.httpclient.methods.DeleteMethod httpdel = new org.apache.commons.httpclient.methods.DeleteMethod(url);
		
		httpdel.addRequestHeader("Authorization", authorization);		
		httpClient.executeMethod(httpdel);
		int status= httpdel.getStatusCode();
		String body= httpdel.getResponseBodyAsString();
		Header[] headers= httpdel.getResponseHeaders();
		
		ApiResponse response= new ApiResponse(status, body, headers);
		return response;
	}
	
	/**
	 * POSTs the file's displayName and mediaType XML to the collection. The caller reads the new
	 * entry's address from the Location header of the result.
	 */
	private static ApiResponse createFile(final String collectionUrl, 
			final String displayName, final String mediaType, 
			final String authorization) throws IOException {

		String xmlContent = buildFileXml(displayName, mediaType);
		HttpClient httpClient= new HttpClient();
		org.apache.commons.httpclient.methods.PostMethod httpPost = new org.apache.commons.httpclient.methods.PostMethod(collectionUrl);
		org.apache.commons.httpclient.methods.StringRequestEntity entity = new org.apache.commons.httpclient.methods.StringRequestEntity(xmlContent, "application/xml", "UTF-8");
		httpPost.setRequestHeader("Authorization", authorization);
		httpPost.setRequestHeader("User-Agent", "MultiExplorador Android API/1.0");
		
		httpPost.setRequestEntity(entity);
		httpClient.executeMethod(httpPost);
		int status= httpPost.getStatusCode();
		String body= httpPost.getResponseBodyAsString();
		Header[] headers= httpPost.getResponseHeaders();
		
		ApiResponse response= new ApiResponse(status, body, headers);
		return response;
	}
	
	/**
	 * htmlEncode escapes markup characters, so a name like A&B is sent as A&amp;B and cannot break
	 * the XML.
	 */
	private static String buildFolderNameXml(String displayName) {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
				+ "<folder>"
				+ "<displayName>%s</displayName>"
				+ "</folder>";
		return String.format(xml, android.text.TextUtils.htmlEncode(displayName));
	}
	
	/**
	 * GETs url/data and hands back the response body stream unread, whatever the status code of
	 * the reply.
	 */
	public static InputStream downloadStream(final String url, final String authorization) throws IOException {
		
		HttpClient httpClient = new HttpClient();
		org.apache.commons.httpclient.methods.GetMethod httpget = new org.apache.commons.httpclient.methods.GetMethod(url + "/data");
		httpget.setRequestHeader("Authorization", authorization);
		httpget.setRequestHeader("User-Agent", "MultiExplorador Android API/1.0");
		httpClient.executeMethod(httpget);
		InputStream stream=httpget.getResponseBodyAsStream();
		return stream;
		
	}
	
	/**
	 * Builds the body for moving a folder: valor, escaped, becomes the parent element.
	 */
	private static String buildFolderParentXml(String valor) {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
				+ "<folder>"
				+ "<parent>%s</parent>"
				+ "</folder>";
		return String.format(xml, android.text.TextUtils.htmlEncode(valor));
	}
	
	/**
	 * Works like getCollection, but lets IOException reach the caller instead of returning null.
	 */
	public static ApiResponse getResource(final String url, final String authorization) throws IOException {
		
		 HttpClient httpClient = new HttpClient(); 
		 org.apache.commons.httpclient.methods.GetMethod httpget = new org.apache.commons.httpclient.methods.GetMethod(url); 
		 httpget.setRequestHeader("Authorization", authorization);
		 httpget.setRequestHeader("User-Agent", "MultiExplorador Android API/1.0");
		 httpClient.executeMethod(httpget); 
		 int status= httpget.getStatusCode(); 
		 String body= httpget.getResponseBodyAsString(); 
		 Header[] headers= httpget.getResponseHeaders();
		 ApiResponse response= new ApiResponse(status, body, headers);

		return response;
	}
	
	/**
	 * Builds the body for moving a file: valor, escaped, becomes the parent element of a file
	 * document.
	 */
	private static String buildFileParentXml(String valor) {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
				+ "<file>"
				+ "<parent>%s</parent>"
				+ "</file>";
		return String.format(xml, android.text.TextUtils.htmlEncode(valor));
	}
	/**
	 * Both values are escaped, and an empty mediaType gives an empty element.
	 */
	private static String buildFileXml(String displayName, String mediaType) {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
				+ "<file>"
				+ "<displayName>%s</displayName>"
				+ "<mediaType>%s</mediaType>"
				+ "</file>";
		return String.format(xml, android.text.TextUtils.htmlEncode(displayName), android.text.TextUtils.htmlEncode(mediaType));
	}
}
