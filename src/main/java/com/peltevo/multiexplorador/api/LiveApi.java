/*
 * Static helpers that call the Live login service and the Live REST API with Apache
 * commons-httpclient. Each method builds a commons URI whose fourth argument, the fragment slot,
 * carries the query text, then appends the escaped fragment after a '?' to get the real request
 * URL. A new HttpClient is made per call, a fixed User-Agent is set, and the status, headers and
 * JSON or text body are packed into an ApiResponse. Some methods catch every exception and return
 * null, others pass IOException and JSONException on; getDownloadUrl and downloadFile chain two
 * requests.
 */
package com.peltevo.multiexplorador.api;

import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveApi {
	
	public static String getClientId(){
		return "YOUR_CLIENT_ID";
	}
	
	/**
	 * Space-separated scope list placed into the scope parameter of both token request URLs.
	 */
	public static String getScopes(){
		return "wl.signin wl.basic wl.offline_access wl.skydrive_update";
	}
	
	public static ApiResponse requestToken(String refreshToken){
		
		URI url = null;
		HttpClient transport;
		int statusCode;
		JSONObject json;
		Header[] headers;
		org.apache.commons.httpclient.methods.PostMethod request = null;
		
		try {
			// Without a refresh token the authorize endpoint is called with response_type=code;
			// with one, the token endpoint is called with grant_type=refresh_token.
			if (refreshToken == null){
				url = new URI("https", "login.live.com", "/oauth20_authorize.srf", 
					"client_id=" + LiveApi.getClientId() + 
					"&scope=" + LiveApi.getScopes() +  
					"&response_type=code");
			} else {
				url = new URI("https", "login.live.com", "/oauth20_token.srf", 
					"client_id=" + LiveApi.getClientId() + 
					"&scope=" + LiveApi.getScopes() +  
					"&refresh_token=" + refreshToken + 
					"&grant_type=refresh_token");
			}
			
			transport = new HttpClient();
			
			String requestUrl;
			
			// refresh token request sends its parameters in the body
			if (refreshToken != null){
				requestUrl = url.getEscapedURI();
			} else {
			    // The authorize request carries its parameters in the query string, built from the
			    // escaped fragment.
			    requestUrl = url.getEscapedURI() + "?" + url.getEscapedFragment();
			}
			request = new org.apache.commons.httpclient.methods.PostMethod(requestUrl);
			request.setRequestHeader("User-Agent", "MultiExplorador Android API/1.0");
			request.setRequestHeader("Content-Type", "application/x-www-form-urlencoded; charset = UTF-8");
			
			// need to include request body when requesting refresh
			if (refreshToken != null){
				request.setRequestEntity(new org.apache.commons.httpclient.methods.StringRequestEntity(url.getEscapedFragment(), "application/x-www-form-urlencoded", "UTF-8"));
			}
			
			transport.executeMethod(request);
			statusCode = request.getStatusCode();
			// The reply must be a JSON object; a non-JSON body, a network error or any other
			// exception lands in the catch below and the method returns null.
			json = new JSONObject(request.getResponseBodyAsString());
			headers = request.getResponseHeaders();
			
			return new ApiResponse(statusCode, json, headers);
		} catch (Exception e){
			return null;
		}
	}
	
	public static ApiResponse getItemInfo(String id, String accessToken) throws IOException, JSONException{
		
		HttpClient transport = new HttpClient();
		// Throws JSONException when the reply is not a JSON object, including an empty reply,
		// unlike the methods below that map an empty body to a null JSON.
		URI url = new URI("https", "apis.live.net", "/v5.0/" + id, 
				"access_token=" + accessToken);
		// The escaped fragment becomes the query, giving a URL of the form
		// /v5.0/id?access_token=...
		String path = url.getEscapedURI() + "?" + url.getEscapedFragment();
		org.apache.commons.httpclient.methods.GetMethod request = new org.apache.commons.httpclient.methods.GetMethod(path);
		request.addRequestHeader("User-Agent", "MultiExplorador Android API/1.0");
		transport.executeMethod(request);
		int statusCode = request.getStatusCode();
		
		JSONObject json = new JSONObject(request.getResponseBodyAsString());
		Header[] headers = request.getResponseHeaders();
		
		return new ApiResponse(statusCode, json, headers);
	}
	
	public static ApiResponse updateItem(String id, JSONObject body, String accessToken){
		
		HttpClient transport;
		URI url;
		org.apache.commons.httpclient.methods.PutMethod request;
		String path;
		
		try {
			transport = new HttpClient();
			url = new URI("https", "apis.live.net", "/v5.0/" + id, 
					"access_token=" + accessToken);
			path = url.getEscapedURI() + "?" + url.getEscapedFragment();
			request = new org.apache.commons.httpclient.methods.PutMethod(path);
			request.setRequestEntity(new org.apache.commons.httpclient.methods.StringRequestEntity(body.toString(), "application/json", "UTF-8"));
			// The token travels both as the access_token query parameter and as the raw
			// Authorization header value; the JSON body is sent as UTF-8.
			request.setRequestHeader("Authorization", accessToken);
			request.setRequestHeader("Content-Type", "application/json; charset = UTF-8");
			request.setRequestHeader("User-Agent", "MultiExplorador Android API/1.0");
			transport.executeMethod(request);
			
			int statusCode = request.getStatusCode();
			String jsonText = request.getResponseBodyAsString();
			// An empty reply yields an ApiResponse whose getJson is null; a non-empty, non-JSON
			// reply throws and the catch returns null instead.
			JSONObject response = jsonText.equals("") ? null : new JSONObject(jsonText); 
			Header[] headers = request.getResponseHeaders();

			return new ApiResponse(statusCode, response, headers);
		} catch (Exception e){
			return null;
		}
	}
	
	public static ApiResponse listFiles(String parentId, String accessToken) throws IOException, JSONException{
		
		HttpClient transport = new HttpClient();
		// Asks for the parent's children sorted by name; only this one response is read, with no
		// paging.
		URI url = new URI("https", "apis.live.net", "/v5.0/" + parentId + "/files", 
				"access_token=" + accessToken + "&sort_by=name");
		String path = url.getEscapedURI() + "?" + url.getEscapedFragment();
		org.apache.commons.httpclient.methods.GetMethod request = new org.apache.commons.httpclient.methods.GetMethod(path);
		request.addRequestHeader("User-Agent", "MultiExplorador Android API/1.0");
		transport.executeMethod(request);
		
		int statusCode = request.getStatusCode();
		String jsonText = request.getResponseBodyAsString();
		JSONObject response = jsonText.equals("") ? null : new JSONObject(jsonText); 
		Header[] headers = request.getResponseHeaders();
	
		return new ApiResponse(statusCode, response, headers);
	}

	public static ApiResponse searchItems(String fileId, String q, String accessToken) throws IOException, JSONException{
		
		HttpClient transport = new HttpClient();
		URI url = new URI("https", "apis.live.net", "/v5.0/" + fileId + "/search",
				"access_token=" + accessToken + "&sort_by=name");
				
		// The search text is encoded on its own, so that &, = and + stay in it.
		String path = url.getEscapedURI() + "?" + url.getEscapedFragment() + "&q=" + java.net.URLEncoder.encode(q, "UTF-8").replace("+", "%20");
				
		// For q "a b&c" URLEncoder gives a+b%26c and the replace turns it into a%20b%26c; a
		// literal + in q is already %2B and is left alone.
		org.apache.commons.httpclient.methods.GetMethod request = new org.apache.commons.httpclient.methods.GetMethod(path);
		request.addRequestHeader("User-Agent", "MultiExplorador Android API/1.0");
		
		transport.executeMethod(request);
		
		int statusCode = request.getStatusCode();
		String jsonText = request.getResponseBodyAsString();
		JSONObject response = jsonText.equals("") ? null : new JSONObject(jsonText); 
		
		Header[] headers = request.getResponseHeaders();
		
		return new ApiResponse(statusCode, response, headers);
	}

	public static ApiResponse uploadToFolder(InputStream is, long contentLength, String parentId, String name, String accessToken, ProgressListener progress) throws IOException, JSONException{
		
		HttpClient transport = new HttpClient();
		// name goes into the URL path and is escaped by the URI constructor along with it.
		URI url = new URI("https", "apis.live.net", "/v5.0/" + parentId + "/files/" + name, 
				"access_token=" + accessToken); 
		String path = url.getEscapedURI() + "?" + url.getEscapedFragment();
		org.apache.commons.httpclient.methods.PutMethod request = new org.apache.commons.httpclient.methods.PutMethod(path); 
		// ProgressContent streams is as the body and reports each write to progress; no content
		// type is set, and the explicit Content-Length matches contentLength.
		request.setRequestEntity(new ProgressContent(is, contentLength, null, progress));
		
		request.setRequestHeader("User-Agent", "MultiExplorador Android API/1.0");
		request.setRequestHeader("Content-Length", String.valueOf(contentLength));
		
		transport.executeMethod(request);
		
		int statusCode = request.getStatusCode();
		String jsonText = request.getResponseBodyAsString();
		// Error replies keep their status and headers but drop the body, so callers should test
		// getStatusCode before getJson.
		JSONObject response = jsonText.equals("") || statusCode > 299 ? null : new JSONObject(jsonText); 
		
		Header[] headers = request.getResponseHeaders();
		
		return new ApiResponse(statusCode, response, headers);
	}
	
	public static ApiResponse createFolder(JSONObject properties, String parentId, String accessToken){
		
		HttpClient transport;
		URI url;
		org.apache.commons.httpclient.methods.PostMethod request;
		String path;
		
		try {
			transport = new HttpClient();
			url = new URI("https", "apis.live.net", "/v5.0/" + parentId, 
					"access_token=" + accessToken);
			path = url.getEscapedURI() + "?" + url.getEscapedFragment();
			request = new org.apache.commons.httpclient.methods.PostMethod(path);
			// properties is sent as JSON in a POST to the parent item; as in updateItem, an empty
			// reply gives a null JSON and any exception gives null.
			request.setRequestEntity(new org.apache.commons.httpclient.methods.StringRequestEntity(properties.toString(), "application/json", "UTF-8"));
			request.setRequestHeader("Authorization", accessToken);
			request.setRequestHeader("Content-Type", "application/json; charset = UTF-8");
			request.setRequestHeader("User-Agent", "MultiExplorador Android API/1.0");
			transport.executeMethod(request);
			
			int statusCode = request.getStatusCode();
			String jsonText = request.getResponseBodyAsString();
			JSONObject response = jsonText.equals("") ? null : new JSONObject(jsonText); 
			Header[] headers = request.getResponseHeaders();
	
			return new ApiResponse(statusCode, response, headers);
		} catch (Exception e){
			return null;
		}
	}
	
	public static ApiResponse moveItem(String id, JSONObject properties, String accessToken){
		
		HttpClient transport;
		URI url;
		org.apache.commons.httpclient.methods.PutMethod request;
		String path;
		
		try {
			transport = new HttpClient();
			url = new URI("https", "apis.live.net", "/v5.0/" + id, 
					"access_token=" + accessToken + "&method=MOVE");
			path = url.getEscapedURI() + "?" + url.getEscapedFragment();
			request = new org.apache.commons.httpclient.methods.PutMethod(path);
			request.setRequestEntity(new org.apache.commons.httpclient.methods.StringRequestEntity(properties.toString(), "application/json", "UTF-8"));
			request.setRequestHeader("Authorization", accessToken);
			request.setRequestHeader("Content-Type", "application/json; charset = UTF-8");
			request.setRequestHeader("User-Agent", "MultiExplorador Android API/1.0");
			transport.executeMethod(request);
			
			int statusCode = request.getStatusCode();
			String jsonText = request.getResponseBodyAsString();
			JSONObject response = jsonText.equals("") ? null : new JSONObject(jsonText); 
			Header[] headers = request.getResponseHeaders();
	
			return new ApiResponse(statusCode, response, headers);
		} catch (Exception e){
			return null;
		}
	}

	public static ApiResponse deleteItem(String id, String accessToken){
		
		HttpClient transport;
		URI url;
		org.apache.commons.httpclient.methods.DeleteMethod request;
		int statusCode;
		String responseBody;
		Header[] headers;
		
		try {
			transport = new HttpClient();
			url = new URI("https", "apis.live.net", "/v5.0/" + id, 
					"access_token=" + accessToken);
			String path = url.getEscapedURI() + "?" + url.getEscapedFragment();
			request = new org.apache.commons.httpclient.methods.DeleteMethod(path);
			request.setRequestHeader("Authorization", accessToken);
			request.setRequestHeader("User-Agent", "MultiExplorador Android API/1.0");
			transport.executeMethod(request);
			
			statusCode = request.getStatusCode();
			responseBody = request.getResponseBodyAsString();
			headers = request.getResponseHeaders();
		
			// Uses the text constructor, so the reply is read through getBody and getJson stays
			// null.
			return new ApiResponse(statusCode, responseBody, headers);
		} catch (Exception e){
			return null;
		}
	}

	public static InputStream getThumbnail(String id, String accessToken) throws IOException{
		HttpClient transport = new HttpClient();
		URI url = new URI("https", "apis.live.net", "/v5.0/" + id + "/picture", 
				"access_token=" + accessToken + "&type=thumbnail");
		String path = url.getEscapedURI() + "?" + url.getEscapedFragment();
		org.apache.commons.httpclient.methods.GetMethod request = new org.apache.commons.httpclient.methods.GetMethod(path);
		request.setRequestHeader("User-Agent", "MultiExplorador Android API/1.0");
		
		transport.executeMethod(request);
		
		// The status is not checked; the caller gets the response stream even for an error reply
		// and must close it.
		return request.getResponseBodyAsStream();
	}
	
	public static String getDownloadUrl(String id, String accessToken) throws IOException, JSONException{
		
		String url = null;
		HttpClient transport = new HttpClient();
		URI getContentUrl = new URI("https", "apis.live.net", "/v5.0/" + id + "/content", 
			"access_token=" + accessToken + "&suppress_redirects=true&return_ssl_resources=false");
		String path = getContentUrl.getEscapedURI() + "?" + getContentUrl.getEscapedFragment();
		org.apache.commons.httpclient.methods.GetMethod request = new org.apache.commons.httpclient.methods.GetMethod(path);
		request.setRequestHeader("User-Agent", "MultiExplorador Android API/1.0");
		
		transport.executeMethod(request);
		
		int statusCode = request.getStatusCode();
		
		// Any status above 299 returns null before the body is read.
		if (statusCode > 299){
			return null;
		}
		
		InputStream is = request.getResponseBodyAsStream();
		BufferedReader r = new BufferedReader(new InputStreamReader(is));
		StringBuilder total = new StringBuilder();
		String line;
		// readLine drops line breaks, which does not change the parsed JSON.
		while ((line = r.readLine()) != null){
			total.append(line);
		}
		r.close();
		String jsonText = total.toString();
		JSONObject response = jsonText.equals("") ? null : new JSONObject(jsonText); 
		
		if (response != null){
			// optString returns an empty string when location is missing, so the result can be
			// empty rather than null.
			url = response.optString("location");
		}
		
		return url;
	}
	
	public static InputStream downloadFile(String id, String accessToken) throws IOException, JSONException{
		HttpClient transport = new HttpClient();
		
		// The first request resolves the content URL; the second GETs that URL as given, with no
		// access_token added.
		String url = LiveApi.getDownloadUrl(id, accessToken);
		if (url == null) throw new IOException("No download URL for " + id);
		org.apache.commons.httpclient.methods.GetMethod request = new org.apache.commons.httpclient.methods.GetMethod(url);
		request.setRequestHeader("User-Agent", "MultiExplorador Android API/1.0");
		transport.executeMethod(request);
		
		return request.getResponseBodyAsStream();
	}
	
	public static String findFolderId(String name, String parentId, String accessToken) throws IOException, JSONException{
		HttpClient transport = new HttpClient();
		String id = null;
		// Lists the parent's children without sort_by and searches only this one response.
		URI url = new URI("https", "apis.live.net", "/v5.0/" + parentId + "/files", 
				"access_token=" + accessToken); 
		String path = url.getEscapedURI() + "?" + url.getEscapedFragment();
		org.apache.commons.httpclient.methods.GetMethod request = new org.apache.commons.httpclient.methods.GetMethod(path);
		request.addRequestHeader("User-Agent", "MultiExplorador Android API/1.0");
		transport.executeMethod(request);
		
		String jsonText = request.getResponseBodyAsString();
		// An empty body or a status above 299 gives null without parsing.
		if (jsonText.equals("") || request.getStatusCode() > 299){
			return id;
		} else {
			
			// find the child with the given name if it exists
			JSONObject response = new JSONObject(jsonText);
			// getJSONArray throws JSONException when the reply has no data array.
			JSONArray children = response.getJSONArray("data");
			JSONObject child;
			
			for (int i = 0, l = children.length(); i < l; i++){
				child = children.getJSONObject(i);
				// Exact, case-sensitive name match on any child, folder or not; the first match
				// wins, and null is returned if none matches.
				if (child.optString("name").equals(name)){
					id = child.optString("id");
					break;
				}
			}
			return id;
		}
		
	}
}
