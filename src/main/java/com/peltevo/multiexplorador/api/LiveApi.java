package com.peltevo.multiexplorador.api;

import b.a.a.b.ap;
import b.a.a.b.ar;
import b.a.a.b.l;
import b.a.a.b.p;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each method builds its URL with the access token in the query string. Methods without throws
 * clauses return null on any exception.
 */
public class LiveApi {
	
	public static String getClientId(){
		return "YOUR_CLIENT_ID";
	}
	
	public static String getScopes(){
		return "wl.signin wl.basic wl.offline_access wl.skydrive_update";
	}
	
	/**
	 * Without a refresh token, the parameters go in the URL query. With one, they are sent as a
	 * form body to the token endpoint. Any exception, including a non-JSON response, returns null.
	 */
	public static ApiResponse requestToken(String refreshToken){
		
		ap url = null;
		p transport;
		int statusCode;
		JSONObject json;
		l[] headers;
		b.a.a.b.c.g request = null;
		
		try {
			if (refreshToken == null){
				url = new ap("https", "login.live.com", "/oauth20_authorize.srf", 
					"client_id=" + LiveApi.getClientId() + 
					"&scope=" + LiveApi.getScopes() +  
					"&response_type=code");
			} else {
				url = new ap("https", "login.live.com", "/oauth20_token.srf", 
					"client_id=" + LiveApi.getClientId() + 
					"&scope=" + LiveApi.getScopes() +  
					"&refresh_token=" + refreshToken + 
					"&grant_type=refresh_token");
			}
			
			transport = new p();
			
			String requestUrl;
			
			// refresh token request sends its parameters in the body
			if (refreshToken != null){
				// The query is left off here because it is sent as the body below. Keeping it
				// would send the refresh token twice.
				requestUrl = url.o();
			} else {
			    requestUrl = url.o() + "?" + url.n();
			}
			request = new b.a.a.b.c.g(requestUrl);
			request.a("User-Agent", "MultiExplorador Android API/1.0");
			request.a("Content-Type", "application/x-www-form-urlencoded; charset = UTF-8");
			
			// need to include request body when requesting refresh
			if (refreshToken != null){
				request.a(new b.a.a.b.c.j(url.n(), "application/x-www-form-urlencoded", "UTF-8"));
			}
			
			transport.a(request);
			statusCode = request.f();
			// The response must parse as JSON, or the catch returns null.
			json = new JSONObject(request.u());
			headers = request.r();
			
			return new ApiResponse(statusCode, json, headers);
		} catch (Exception e){
			return null;
		}
	}
	
	public static ApiResponse getItemInfo(String id, String accessToken) throws ar, JSONException{
		
		p transport = new p();
		ap url = new ap("https", "apis.live.net", "/v5.0/" + id, 
				"access_token=" + accessToken);
		String path = url.o() + "?" + url.n();
		b.a.a.b.c.e request = new b.a.a.b.c.e(path);
		request.b("User-Agent", "MultiExplorador Android API/1.0");
		transport.a(request);
		int statusCode = request.f();
		
		JSONObject json = new JSONObject(request.u());
		l[] headers = request.r();
		
		return new ApiResponse(statusCode, json, headers);
	}
	
	public static ApiResponse createResource(String parentPath, JSONObject body, String accessToken){
		
		p transport;
		ap url;
		b.a.a.b.c.h request;
		String path;
		
		try {
			transport = new p();
			url = new ap("https", "apis.live.net", "/v5.0/" + parentPath, 
					"access_token=" + accessToken);
			path = url.o() + "?" + url.n();
			request = new b.a.a.b.c.h(path);
			request.a(new b.a.a.b.c.j(body.toString(), "application/json", "UTF-8"));
			request.a("Authorization", accessToken);
			request.a("Content-Type", "application/json; charset = UTF-8");
			request.a("User-Agent", "MultiExplorador Android API/1.0");
			transport.a(request);
			
			int statusCode = request.f();
			String jsonText = request.u();
			// An empty body gives a null json instead of a JSONException.
			JSONObject response = jsonText.equals("") ? null : new JSONObject(jsonText); 
			l[] headers = request.r();

			return new ApiResponse(statusCode, response, headers);
		} catch (Exception e){
			return null;
		}
	}
	
	public static ApiResponse listFiles(String parentId, String accessToken) throws ar, JSONException{
		
		p transport = new p();
		ap url = new ap("https", "apis.live.net", "/v5.0/" + parentId + "/files", 
				"access_token=" + accessToken + "&sort_by=name");
		String path = url.o() + "?" + url.n();
		b.a.a.b.c.e request = new b.a.a.b.c.e(path);
		request.b("User-Agent", "MultiExplorador Android API/1.0");
		transport.a(request);
		
		int statusCode = request.f();
		String jsonText = request.u();
		JSONObject response = jsonText.equals("") ? null : new JSONObject(jsonText); 
		l[] headers = request.r();
	
		return new ApiResponse(statusCode, response, headers);
	}

	public static ApiResponse searchItems(String fileId, String q, String accessToken) throws ar, JSONException{
		
		p transport = new p();
		ap url = new ap("https", "apis.live.net", "/v5.0/" + fileId + "/search",
				"q=" + q + 
				"&access_token=" + accessToken + "&sort_by=name");
				
		String path = url.o() + "?" + url.n();
				
		b.a.a.b.c.e request = new b.a.a.b.c.e(path);
		request.b("User-Agent", "MultiExplorador Android API/1.0");
		
		transport.a(request);
		
		int statusCode = request.f();
		String jsonText = request.u();
		JSONObject response = jsonText.equals("") ? null : new JSONObject(jsonText); 
		
		l[] headers = request.r();
		
		return new ApiResponse(statusCode, response, headers);
	}

	/**
	 * The name is appended to the path as given. contentLength sets Content-Length and is also the
	 * progress total, so it must equal the stream's length.
	 */
	public static ApiResponse uploadToFolder(InputStream is, long contentLength, String parentId, String name, String accessToken, ProgressListener progress) throws ar, JSONException{
		
		p transport = new p();
		ap url = new ap("https", "apis.live.net", "/v5.0/" + parentId + "/files/" + name, 
				"access_token=" + accessToken); 
		String path = url.o() + "?" + url.n();
		b.a.a.b.c.h request = new b.a.a.b.c.h(path); 
		request.a(new ProgressContent(is, contentLength, null, progress));
		
		request.a("User-Agent", "MultiExplorador Android API/1.0");
		request.a("Content-Length", String.valueOf(contentLength));
		
		transport.a(request);
		
		int statusCode = request.f();
		String jsonText = request.u();
		// Any status above 299 gives a null json even when there is a body, so callers must check
		// getStatusCode.
		JSONObject response = jsonText.equals("") || statusCode > 299 ? null : new JSONObject(jsonText); 
		
		l[] headers = request.r();
		
		return new ApiResponse(statusCode, response, headers);
	}
	
	public static ApiResponse updateItem(JSONObject properties, String id, String accessToken){
		
		p transport;
		ap url;
		b.a.a.b.c.g request;
		String path;
		
		try {
			transport = new p();
			url = new ap("https", "apis.live.net", "/v5.0/" + id, 
					"access_token=" + accessToken);
			path = url.o() + "?" + url.n();
			request = new b.a.a.b.c.g(path);
			request.a(new b.a.a.b.c.j(properties.toString(), "application/json", "UTF-8"));
			request.a("Authorization", accessToken);
			request.a("Content-Type", "application/json; charset = UTF-8");
			request.a("User-Agent", "MultiExplorador Android API/1.0");
			transport.a(request);
			
			int statusCode = request.f();
			String jsonText = request.u();
			JSONObject response = jsonText.equals("") ? null : new JSONObject(jsonText); 
			l[] headers = request.r();
	
			return new ApiResponse(statusCode, response, headers);
		} catch (Exception e){
			return null;
		}
	}
	
	public static ApiResponse moveItem(String id, JSONObject properties, String accessToken){
		
		p transport;
		ap url;
		b.a.a.b.c.h request;
		String path;
		
		try {
			transport = new p();
			url = new ap("https", "apis.live.net", "/v5.0/" + id, 
					"access_token=" + accessToken + "&method=MOVE");
			path = url.o() + "?" + url.n();
			request = new b.a.a.b.c.h(path);
			request.a(new b.a.a.b.c.j(properties.toString(), "application/json", "UTF-8"));
			request.a("Authorization", accessToken);
			request.a("Content-Type", "application/json; charset = UTF-8");
			request.a("User-Agent", "MultiExplorador Android API/1.0");
			transport.a(request);
			
			int statusCode = request.f();
			String jsonText = request.u();
			JSONObject response = jsonText.equals("") ? null : new JSONObject(jsonText); 
			l[] headers = request.r();
	
			return new ApiResponse(statusCode, response, headers);
		} catch (Exception e){
			return null;
		}
	}

	/**
	 * The body is kept as text, so getJson returns null and getBody holds the content.
	 */
	public static ApiResponse getItemText(String id, String accessToken){
		
		p transport;
		ap url;
		b.a.a.b.c.b_2 request;
		int statusCode;
		String responseBody;
		l[] headers;
		
		try {
			transport = new p();
			url = new ap("https", "apis.live.net", "/v5.0/" + id, 
					"access_token=" + accessToken);
			String path = url.o() + "?" + url.n();
			request = new b.a.a.b.c.b_2(path);
			request.a("Authorization", accessToken);
			request.a("User-Agent", "MultiExplorador Android API/1.0");
			transport.a(request);
			
			statusCode = request.f();
			responseBody = request.u();
			headers = request.r();
		
			return new ApiResponse(statusCode, responseBody, headers);
		} catch (Exception e){
			return null;
		}
	}

	public static InputStream getThumbnail(String id, String accessToken) throws ar{
		p transport = new p();
		ap url = new ap("https", "apis.live.net", "/v5.0/" + id + "/picture", 
				"access_token=" + accessToken + "&type=thumbnail");
		String path = url.o() + "?" + url.n();
		b.a.a.b.c.e request = new b.a.a.b.c.e(path);
		request.a("User-Agent", "MultiExplorador Android API/1.0");
		
		transport.a(request);
		
		return request.g();
	}
	
	/**
	 * Returns null for a status above 299 or an empty body. optString returns "" when "location"
	 * is missing, so callers may get an empty string.
	 */
	public static String getDownloadUrl(String id, String accessToken) throws IOException, JSONException{
		
		String url = null;
		p transport = new p();
		ap getContentUrl = new ap("https", "apis.live.net", "/v5.0/" + id + "/content", 
			"access_token=" + accessToken + "&suppress_redirects=true&return_ssl_resources=false");
		String path = getContentUrl.o() + "?" + getContentUrl.n();
		b.a.a.b.c.e request = new b.a.a.b.c.e(path);
		request.a("User-Agent", "MultiExplorador Android API/1.0");
		
		transport.a(request);
		
		int statusCode = request.f();
		
		if (statusCode > 299){
			return null;
		}
		
		InputStream is = request.g();
		BufferedReader r = new BufferedReader(new InputStreamReader(is));
		StringBuilder total = new StringBuilder();
		String line;
		while ((line = r.readLine()) != null){
			total.append(line);
		}
		String jsonText = total.toString();
		JSONObject response = jsonText.equals("") ? null : new JSONObject(jsonText); 
		
		if (response != null){
			url = response.optString("location");
		}
		
		return url;
	}
	
	/**
	 * Makes two requests: one to get the location, then one to fetch the content at that URL.
	 */
	public static InputStream downloadFile(String id, String accessToken) throws IOException, JSONException{
		p transport = new p();
		
		String url = LiveApi.getDownloadUrl(id, accessToken);
		b.a.a.b.c.e request = new b.a.a.b.c.e(url);
		request.a("User-Agent", "MultiExplorador Android API/1.0");
		transport.a(request);
		
		return request.g();
	}
	
	/**
	 * Returns the id of the first child whose name matches exactly. Returns null if none match,
	 * the body is empty, or the status is above 299. The item type is not checked, so a file can
	 * match too.
	 */
	public static String findFolderId(String name, String parentId, String accessToken) throws ar, JSONException{
		p transport = new p();
		String id = null;
		ap url = new ap("https", "apis.live.net", "/v5.0/" + parentId + "/files", 
				"access_token=" + accessToken); 
		String path = url.o() + "?" + url.n();
		b.a.a.b.c.e request = new b.a.a.b.c.e(path);
		request.b("User-Agent", "MultiExplorador Android API/1.0");
		transport.a(request);
		
		String jsonText = request.u();
		if (jsonText.equals("") || request.f() > 299){
			return id;
		} else {
			
			// find the child with the given name if it exists
			JSONObject response = new JSONObject(jsonText);
			JSONArray children = response.getJSONArray("data");
			JSONObject child;
			
			for (int i = 0, l = children.length(); i < l; i++){
				child = children.getJSONObject(i);
				if (child.optString("name").equals(name)){
					id = child.optString("id");
					break;
				}
			}
			return id;
		}
		
	}
}
