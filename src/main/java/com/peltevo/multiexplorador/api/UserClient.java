/*
 * Fetches user details with one GET to a fixed address. It sends the given Authorization value and
 * returns the status, body and headers as an ApiResponse, and any IOException from the request
 * reaches the caller.
 */
package com.peltevo.multiexplorador.api;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;

public class UserClient {
	
	public static ApiResponse getUser(final String authorization) throws java.io.IOException {
		
		HttpClient httpClient= new HttpClient();
		// The address is fixed, so only the Authorization value changes between calls.
		org.apache.commons.httpclient.methods.GetMethod httpget= new org.apache.commons.httpclient.methods.GetMethod("https://api.sugarsync.com/user");
		httpget.setRequestHeader("Authorization", authorization);	
		httpget.setRequestHeader("User-Agent", "MultiExplorador Android API/1.0");
		httpClient.executeMethod(httpget);
		int status= httpget.getStatusCode();
		String body= httpget.getResponseBodyAsString();
		Header[] headers= httpget.getResponseHeaders();
		
		ApiResponse response= new ApiResponse(status, body, headers);
		
		return response;
	}
	
}
