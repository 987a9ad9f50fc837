package com.peltevo.multiexplorador.api;

import org.apache.commons.httpclient.HttpClient;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the image of a SugarSync file (ThumbnailTask's mode 13) from the ref the listing handed
 * out: its bytes are at &lt;ref&gt;/data. The account's token goes as the Authorization header like
 * the other api clients.
 */
public class FileDataClient {

	public static InputStream openThumbnail(final String url, final String token) throws IOException {
		HttpClient httpClient = new HttpClient();
		org.apache.commons.httpclient.methods.GetMethod httpget = new org.apache.commons.httpclient.methods.GetMethod(url + "/data");
		httpget.setRequestHeader("Authorization", token);
		httpget.setRequestHeader("User-Agent", "MultiExplorador Android API/1.0");
		httpClient.executeMethod(httpget);
		if (httpget.getStatusCode() > 299) {
			throw new IOException("HTTP " + httpget.getStatusCode());
		}
		return httpget.getResponseBodyAsStream();
	}
}
