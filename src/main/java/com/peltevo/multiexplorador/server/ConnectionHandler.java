/*
 * The constructor itself starts a daemon thread, so creating a handler is enough to serve the
 * socket, and the thread does not keep the process alive. Header lines are read up to the first
 * blank line. The request line is only checked for HEAD. Any error simply drops the connection,
 * and both the response stream and the socket are closed in every outcome.
 */
package com.peltevo.multiexplorador.server;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

/**
 * Answers one connection of the stream server on a thread of its own: reads the request line and
 * headers (names in lower case), asks the server for the response and writes it, the body copied up
 * to its length.
 */
class ConnectionHandler implements Runnable {
	private final StreamServer server;
	private final Socket socket;

	ConnectionHandler(StreamServer server, Socket socket) {
		this.server = server;
		this.socket = socket;
		Thread t = new Thread(this);
		t.setDaemon(true);
		t.start();
	}

	@Override
	public void run() {
		Response response = null;
		try {
			// ISO-8859-1 maps each byte to one char, so header bytes pass through unchanged
			// whatever they contain.
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
			String requestLine = in.readLine();
			if (requestLine == null) {
				return;
			}
			Properties headers = new Properties();
			for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
				int colon = line.indexOf(':');
				// A line with no colon, or one that starts with a colon, is skipped instead of
				// making an empty header name.
				if (colon > 0) {
					headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
				}
			}
			response = server.respond(headers);
			StringBuilder head = new StringBuilder("HTTP/1.1 ").append(response.status).append("\r\n");
			head.append("Content-Type: ").append(response.mimeType).append("\r\n");
			// DATE_FORMAT is one shared object used by all handler threads, so formatting is done
			// under its lock.
			synchronized (StreamServer.DATE_FORMAT) {
				head.append("Date: ").append(StreamServer.DATE_FORMAT.format(new Date())).append("\r\n");
			}
			for (String name : response.headers.stringPropertyNames()) {
				head.append(name).append(": ").append(response.headers.getProperty(name)).append("\r\n");
			}
			head.append("Connection: close\r\n\r\n");
			OutputStream out = socket.getOutputStream();
			out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
			// A HEAD request gets the same headers but no body.
			if (!requestLine.startsWith("HEAD ")) {
				byte[] buffer = new byte[16384];
				long left = response.length;
				// Each read is capped at what is left. With length 20000, that means 16384 bytes
				// and then 3616, and nothing past length is ever sent. A read of 0 or -1 ends the
				// copy early.
				for (int read; left > 0 && (read = response.data.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0;) {
					out.write(buffer, 0, read);
					left -= read;
				}
			}
			out.flush();
		} catch (Exception e) {
		} finally {
			try {
				if (response != null && response.data != null) {
					response.data.close();
				}
			} catch (Exception e) {
			}
			try {
				socket.close();
			} catch (Exception e) {
			}
		}
	}
}
