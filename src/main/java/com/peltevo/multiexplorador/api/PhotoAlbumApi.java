package com.peltevo.multiexplorador.api;

import org.apache.commons.httpclient.HttpClient;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the thumbnail image at a URL the listing handed out, sending the account's token as the
 * Authorization header like the other api clients.
 */
public class PhotoAlbumApi {

	public static InputStream openThumbnail(final String url, final String token) throws IOException {
		HttpClient httpClient = new HttpClient();
		org.apache.commons.httpclient.methods.GetMethod httpget = new org.apache.commons.httpclient.methods.GetMethod(url);
		httpget.setRequestHeader("Authorization", token);
		httpget.setRequestHeader("User-Agent", "MultiExplorador Android API/1.0");
		httpClient.executeMethod(httpget);
		if (httpget.getStatusCode() > 299) {
			throw new IOException("HTTP " + httpget.getStatusCode());
		}
		return httpget.getResponseBodyAsStream();
	}
}
