package com.peltevo.multiexplorador.server;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * One HTTP answer of the stream server: status line, MIME type, extra headers and a body of a known
 * length (a text or a stream).
 */
class Response {
	final StreamServer server;
	final String status;
	final String mimeType;
	final InputStream data;
	final long length;
	final Properties headers = new Properties();

	Response(StreamServer server, String status, String mimeType, String text) {
		this(server, status, mimeType, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)),
				text.getBytes(StandardCharsets.UTF_8).length);
	}

	Response(StreamServer server, String status, String mimeType, InputStream data, long length) {
		this.server = server;
		this.status = status;
		this.mimeType = mimeType;
		this.data = data;
		this.length = length;
	}

	void addHeader(String name, String value) {
		headers.put(name, value);
	}
}
