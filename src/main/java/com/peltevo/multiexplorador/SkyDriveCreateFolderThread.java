/*
 * Creates a folder through LiveApi on a background thread under the given parent id, sending the
 * name in a JSON body, and on success appends it to the activity's list and posts a redraw.
 */
package com.peltevo.multiexplorador;

import com.peltevo.multiexplorador.api.ApiResponse;
import com.peltevo.multiexplorador.api.LiveApi;

import org.json.JSONObject;

class SkyDriveCreateFolderThread extends Thread {
    final ExploradorActivity activity;
    private final String folderName;
    private final String parentId;

    SkyDriveCreateFolderThread(ExploradorActivity activity, String folderName, String parentId) {
        this.activity = activity;
        this.folderName = folderName;
        this.parentId = parentId;
    }

    @Override
    public void run() {
        try {
            final JSONObject parametros = new JSONObject();
            parametros.put("name", this.folderName);
            final ApiResponse resultado = LiveApi.createFolder(parametros, this.parentId, ExploradorActivity.skyDriveToken);
            // Any status up to 299 counts as success; higher statuses and exceptions both show the
            // create-folder error with the name.
            if (resultado.getStatusCode() <= 299) {
                final JSONObject resp = resultado.getJson();
                // The item's id comes from the response's "id" field, or an empty string when
                // absent, and its path is the static skyDrivePath plus the name and a slash.
                final ExplorerItem item = new ExplorerItem(this.activity, ExploradorActivity.items.size(), this.activity.getResources().getDrawable(R.drawable.ic_carpeta), ExploradorActivity.skyDrivePath + this.folderName + "/", "odefolder/*", "", resp.optString("id"), "", "", false);
                this.activity.addItem(item);
                ExploradorActivity.handler.post(activity.refreshRunnable);
            } else {
                this.activity.showError(this.activity.getResources().getString(R.string.eCrearDirectorio) + " " + this.folderName);
            }
        } catch (Exception e) {
            this.activity.showError(this.activity.getResources().getString(R.string.eCrearDirectorio) + " " + this.folderName);
        }
    }
}
