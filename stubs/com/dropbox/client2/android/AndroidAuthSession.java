/*
 * Stand-in for the Dropbox SDK's Android session (com.dropbox.client2.android.AndroidAuthSession),
 * which no registry serves: the rest of the SDK (org.syncloud:dropbox-client) takes it as its session.
 * Only what the project needs is here:
 *  - the constructors and the token pair of AbstractSession;
 *  - a plain sign-in with no screen and no network: startAuthentication(Context) marks it done and
 *    finishAuthentication() gives the session a new random token pair (java.util.UUID), so every
 *    sign-in is a new account on the Dropbox stand-in server (stubs/standin/DropboxServer);
 *  - the static setting `server` ("host:port"; null = the real Dropbox hosts): when set, the SDK's
 *    requests, which RESTUtility.buildURL always writes as "https://<host>:443/1/...", go as plain
 *    HTTP to host:port (the "https" scheme of the SDK's own HTTP client is mapped to a socket factory
 *    that connects there), e.g. to the stand-in server started by standin.DropboxServer.start.
 */
package com.dropbox.client2.android;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import com.dropbox.client2.session.AbstractSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;

public class AndroidAuthSession extends AbstractSession {
	/** "host:port" of a stand-in server for all Dropbox traffic; null = the real Dropbox hosts. */
	public static String server;

	/** The `server` value the HTTP client of this session is currently set up for. */
	private String routedTo;
	private boolean authStarted;

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type) {
		super(appKeyPair, type);
	}

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type, AccessTokenPair accessTokenPair) {
		super(appKeyPair, type, accessTokenPair);
	}

	/** Starts the sign-in. The stand-in shows no screen: the sign-in is done at once. */
	public void startAuthentication(android.content.Context ctx) {
		authStarted = true;
	}

	/** True after startAuthentication, until finishAuthentication. */
	public boolean authenticationSuccessful() {
		return authStarted;
	}

	/**
	 * Gives the session a new token pair made of a random key and secret (read it with
	 * getAccessTokenPair()) and returns its key. The real SDK returns the user id instead; the
	 * stand-in server names the account by this key (display_name) and derives the uid from it.
	 */
	public String finishAuthentication() {
		if (!authStarted) {
			throw new IllegalStateException("startAuthentication was not called");
		}
		authStarted = false;
		AccessTokenPair pair = new AccessTokenPair(UUID.randomUUID().toString(), UUID.randomUUID().toString());
		setAccessTokenPair(pair);
		return pair.key;
	}

	private static String serverHost() {
		String s = server;
		int colon = s.lastIndexOf(':');
		return colon < 0 ? s : s.substring(0, colon);
	}

	private static int serverPort() {
		String s = server;
		int colon = s.lastIndexOf(':');
		return colon < 0 ? 80 : Integer.parseInt(s.substring(colon + 1).trim());
	}

	@Override
	public String getAPIServer() {
		return server == null ? super.getAPIServer() : serverHost();
	}

	@Override
	public String getContentServer() {
		return server == null ? super.getContentServer() : serverHost();
	}

	@Override
	public String getWebServer() {
		return server == null ? super.getWebServer() : serverHost();
	}

	/**
	 * The SDK's own client (timeouts, gzip, keep-alive as AbstractSession builds it), with its
	 * "https" scheme sent to the stand-in server as plain HTTP while `server` is set.
	 */
	@Override
	public synchronized HttpClient getHttpClient() {
		HttpClient client = super.getHttpClient();
		String target = server;
		if (target == null ? routedTo != null : !target.equals(routedTo)) {
			SocketFactory factory = target == null ? SSLSocketFactory.getSocketFactory()
					: new StandInSocketFactory(serverHost(), serverPort());
			client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", factory, 443));
			// Pooled connections still lead to the previous place.
			client.getConnectionManager().closeIdleConnections(0, TimeUnit.MILLISECONDS);
			routedTo = target;
		}
		return client;
	}

	/** Plain sockets to one fixed host:port, whatever host and port the request names. */
	private static final class StandInSocketFactory implements SocketFactory {
		private final String host;
		private final int port;

		StandInSocketFactory(String host, int port) {
			this.host = host;
			this.port = port;
		}

		public Socket createSocket() {
			return new Socket();
		}

		public Socket connectSocket(Socket sock, String requestedHost, int requestedPort, InetAddress localAddress,
				int localPort, HttpParams params) throws IOException {
			Socket socket = sock != null ? sock : createSocket();
			if (localAddress != null || localPort > 0) {
				socket.bind(new InetSocketAddress(localAddress, Math.max(localPort, 0)));
			}
			int connectTimeout = HttpConnectionParams.getConnectionTimeout(params);
			socket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
			try {
				socket.connect(new InetSocketAddress(host, port), connectTimeout);
			} catch (SocketTimeoutException e) {
				throw new ConnectTimeoutException("Connect to " + host + ":" + port + " timed out");
			}
			return socket;
		}

		public boolean isSecure(Socket sock) {
			return false;
		}
	}
}
