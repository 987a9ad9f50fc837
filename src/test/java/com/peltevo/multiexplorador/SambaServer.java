/*
 * Starts a private smbd for the LAN tests and stops it again. The constructor writes the folders
 * and smb.conf under base and registers the password with smbpasswd. It then starts smbd as a
 * daemon and blocks until the port accepts connections. url() gives the address to browse, and
 * stop() kills the daemon by the pid file it writes under base/pid.
 */
package com.peltevo.multiexplorador;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * A real smbd (Debian's samba) for the LAN tests: SMB1 (NT1) allowed for jcifs, on 127.0.0.1 at a
 * free port, sharing "publico" to guests and to the user "root" with the password "clave", and
 * "privado" to that user alone, all its folders under target/. Stopped by its pid.
 */
class SambaServer {
	final File base;
	final File share, privateShare;
	final int port;

	SambaServer(File base) throws Exception {
		this.base = base;
		this.share = new File(base, "publico");
		this.privateShare = new File(base, "privado");
		for (String d : new String[] { "publico", "privado", "lock", "state", "cache", "pid", "private", "log" }) {
			new File(base, d).mkdirs();
		}
		// Binding port 0 makes the system choose a free port; the socket is closed again so smbd
		// can bind it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		String b = base.getAbsolutePath();
		Files.write(new File(base, "smb.conf").toPath(), ("[global]\n workgroup = GRUPO\n netbios name = PRUEBA\n"
				+ " server min protocol = NT1\n ntlm auth = yes\n smb ports = " + port + "\n interfaces = 127.0.0.1\n"
				+ " bind interfaces only = yes\n disable netbios = yes\n lock directory = " + b + "/lock\n"
				+ " state directory = " + b + "/state\n cache directory = " + b + "/cache\n pid directory = " + b
				+ "/pid\n private dir = " + b + "/private\n log file = " + b + "/log/smbd.log\n map to guest = Bad User\n"
				+ " guest account = root\n passdb backend = tdbsam\n server role = standalone server\n"
				+ "[publico]\n path = " + share.getAbsolutePath() + "\n read only = no\n guest ok = yes\n force user = root\n"
				+ "[privado]\n path = " + privateShare.getAbsolutePath() + "\n read only = no\n valid users = root\n")
				.getBytes());
		// With -s, smbpasswd reads the password from standard input twice, once as the password
		// and once as its confirmation, hence the two lines written below.
		Process passwd = new ProcessBuilder("smbpasswd", "-c", b + "/smb.conf", "-a", "-s", "root").redirectErrorStream(true).start();
		try (OutputStream in = passwd.getOutputStream()) {
			in.write("clave\nclave\n".getBytes());
		}
		passwd.waitFor(30, TimeUnit.SECONDS);
		// -D puts smbd in the background, so waitFor returns before the server is ready to serve.
		new ProcessBuilder("smbd", "-D", "-s", b + "/smb.conf").inheritIO().start().waitFor(30, TimeUnit.SECONDS);
		// Tries up to 100 connections 100 ms apart, about 10 seconds, and returns at the first one
		// accepted.
		for (int i = 0; i < 100; i++) {
			try (java.net.Socket s = new java.net.Socket("127.0.0.1", port)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("smbd did not start");
	}

	String url() {
		return "smb://127.0.0.1:" + port + "/";
	}

	void stop() throws Exception {
		// The pid directory set in smb.conf, where smbd records its process id.
		File pid = new File(base, "pid/smbd.pid");
		if (pid.exists()) {
			new ProcessBuilder("kill", new String(Files.readAllBytes(pid.toPath())).trim()).start().waitFor();
		}
	}
}
