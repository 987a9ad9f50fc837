package com.peltevo.multiexplorador;

import android.app.ProgressDialog;

import com.peltevo.multiexplorador.api.ApiResponse;
import com.peltevo.multiexplorador.api.LiveApi;

import org.json.JSONArray;
import org.json.JSONObject;

class SkyDriveFolderLoader implements Runnable {
    final ExploradorActivity activity;
    private final String basePath;
    private final ProgressDialog progressDialog;
    private final String serverPath;
    private final boolean forceRefresh;
    private final String folderId;
    /**
     * Running position for new items, starting at 0; the up entry, when added, takes 0.
     */
    int itemIndex;

    SkyDriveFolderLoader(ExploradorActivity activity, String basePath, ProgressDialog progressDialog,
                         String serverPath, boolean forceRefresh, String folderId) {
        this.activity = activity;
        this.basePath = basePath;
        this.progressDialog = progressDialog;
        this.serverPath = serverPath;
        this.forceRefresh = forceRefresh;
        this.folderId = folderId;
        this.itemIndex = 0;
    }

    @Override
    public void run() {
        try {
            if (this.basePath.equals("ode://")) {
                this.activity.showServerList();
                this.progressDialog.dismiss();
                ExploradorActivity.handler.post(this.activity.refreshRunnable);
            } else {
                if (this.serverPath.equals("odeserver/*") || this.forceRefresh) {
                    this.activity.connectSkyDrive(ExploradorActivity.skyDriveUser);
                }
                String odeCarpetaPadre = "";
                // The account top "me/skydrive" gets no up entry.
                if (!this.folderId.equals("me/skydrive")) {
                    // Any failure while finding the parent only drops the up entry; the listing
                    // still goes ahead.
                    try {
                        // A folder at the account's top has the top as its parent, known without
                        // a request.
                        if (ExploradorActivity.getParentPath(this.basePath).equals(ExploradorActivity.oneDriveTopPath)) {
                            odeCarpetaPadre = "me/skydrive";
                        } else {
                            // Deeper folders ask the API for the item and use its "parent_id".
                            final ApiResponse operacion = LiveApi.getItemInfo(this.folderId, ExploradorActivity.skyDriveToken);
                            odeCarpetaPadre = operacion.getJson().getString("parent_id");
                        }
                        if (!odeCarpetaPadre.equals("")) {
                            final ExplorerItem item = new ExplorerItem(this.activity, this.itemIndex++, this.activity.getResources().getDrawable(R.drawable.ic_carpeta), ExploradorActivity.getParentPath(this.basePath), "odefparent/*", "", "", "", "", false);
                            item.setParentId(odeCarpetaPadre);
                            this.activity.addItem(item);
                        }
                    } catch (Exception ex) {
                    }
                }
                final ApiResponse resultado = LiveApi.listFiles(this.folderId, ExploradorActivity.skyDriveToken);
                if (resultado.getStatusCode() <= 299) {
                    final JSONObject respuesta = resultado.getJson();
                    if (respuesta != null) {
                        final JSONArray ficheros = respuesta.getJSONArray("data");
                        // Folder id and server type are stored only when a body came back, before
                        // its entries are read.
                        ExploradorActivity.skyDriveFolderId = this.folderId;
                        ExploradorActivity.skyDriveServerType = this.serverPath;
                        for (int i = 0, tamano = ficheros.length(); i < tamano; ++i) {
                            final JSONObject fichero = ficheros.optJSONObject(i);
                            final String tipo = fichero.getString("type");
                            if (tipo.equals("folder") || tipo.equals("album")) {
                                String tipo2 = "odefolder/*";
                                if (this.folderId.equals("me/skydrive")) {
                                    tipo2 = "oderaiz/*";
                                }
                                // Folders carry their "upload_location" and files their "source"
                                // in the same constructor slot; a missing key makes getString
                                // throw, ending the whole load in the outer catch.
                                final ExplorerItem item2 = new ExplorerItem(this.activity, this.itemIndex++, this.activity.getResources().getDrawable(R.drawable.ic_carpeta), this.basePath + fichero.getString("name") + "/", tipo2, "", fichero.getString("id"), fichero.getString("upload_location"), "", false);
                                this.activity.addItem(item2);
                            } else {
                                final String[] infoNombre = ExploradorActivity.getFileInfo(fichero.getString("name"));
                                final ExplorerItem item3 = new ExplorerItem(this.activity, this.itemIndex++, null, this.basePath + fichero.getString("name"), infoNombre[0], "", fichero.getString("id"), fichero.getString("source"), "", false);
                                // The file size is stored through setDate.
                                item3.setDate(fichero.getLong("size"));
                                this.activity.addItem(item3);
                            }
                        }
                    }
                }
                this.progressDialog.dismiss();
                ExploradorActivity.handler.post(this.activity.refreshRunnable);
                this.activity.addToHistory(this.folderId, 0, 14);
            }
        } catch (Exception e) {
            this.progressDialog.dismiss();
            ExploradorActivity.handler.post(this.activity.loadErrorRunnable);
        }
    }
}
