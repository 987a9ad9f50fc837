/*
 * Lists one folder of the ssc account on a background thread into the activity's items and posts a
 * redraw. An empty folder id returns to the server list; otherwise it stores the folder id and
 * type, logs in again when needed, works out the parent id from the static path, then either
 * builds eight fixed top-level entries or reads the folder's XML collection into an up entry,
 * folders and files. Success adds a history entry; an XPath or IO failure, or any other exception,
 * dismisses the dialog and posts loadErrorRunnable.
 */
package com.peltevo.multiexplorador;

import android.app.ProgressDialog;

import com.peltevo.multiexplorador.api.ApiResponse;
import com.peltevo.multiexplorador.api.XmlQuery;

import java.io.IOException;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;

class SscFolderLoader implements Runnable {
    final ExploradorActivity activity;
    private final ProgressDialog progressDialog;
    private final String folderPath;
    private final String serverType;
    private final boolean forceRefresh;
    private final String parentPath;

    SscFolderLoader(ExploradorActivity activity, ProgressDialog progressDialog, String folderPath,
                    String serverType, boolean forceRefresh, String parentPath) {
        this.activity = activity;
        this.progressDialog = progressDialog;
        this.folderPath = folderPath;
        this.serverType = serverType;
        this.forceRefresh = forceRefresh;
        this.parentPath = parentPath;
    }

    @Override
    public void run() {
        try {
            // An empty folder id shows the server list.
            if (this.folderPath.equals("")) {
                this.activity.showServerList();
                this.progressDialog.dismiss();
                ExploradorActivity.handler.post(this.activity.refreshRunnable);
            } else {
                // These are stored before login and listing, so they change even when loading then
                // fails.
                ExploradorActivity.sscFolderId = this.folderPath;
                ExploradorActivity.sscServerType = this.serverType;
                // A new session comes from sscLogin with the stored credentials when arriving from
                // the server entry or when forceRefresh is set.
                if (this.serverType.equals("sscserver/*") || this.forceRefresh) {
                    ExploradorActivity.sscSession = ExploradorActivity.sscLogin(ExploradorActivity.sscCredentials);
                }
                if (ExploradorActivity.sscPath.equals("ssc://" + ExploradorActivity.sscUser + "/")) {
                    ExploradorActivity.sscParentId = "";
                } else if (ExploradorActivity.getParentPath(ExploradorActivity.sscPath).equals("ssc://" + ExploradorActivity.sscUser + "/")) {
                    ExploradorActivity.sscParentId = "/";
                } else {
                    // get(0) takes the first parent node; an empty result throws into the error
                    // path.
                    ExploradorActivity.sscParentId = XmlQuery.query(ExploradorActivity.getSscFolder(ExploradorActivity.sscFolderId, ExploradorActivity.sscSession).getBody(), "/folder/parent/text()").get(0);
                }
                // Next list position; it becomes 1 after an up entry so folders and files follow
                // it.
                int index = 0;
                // At the account top eight fixed entries get indexes 0 to 7 from
                // getSscRootFolders, so that list needs at least eight ids; its order differs from
                // display order, e.g. the trash entry at position 5 takes id 7 and the two after
                // it take 5 and 6.
                if (this.parentPath.equals("ssc://" + ExploradorActivity.sscUser + "/")) {
                    final List<String> carpetasSSC = ExploradorActivity.getSscRootFolders(ExploradorActivity.sscSession);
                    final ExplorerItem item = new ExplorerItem(this.activity, 0, this.activity.getResources().getDrawable(R.drawable.ic_carpeta), this.parentPath + "Mbc/", "sscraiz/*", "", carpetasSSC.get(0), "", "", false);
                    this.activity.addItem(item);
                    final ExplorerItem item2 = new ExplorerItem(this.activity, 1, this.activity.getResources().getDrawable(R.drawable.ic_carpeta), this.parentPath + this.activity.getResources().getString(R.string.tCompartidosSSC) + "/", "sscraiz/*", "", carpetasSSC.get(1), "", "", false);
                    this.activity.addItem(item2);
                    final ExplorerItem item3 = new ExplorerItem(this.activity, 2, this.activity.getResources().getDrawable(R.drawable.ic_carpeta), this.parentPath + this.activity.getResources().getString(R.string.tSincronizadosSSC) + "/", "sscraiz/*", "", carpetasSSC.get(2), "", "", false);
                    this.activity.addItem(item3);
                    final ExplorerItem item4 = new ExplorerItem(this.activity, 3, this.activity.getResources().getDrawable(R.drawable.ic_carpeta), this.parentPath + this.activity.getResources().getString(R.string.tFotosSSC) + "/", "sscraiz/*", "", carpetasSSC.get(3), "", "", false);
                    this.activity.addItem(item4);
                    final ExplorerItem item5 = new ExplorerItem(this.activity, 4, this.activity.getResources().getDrawable(R.drawable.ic_carpeta), this.parentPath + "Albums/", "sscraiz/*", "", carpetasSSC.get(4), "", "", false);
                    this.activity.addItem(item5);
                    final ExplorerItem item6 = new ExplorerItem(this.activity, 5, this.activity.getResources().getDrawable(R.drawable.ic_carpeta), this.parentPath + this.activity.getResources().getString(R.string.tPapeleraSSC) + "/", "sscraiz/*", "", carpetasSSC.get(7), "", "", false);
                    this.activity.addItem(item6);
                    final ExplorerItem item7 = new ExplorerItem(this.activity, 6, this.activity.getResources().getDrawable(R.drawable.ic_carpeta), this.parentPath + this.activity.getResources().getString(R.string.tEnlacesSSC) + "/", "sscraiz/*", "", carpetasSSC.get(5), "", "", false);
                    this.activity.addItem(item7);
                    final ExplorerItem item8 = new ExplorerItem(this.activity, 7, this.activity.getResources().getDrawable(R.drawable.ic_carpeta), this.parentPath + this.activity.getResources().getString(R.string.tArchivosWebSSC) + "/", "sscraiz/*", "", carpetasSSC.get(6), "", "", false);
                    this.activity.addItem(item8);
                } else {
                    // Elsewhere the folder's collection XML is fetched; a null response lists
                    // nothing but still adds the up entry when a parent id exists.
                    final ApiResponse resultado = ExploradorActivity.getSscCollection(this.folderPath, ExploradorActivity.sscSession);
                    if (resultado != null) {
                        final String coleccion = resultado.getBody();
                        final List<String> carpetas = XmlQuery.query(coleccion, "/collectionContents/collection[@type=\"folder\"]/displayName/text() | /collectionContents/collection[@type=\"folder\"]/ref/text()");
                        final List<String> ficheros = XmlQuery.query(coleccion, "/collectionContents/file/displayName/text() | /collectionContents/file/ref/text() | /collectionContents/file/size/text()");
                        if (!ExploradorActivity.sscParentId.equals("")) {
                            // The up entry points to the parent of parentPath and carries
                            // sscParentId as its id.
                            final ExplorerItem item9 = new ExplorerItem(this.activity, 0, this.activity.getResources().getDrawable(R.drawable.ic_carpeta), ExploradorActivity.getParentPath(this.parentPath), "sscfparent/*", "", ExploradorActivity.sscParentId, "", "", false);
                            this.activity.addItem(item9);
                            index = 1;
                        }
                        // folder results come in (name, ref) pairs
                        for (int i = 0, tamano = carpetas.size(); i < tamano; i += 2) {
                            final ExplorerItem item10 = new ExplorerItem(this.activity, index, this.activity.getResources().getDrawable(R.drawable.ic_carpeta), this.parentPath + carpetas.get(i) + "/", "sscfolder/*", "drw-rw-rw-", carpetas.get(i + 1), "", "", false);
                            this.activity.addItem(item10);
                            ++index;
                        }
                        // file results come in (name, ref, size) triples
                        for (int i = 0, tamano = ficheros.size(); i < tamano; i += 3) {
                            final String[] infoNombre = ExploradorActivity.getFileInfo(ficheros.get(i));
                            final ExplorerItem item11 = new ExplorerItem(this.activity, index, null, this.parentPath + ficheros.get(i), infoNombre[0], "", ficheros.get(i + 1), "", "", false);
                            // Each size is parsed with Long.valueOf and stored through setDate; a
                            // non-numeric size throws into the generic catch.
                            item11.setDate(Long.valueOf(ficheros.get(i + 2)));
                            this.activity.addItem(item11);
                            ++index;
                        }
                    } else if (!ExploradorActivity.sscParentId.equals("")) {
                        final ExplorerItem item9 = new ExplorerItem(this.activity, 0, this.activity.getResources().getDrawable(R.drawable.ic_carpeta), ExploradorActivity.getParentPath(this.parentPath), "sscfparent/*", "drw-rw-rw-", ExploradorActivity.sscParentId, "", "", false);
                        this.activity.addItem(item9);
                    }
                }
                this.progressDialog.dismiss();
                ExploradorActivity.handler.post(this.activity.refreshRunnable);
                this.activity.addToHistory(this.folderPath, 0, 13);
            }
        } catch (XPathExpressionException | IOException ex2) {
            this.progressDialog.dismiss();
            ExploradorActivity.handler.post(this.activity.loadErrorRunnable);
        } catch (Exception e) {
            this.progressDialog.dismiss();
            ExploradorActivity.handler.post(this.activity.loadErrorRunnable);
        }
    }
}
