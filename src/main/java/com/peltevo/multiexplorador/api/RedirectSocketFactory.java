package com.peltevo.multiexplorador.api;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.apache.commons.httpclient.protocol.SSLProtocolSocketFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * The https sockets of the api clients (commons-httpclient): a host that a setting names gets a
 * plain connection to the "host:port" given for it (a stand-in server on this machine); every other
 * host gets its usual TLS connection.
 */
public class RedirectSocketFactory implements ProtocolSocketFactory {
	private static final Map<String, String> redirects = new HashMap<String, String>();
	private final ProtocolSocketFactory tls = new SSLProtocolSocketFactory();

	/** Sends the https requests for host to address ("host:port"), or back to host itself when address is empty. */
	public static synchronized void redirect(String host, String address) {
		if (address == null || address.equals("")) {
			redirects.remove(host);
		} else {
			redirects.put(host, address);
		}
		Protocol.registerProtocol("https", new Protocol("https", new RedirectSocketFactory(), 443));
	}

	private static synchronized String target(String host) {
		return redirects.get(host);
	}

	public Socket createSocket(String host, int port) throws IOException {
		String to = target(host);
		return to == null ? tls.createSocket(host, port)
				: new Socket(to.substring(0, to.lastIndexOf(':')), Integer.parseInt(to.substring(to.lastIndexOf(':') + 1)));
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
		return target(host) == null ? tls.createSocket(host, port, localAddress, localPort) : createSocket(host, port);
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params)
			throws IOException {
		return target(host) == null ? tls.createSocket(host, port, localAddress, localPort, params) : createSocket(host, port);
	}
}
