/*
 * Holds one HTTP reply: its status code, response headers and either a raw text body or a parsed
 * JSON object, depending on which constructor was used; the other of the two stays null.
 */
package com.peltevo.multiexplorador.api;

import org.apache.commons.httpclient.Header;

import org.json.JSONObject;

public class ApiResponse {
	private final int statusCode;
	private final Header[] headers;
	private JSONObject json;
	private String body;
	
	public ApiResponse(int statusCode, String body, Header[] headers){
		this.statusCode = statusCode;
		this.body = body;
		this.headers = headers;
	}
	
	public ApiResponse(int statusCode, JSONObject json, Header[] headers){
		this.statusCode = statusCode;
		this.json = json;
		this.headers = headers;
	}
	
	public int getStatusCode(){
		return statusCode;
	}
	
	/**
	 * Case-sensitive name match that returns the first header found, or null when none has that
	 * name.
	 */
	public Header getHeader(String name){
		for (Header header : headers){
			if (header.getName().equals(name)){
				return header;
			}
		}
		return null;
	}
	
	public String getBody(){
		return body;
	}
	
	public JSONObject getJson(){
		return json;
	}
}
