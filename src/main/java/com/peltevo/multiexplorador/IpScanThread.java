package com.peltevo.multiexplorador;

/** Hilo que realiza el proceso de búsqueda de ips de la red
 * 
 * @param host: dirección de la red
 * @param mr: máscara de red
 */
 class IpScanThread extends Thread {
	final InputDialogListener parent;
	private final String host;
	private final int mr;

	IpScanThread(InputDialogListener ds,
			String host, int mr) {
		parent = ds;
		this.host = host;
		this.mr = mr;
	}

	public void run() {
		try{
			// The scan runs off the UI thread, and the refresh is posted to the handler
			// afterwards; if the scan throws, there is no refresh.
			parent.parent.activity.scanNetwork(host,mr);
			ExploradorActivity.handler.post(parent.parent.activity.refreshRunnable);
			}catch(Exception e){}
	}
}
