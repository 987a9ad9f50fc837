/*
 * Opens a fresh FTP or FTPS connection on a background thread from the activity's static ftp
 * settings, then records which server, account and protocol are connected.
 */
package com.peltevo.multiexplorador;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;

class ServerConnectThread extends Thread {
    final ExploradorActivity activity;

    ServerConnectThread(ExploradorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            // Any earlier client is disconnected and the connected server reset to "none" first,
            // so a failed connect below leaves "none" recorded.
            if (activity.ftpClient != null) {
                if (activity.ftpClient.isConnected()) {
                    activity.ftpClient.disconnect();
                }
                ExploradorActivity.connectedFtpServer = "none";
                ExploradorActivity.connectedFtpProtocol = ExploradorActivity.ftpProtocol;
            }
            activity.ftpClient = new FTPClient();
            if (ExploradorActivity.ftpProtocol.equals("ftp://")) {
                ExploradorActivity.connectFtp(activity.ftpClient, ExploradorActivity.ftpHost, ExploradorActivity.ftpPort, ExploradorActivity.ftpUser, ExploradorActivity.ftpPassword);
            } else {
                final FTPSClient ftpES = new FTPSClient(ExploradorActivity.ftpsMode);
                ExploradorActivity.connectFtps(ftpES, ExploradorActivity.ftpHost, ExploradorActivity.ftpPort, ExploradorActivity.ftpUser, ExploradorActivity.ftpPassword);
                activity.ftpClient = ftpES;
            }
            // These are set only after the connect call returns without throwing; failures end in
            // the empty catch.
            ExploradorActivity.connectedFtpServer = ExploradorActivity.ftpServer;
            ExploradorActivity.connectedFtpAccount = ExploradorActivity.ftpAccount;
            ExploradorActivity.connectedFtpProtocol = ExploradorActivity.ftpProtocol;
        } catch (Exception e) {
        }
    }
}
