package com.peltevo.multiexplorador;

import android.database.Cursor;
import com.peltevo.multiexplorador.database.ExplorerDatabase;

class FindSavedServerRunnable implements Runnable {

	final ExploradorActivity activity;
	private final String serverName;
	private final String serverPath;
	private final String serverUrl;

	FindSavedServerRunnable(ExploradorActivity activity, String serverPath,
			String serverName, String serverUrl) {
		this.activity = activity;
		this.serverPath = serverPath;
		this.serverName = serverName;
		this.serverUrl = serverUrl;
	}

	@Override
	public void run() {
		// buscar la clave en nombre y ruta
		try {
			String key = null;
			String url = null;
			boolean found = false;
			// The key goes into the shared static savedServerKey, which is then read both in the
			// scan and in the save call below.
			ExploradorActivity.savedServerKey = ExploradorActivity.findSavedServerKey(
					this.serverPath, this.serverName);
			assert (ExploradorActivity.savedServerKey != null);
			assert (this.serverUrl != null);
			ExplorerDatabase mDatabase = new ExplorerDatabase(
					this.activity, "multiexplorador.db", null, 12);
			Cursor recordset = null;
			try {
				if (!mDatabase.isTableEmpty("ServidoresRemotos")) {
					recordset = mDatabase.queryAll("ServidoresRemotos");
					recordset.moveToFirst();
					while (recordset.isAfterLast() == false) {
						key = recordset.getString(2);
						url = recordset.getString(1);
						assert (key != null);
						assert (url != null);
						// Column 2 holds the key and column 1 the URL, and either match ends the
						// scan, so a server known by its key is not saved again even if its URL
						// differs.
						if (("ssc://" + ExploradorActivity.savedServerKey).equals(key)
								|| ("ssc://" + this.serverUrl).equals(url)) {
							found = true;
							// ya existe el servidor no hacer nada
							break;
						}
						recordset.moveToNext();
					}
				}
			} finally {
				// This runs even when the scan throws, so the cursor and the database are released
				// on every path.
				if ((recordset != null) && (!recordset.isClosed())) {
					recordset.close();
				}
				mDatabase.closeDatabase();
			}
			if (!found) {
				this.activity.saveServer(-1, this.serverUrl,
						ExploradorActivity.savedServerKey, "", "", "", "ssc", -1);
			}
		} catch (Exception xe) {

		}
	}

}
