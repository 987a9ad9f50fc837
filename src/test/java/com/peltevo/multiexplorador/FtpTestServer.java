package com.peltevo.multiexplorador;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.command.CommandFactoryFactory;
import org.apache.ftpserver.command.impl.listing.MLSTFileFormater;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.impl.LocalizedFtpReply;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A real FTP server (Apache FtpServer) for the FTP tests, on 127.0.0.1 at a free port: the user
 * "usuario" (password "clave") in home/ and anonymous logins in publico/, both writable, with
 * explicit TLS (AUTH TLS/SSL) from a keystore that the JDK's keytool makes under base. It answers
 * MLST and MLSD; its MLST reply gets the leading space RFC 3659 puts before the entry (Apache
 * FtpServer leaves it out, and commons-net cuts the entry's first character).
 */
class FtpTestServer {
	final File home, anonymous;
	final int port;
	/** Off, FEAT leaves MLST out, as vsftpd's does: the app then lists with LIST. */
	static volatile boolean mlst = true;
	/** Off, every login is refused (530); the connections logged in stay so. */
	static volatile boolean logins = true;
	private final FtpServer server;

	FtpTestServer(File base) throws Exception {
		home = new File(base, "home");
		anonymous = new File(base, "publico");
		home.mkdirs();
		anonymous.mkdirs();
		File keystore = new File(base, "ftp.jks");
		new ProcessBuilder("keytool", "-genkeypair", "-alias", "ftp", "-keyalg", "RSA", "-validity", "3650", "-dname",
				"CN=127.0.0.1", "-storetype", "JKS", "-keystore", keystore.getPath(), "-storepass", "secreto", "-keypass",
				"secreto").inheritIO().start().waitFor(60, TimeUnit.SECONDS);
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		SslConfigurationFactory ssl = new SslConfigurationFactory();
		ssl.setKeystoreFile(keystore);
		ssl.setKeystoreType("JKS");
		ssl.setKeystorePassword("secreto");
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		listener.setSslConfiguration(ssl.createSslConfiguration());
		listener.setImplicitSsl(false);
		PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
		users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
		UserManager manager = users.createUserManager();
		manager.save(user("usuario", "clave", home));
		manager.save(user("anonymous", "", anonymous));
		ConnectionConfigFactory connections = new ConnectionConfigFactory();
		connections.setMaxLogins(500);
		connections.setMaxAnonymousLogins(500);
		CommandFactoryFactory commands = new CommandFactoryFactory();
		commands.addCommand("MLST", (session, context, request) -> {
			session.resetState();
			FtpFile file = session.getFileSystemView().getFile(request.hasArgument() ? request.getArgument() : "./");
			session.write(LocalizedFtpReply.translate(session, request, context, file.doesExist() ? 250 : 501, "MLST",
					file.doesExist() ? " " + new MLSTFileFormater((String[]) session.getAttribute("MLST.types")).format(file) : null));
		});
		commands.addCommand("FEAT", (session, context, request) -> {
			session.resetState();
			LocalizedFtpReply feat = LocalizedFtpReply.translate(session, request, context, 211, "FEAT", null);
			session.write(mlst ? feat : new DefaultFtpReply(211, feat.getMessage().replaceAll(" MLST [^\n]*\n", "")));
		});
		commands.addCommand("PASS", (session, context, request) -> {
			if (logins) {
				new org.apache.ftpserver.command.impl.PASS().execute(session, context, request);
			} else {
				session.resetState();
				session.write(LocalizedFtpReply.translate(session, request, context, 530, "PASS", null));
			}
		});
		FtpServerFactory factory = new FtpServerFactory();
		factory.setCommandFactory(commands.createCommandFactory());
		factory.addListener("default", listener.createListener());
		factory.setUserManager(manager);
		factory.setConnectionConfig(connections.createConnectionConfig());
		server = factory.createServer();
		server.start();
	}

	private static BaseUser user(String name, String password, File home) {
		BaseUser user = new BaseUser();
		user.setName(name);
		user.setPassword(password);
		user.setHomeDirectory(home.getAbsolutePath());
		user.setAuthorities(List.of(new WritePermission(), new ConcurrentLoginPermission(0, 0)));
		return user;
	}

	/** The control connections open now, by session. */
	java.util.Set<java.util.UUID> connections() {
		return ((DefaultFtpServer) server).getListener("default").getActiveSessions().stream()
				.map(org.apache.ftpserver.impl.FtpIoSession::getSessionId).collect(java.util.stream.Collectors.toSet());
	}

	/**
	 * How many control connections opened after those in before are open now (those of earlier
	 * tests may close at any time).
	 */
	long connectionsSince(java.util.Set<java.util.UUID> before) {
		return connections().stream().filter(id -> !before.contains(id)).count();
	}

	void stop() {
		server.stop();
	}
}
