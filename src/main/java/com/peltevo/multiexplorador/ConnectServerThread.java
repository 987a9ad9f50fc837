/*
 * Opens a new FTP or FTPS session on a worker thread, using the server settings held in
 * ExploradorActivity's static fields, and replaces the activity's ftpClient with it. Any earlier
 * session is disconnected first and activeServer becomes "none". The pending server, login and
 * protocol are copied into the active fields only after the connect call returns without throwing.
 */
package com.peltevo.multiexplorador;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;

class ConnectServerThread extends Thread {
	final ExploradorActivity activity;

	ConnectServerThread(ExploradorActivity activity) {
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
