package com.peltevo.multiexplorador;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;

/**
 * Performs the same sequence as ConnectServerThread: it drops the current session, then connects
 * through FTP or FTPS from the static server fields. activeServer stays "none" if connecting
 * throws.
 */
class ReconnectServerThread extends Thread {
	final ExploradorActivity activity;

	ReconnectServerThread(ExploradorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		try {
			if (this.activity.ftpClient != null) {
				if (this.activity.ftpClient.isConnected()) {
					this.activity.ftpClient.disconnect();
				}
				ExploradorActivity.activeServer = "none";
			}

			this.activity.ftpClient = new FTPClient();

			// ftpClient is switched to the FTPS client only after connectFtps returns. If that
			// call throws, ftpClient remains the unconnected FTPClient created just above.
			if (ExploradorActivity.pendingProtocol.equals("ftp://")) {
				ExploradorActivity.connectFtp(this.activity.ftpClient, ExploradorActivity.serverHost, ExploradorActivity.serverPort,
						ExploradorActivity.serverUser, ExploradorActivity.serverPassword);
			} else {
				FTPSClient secureClient = new FTPSClient(ExploradorActivity.securityProtocol);
				ExploradorActivity.connectFtps(secureClient, ExploradorActivity.serverHost, ExploradorActivity.serverPort,
						ExploradorActivity.serverUser, ExploradorActivity.serverPassword);
				this.activity.ftpClient = secureClient;
			}

			ExploradorActivity.activeServer = ExploradorActivity.pendingServer;
			ExploradorActivity.activeLogin = ExploradorActivity.pendingLogin;
			ExploradorActivity.activeProtocol = ExploradorActivity.pendingProtocol;
		} catch (Exception e) {
		}
	}
}
