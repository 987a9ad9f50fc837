package com.peltevo.multiexplorador;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.database.Cursor;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Icon;
import android.media.ExifInterface;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.RESTUtility;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.execution.CommandCapture;
import com.peltevo.multiexplorador.api.ApiResponse;
import com.peltevo.multiexplorador.api.CollectionClient;
import com.peltevo.multiexplorador.api.UserClient;
import com.peltevo.multiexplorador.api.XmlQuery;
import com.peltevo.multiexplorador.database.ExplorerDatabase;
import com.peltevo.multiexplorador.api.DriveHelper;
import com.peltevo.multiexplorador.api.LiveApi;
import com.peltevo.multiexplorador.popup.ContextMenu;
import com.peltevo.multiexplorador.popup.QuickActionItem;
import com.peltevo.multiexplorador.popup.QuickActionPopup;
import com.peltevo.multiexplorador.server.StreamServer;
import com.peltevo.multiexplorador.preferencias.PreferenciasActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONObject;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPSClient;

/**
 * Pantalla principal del explorador. Holds the shared state that the listeners, threads and tasks
 * read, lists the folders of local storage and answers the toolbar.
 */
public class ExploradorActivity extends Activity {

	// Listado: the adapter is backed by fileItems itself.
	static final ArrayList<ExplorerItem> fileItems = new ArrayList<ExplorerItem>();
	static final ArrayList<ExplorerItem> selectedItems = new ArrayList<ExplorerItem>();
	static ExplorerListAdapter adapter;
	static ListView listView;
	static GridView gridView;
	static UiHandler handler;
	static Locale locale = Locale.getDefault();

	// Vista: 50 list, 51 grid. Medium 0 is local storage, 4 a remote kind (remoteType 10 to 15).
	static int viewType = 50;
	static int connectionType = 0;
	static int remoteType = 0;
	static int selectionMode = 1;
	static int selectedCount = 0;
	static String themeName = "luzHolo";
	static int showSizeInfo = 1, showOwnerInfo = 1, showGroupInfo = 1, showPermissionsInfo = 1, showDateInfo = 1;
	static float detailTextSize = 12;
	static int folderSizeSetting = 0, sizeMode = 3, thumbs = 1, aicon = 1;
	static String pathPrefix = "";

	// Rutas
	static String rootPath = "/";
	static String localPath = "/";
	static String currentPath = "", remotePath = "", rootPrefix = "", rootReplacement = "", ftpPath = "";
	// The folder on screen as OpenCurrentFolderRunnable reads it (kept in step with currentPath).
	static String currentFolder = "";
	// The tops of the accounts on screen: Dropbox, SugarSync, OneDrive and Google Drive.
	static String dropboxTopPath = "", sugarSyncTopPath = "", oneDriveTopPath = "", googleDriveTopPath = "";

	static AsyncTask<?, ?, ?> backgroundTask;
	static ExplorerDatabase database;
	// Tab whose history back and forward walk.
	static int connectionMode = 0;

	// The same objects under the other names the threads and tasks use.
	static final ArrayList<ExplorerItem> items = fileItems, listItems = fileItems, cachedItems = fileItems;
	static final ArrayList<ExplorerItem> selectedPaths = selectedItems;
	static UiHandler uiHandler, mainHandler;
	static ToastHandler toastHandler;
	static MessageHandler messageHandler;
	static Context appContext;
	// CopyTask reads the medium and the remote kind as currentView and currentSubView.
	static int currentView = 0, currentSubView = 0;
	// FolderSizeTask, PropertiesTask and SetWallpaperThread read the medium under these names.
	static int sourceType = 0, storageMode = 0, storageType = 0, locationType = 0, currentMode = 0, locationId = 0;
	static boolean rootMode = false;
	// Root shell: the remount commands of the read-only mounts, index-aligned.
	static final ArrayList<String> remountRwCommands = new ArrayList<String>(), remountRoCommands = new ArrayList<String>();
	static boolean extendedMountOutput = false;

	// Portapapeles: 0 none, 1 copy, 2 cut; previousMode is the medium the items were taken from.
	static int pasteOperation = 0, previousMode = 0;
	private final ArrayList<ExplorerItem> clipboard = new ArrayList<ExplorerItem>();
	// The folder they were taken from, as folderHere gives it.
	private String[] clipboardFolder;

	// Where CopyTask reads and writes on each remote kind; the backends set them when they list.
	static String smbPath = "", dropboxPath = "", sscPath = "", odePath = "", drivePath = "";
	static NtlmPasswordAuthentication smbAuth;
	FTPClient ftpClient, targetFtpClient, sourceFtpClient, readFtpClient, remoteClient;
	static String sourceFtpPrefix = "ftp://", targetFtpPrefix = "ftp://", sourceFtpServer = "none", targetFtpServer = "";
	static boolean sourceFtpExtendedListing = false, targetFtpExtendedListing = false;
	static DropboxAPI<AndroidAuthSession> dropboxApi, targetDropboxApi, sourceDropboxApi;
	static String targetDropboxAccount = "", sourceDropboxAccount = "";
	static String targetDropboxKey = "", targetDropboxSecret = "", sourceDropboxKey = "", sourceDropboxSecret = "";
	static String sscCredentials = "", sscTargetFolderId = "";
	static String odeToken = "", odeTargetFolderId = "";
	static Drive driveService;
	static String driveTargetFolderId = "";

	// Miniaturas: ThumbnailTask reads these (statically imported). thumDimens and layoutType follow
	// viewType; viewMode and browseType are the medium and the remote kind.
	static ExploradorActivity mainActivity;
	static int thumDimens = 50, layoutType = 0, viewMode = 0, browseType = 0;
	static File thumbnailDir;
	static float thumbSize = 48;
	static String downloadDir = "";
	static ThumbnailTask thumbnailTask;
	static FolderSizeTask folderSizeTask;
	static DirectoryChangeHandler directoryHandler;
	// The folder-size setting under its other names, and the table of file type names.
	static int folderSizeCount = 0, pendingRefreshes = 0;
	static final Map<String, String> mimeDescriptions = new HashMap<String, String>();
	// The app's own folder: wallpaper and ringtone copies go in its fp/ folder.
	static File appDir;

	// The browsed FTP server, and the tokens of the cloud accounts being browsed.
	static String protocol = "ftp://", serverName = "", ftpHost = "", ftpUser = "", ftpPassword = "";
	static String secureProtocol = "TLS";
	static int ftpPort = 21;
	static boolean singleFileListing = false;
	static String liveToken = "", googleToken = "", dropboxRoot = "";
	// The same values under the names FolderSizeTask and PropertiesTask use.
	static String serverAddress = "", serverUser = "", serverPassword = "", remoteProtocol = "ftp://", ftpPrefix = "ftp://";
	static int serverPort = 21;
	static boolean ftpListAll = false;
	static String smbHost = "", dropboxKey = "", dropboxSecret = "";
	static String sugarSyncToken = "", collectionToken = "", sugarSyncRoot = "", sugarSyncPath = "";
	static String oneDriveToken = "", oneDriveRoot = "", oneDrivePath = "", googleDriveRoot = "", googleDrivePath = "";
	// ... and under the names the archive tasks use.
	static String ftpScheme = "ftp://", remotePrefix = "ftp://", remoteHost = "", ftpAddress = "", ftpsProtocol = "TLS";
	static boolean ftpMlst = false, ftpMlsd = false;
	static String readFtpScheme = "ftp://", readFtpHost = "none", sourceFtpHost = "none";
	static boolean readFtpMlsd = false;
	static String dropboxAccount = "", dropboxUser = "", dropboxTokenKey = "", dropboxTokenSecret = "";
	static String sourceDropboxTokenKey = "", sourceDropboxTokenSecret = "";
	static String sscToken = "", sscFolderId = "", sugarSyncFolder = "";
	static String liveFolder = "", odeFolderId = "", driveFolder = "", gdvFolderId = "", gdvPath = "";
	// Temporary copies (cloud uploads, remote RAR archives).
	static String tempDir = "";
	static String theme = "luzHolo";
	static Drive driveCredential;

	// LAN (SMB): the credentials under their three names, the server and folder on screen and the
	// kind of what was listed there (smbpserver the LAN list, smbraiz, workgroup, smbserver, smbshare, smbfolder).
	static NtlmPasswordAuthentication credentials, networkAuth;
	static String networkHost = "", networkPath = "", networkMediumType = "", navigationLevel = "", currentMediumType = "";
	static String initialPath = "", fileListView = "", explorePath = "smb://", exploreFilter = "smbraiz/*";
	// Hosts found by the scans, shown in the LAN list beside the saved servers.
	static final ArrayList<String> smbServers = new ArrayList<String>();
	static Context dialogContext;
	static int serviceType = 0, accountType = 0;
	static String downloadFolder = "", downloadedFilePath = "";
	static int viewStyle = 50;
	static ExplorerDatabase explorerDb, connectionHistory;
	Thread connectThread, loginThread, smbConnectThread;

	// FTP/FTPS: the server on screen under the names the threads and tasks use (setFtpServer keeps
	// them in step), the login the connection dialog typed, and the folder on screen.
	static String serverHost = "", ftpServer = "", ServerName = "";
	static String ftpProtocol = "ftp://", currentProtocol = "ftp://", ftpBase = "ftp://", pendingProtocol = "ftp://",
			baseRoot = "ftp://";
	static String securityProtocol = "TLS", ftpsMode = "TLS";
	static boolean useMlst = false;
	static String ftpTopPath = "", ftpTopKind = "", accountUser = "", accountPassword = "";
	static String ftpFolderKind = "", pasteTargetPath = "";
	static String pendingServer = "", pendingLogin = "", activeServer = "none", activeLogin = "", activeProtocol = "";
	static String connectedFtpServer = "none", connectedFtpAccount = "", connectedFtpProtocol = "", ftpAccount = "";
	static String mountedDevice = "none", currentRoot = "ftp://";
	FTPClient ftpSession, fileClient, mountedPartition;
	Thread ftpConnectThread;
	// Rows that workers append to the list reach it through this handler.
	static ItemCollectHandler itemHandler;
	// The FTP login the clipboard's items were taken with ({scheme, host, port, user, password,
	// SSL or TLS}), or null when they are not on an FTP server.
	private String[] clipboardFtp;

	// Dropbox: the account on screen is named by its segment after "dbx://" (the saved account's
	// name); remoteApi is its API under DropboxRenameThread's name (setDropboxAccount keeps them in
	// step). The clipboard's account ({account, key, secret}) becomes the source account at paste.
	static DropboxAPI<AndroidAuthSession> remoteApi;
	private String[] clipboardDropbox;
	// The name typed for a Dropbox account whose sign-in is under way, and the file "open with" is for.
	private String dropboxAccountName = "", openWithPath = "";
	// Request code of the app picker of "open with" on a Dropbox file.
	static final int OPEN_WITH_DROPBOX = 16;
	Thread dropboxConnectThread;

	// The app's SugarSync keys; the SugarSync stand-in takes any.
	static final String SSC_KEY_ID = "multiexplorador", SSC_PRIVATE_KEY = "multiexplorador";
	// The app's Dropbox keys; the Dropbox stand-in takes any.
	static final String DROPBOX_APP_KEY = "multiexplorador", DROPBOX_APP_SECRET = "multiexplorador";

	Runnable refreshRunnable = new UpdateViewRunnable(this);
	Runnable updateListRunnable = refreshRunnable, updateRunnable = refreshRunnable, loadDoneRunnable = refreshRunnable;
	// After a delete the folder on screen is listed again (OpenCurrentFolderRunnable and ReloadListRunnable both reload it).
	Runnable localDeleteDoneRunnable = new OpenCurrentFolderRunnable(this), dropboxDeleteDoneRunnable = new ReloadListRunnable(this);
	// A remote medium could not be read: the message's button takes the explorer back to its start.
	Runnable errorRunnable = () -> new AlertDialog.Builder(this).setMessage(R.string.eMedioNoDisponible)
			.setPositiveButton(android.R.string.ok, new DismissAndResetListener(this)).show();
	Runnable loadErrorRunnable = errorRunnable, mediumErrorRunnable = errorRunnable;
	Runnable connectionErrorRunnable = new ShowSearchToastRunnable(this);
	NewFolderThread newFolderThread;
	// Row a new listing scrolls to.
	static int selectedPosition = 0;
	// Kinds the filter shows, in the order of R.array.filtros; null shows every row.
	private ArrayList<Boolean> shownKinds = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		readPreferences();
		setTheme(themeName.startsWith("oscuro") ? R.style.oscuroHolo : R.style.luzHolo);
		super.onCreate(savedInstanceState);
		// Local files reach the viewers and the share targets as file:// URIs.
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
		setContentView(R.layout.explorador);
		handler = uiHandler = mainHandler = new UiHandler();
		toastHandler = new ToastHandler();
		messageHandler = new MessageHandler();
		appContext = getApplicationContext();
		mainActivity = this;
		directoryHandler = new DirectoryChangeHandler();
		itemHandler = new ItemCollectHandler();
		appDir = getExternalFilesDir(null);
		new File(appDir, "fp").mkdirs();
		for (String entry : getResources().getStringArray(R.array.tiposArchivo)) {
			mimeDescriptions.put(entry.substring(0, entry.indexOf('|')), entry.substring(entry.indexOf('|') + 1));
		}
		thumbnailDir = new File(getCacheDir(), "miniaturas");
		thumbSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
		downloadDir = downloadFolder = new File(getExternalFilesDir(null), "descargas").getPath();
		new File(downloadFolder).mkdirs();
		tempDir = getCacheDir().getPath() + "/tmp/";
		new File(tempDir).mkdirs();
		database = explorerDb = connectionHistory = new ExplorerDatabase(this, "multiexplorador.db", null, 12);
		dialogContext = this;
		// With the "redWifi" setting naming this machine, NetBIOS name queries stay on its subnet too.
		String scanAddress = PreferenceManager.getDefaultSharedPreferences(this).getString("redWifi", "");
		if (!scanAddress.equals("")) {
			jcifs.Config.setProperty("jcifs.netbios.baddr", scanAddress.substring(0, scanAddress.lastIndexOf('.')) + ".255");
		}
		// With the "servidorDropbox" setting ("host:port", e.g. the Dropbox stand-in on this machine), the
		// Dropbox traffic goes there.
		String dropboxServer = PreferenceManager.getDefaultSharedPreferences(this).getString("servidorDropbox", "");
		AndroidAuthSession.server = dropboxServer.equals("") ? null : dropboxServer;
		pointOneDrive();
		pointSugarSync();
		rootPath = Environment.getExternalStorageDirectory().getPath();

		adapter = new ExplorerListAdapter(this, this);
		listView = findViewById(R.id.lvExplorador);
		gridView = findViewById(R.id.gvExplorador);
		listView.setAdapter(adapter);
		gridView.setAdapter(adapter);
		listView.setOnItemClickListener(new ItemClickSelectListener(this));
		gridView.setOnItemClickListener(new ItemClickSelectListener(this));
		listView.setOnItemLongClickListener(new ListItemLongClickListener(this));
		gridView.setOnItemLongClickListener(new GridItemLongClickListener(this));

		findViewById(R.id.tbInicio).setOnClickListener(new HomeToggleListener(this));
		findViewById(R.id.btnUbicaciones).setOnClickListener(new LocationMenuListener(this));
		findViewById(R.id.tbSeleccion).setOnClickListener(new SelectionMenuToggleListener(this));
		findViewById(R.id.btnAjustes).setOnClickListener(new ToolbarIdClickListener(this));
		findViewById(R.id.btnAtras).setOnClickListener(new GoBackClickListener(this));
		findViewById(R.id.btnAdelante).setOnClickListener(new GoForwardClickListener(this));
		findViewById(R.id.btnSubir).setOnClickListener(new NavigateUpClickListener(this));
		findViewById(R.id.btnRefrescar).setOnClickListener(new RefreshClickListener(this));
		findViewById(R.id.btnFiltro).setOnClickListener(new FilterMenuClickListener(this));
		findViewById(R.id.btnVista).setOnClickListener(new ViewTypeMenuClickListener(this));
		findViewById(R.id.btnSalir).setOnClickListener(new ExitClickListener(this));
		findViewById(R.id.btnNuevaCarpeta).setOnClickListener(new ToolbarIdClickListener(this));
		findViewById(R.id.btnBuscar).setOnClickListener(new ToolbarIdClickListener(this));
		findViewById(R.id.btnModo).setOnClickListener(new ModeClickListener(this));
		findViewById(R.id.btnServidor).setOnClickListener(new ServerMenuListener(this));
		ToggleButton bookmark = findViewById(R.id.tbAMarcador);
		bookmark.setOnClickListener(v -> onBookmarkToggle(bookmark));
		bookmark.setOnLongClickListener(this::showBookmarks);
		findViewById(R.id.btnCopiar).setOnClickListener(new CopyClickListener(this));
		findViewById(R.id.btnMover).setOnClickListener(new CutClickListener(this));
		findViewById(R.id.btnBorrar).setOnClickListener(new DeleteClickListener(this));
		findViewById(R.id.btnZip).setOnClickListener(new ZipClickListener(this));
		findViewById(R.id.btnPegar).setOnClickListener(new PasteClickListener(this));
		findViewById(R.id.btnCancelarPegar).setOnClickListener(new HidePasteButtonsListener(this));
		findViewById(R.id.btnVolverPegar).setOnClickListener(new PasteBackClickListener(this));

		// A new screen starts out of selection mode, as its selection toggle does.
		selectionMode = 1;
		applyViewType();
		database.deleteByTab("Pfisicos", connectionMode);
		database.deleteByTab("Recorridos", connectionMode);
		if (!new File(rootPath).isDirectory()) {
			// The device storage is not available: a notice, whose button lists the start folder.
			new AlertDialog.Builder(this).setMessage(R.string.eMedioNoDisponible).setCancelable(false)
					.setPositiveButton(android.R.string.ok, new DismissAndRunListener(this)).show();
			return;
		}
		// A home-screen shortcut starts the app on its folder or file.
		File start = getIntent().getData() != null ? new File(getIntent().getData().getPath()) : new File(rootPath);
		navigateToPath(start.isDirectory() ? start.getPath() : start.getParent());
		if (start.isFile()) {
			openFile(start.getPath(), false);
		}
	}

	/** Reads the settings saved by PreferenciasActivity into the fields the rest of the code reads. */
	void readPreferences() {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
		themeName = theme = p.getString("tema", "luzHolo");
		viewType = Integer.parseInt(p.getString("vista", "50"));
		showSizeInfo = p.getBoolean("infoTamano", true) ? 1 : 0;
		showDateInfo = p.getBoolean("infoFecha", true) ? 1 : 0;
		showPermissionsInfo = p.getBoolean("infoPermisos", true) ? 1 : 0;
		showOwnerInfo = p.getBoolean("infoPropietario", true) ? 1 : 0;
		showGroupInfo = p.getBoolean("infoGrupo", true) ? 1 : 0;
		detailTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
				Integer.parseInt(p.getString("tamanoTexto", "12")), getResources().getDisplayMetrics());
		folderSizeSetting = folderSizeCount = pendingRefreshes = p.getBoolean("tamanoCarpetas", false) ? 1 : 0;
		sizeMode = Integer.parseInt(p.getString("modoTamano", "3"));
		thumbs = p.getBoolean("miniaturas", true) ? 1 : 0;
		aicon = p.getBoolean("iconosApk", true) ? 1 : 0;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == R.id.btnAjustes) {
			String previousTheme = themeName;
			int previousSizes = folderSizeSetting * 10 + sizeMode;
			readPreferences();
			if (previousSizes != folderSizeSetting * 10 + sizeMode) {
				// The stored folder sizes were counted under the other setting.
				database.deleteAll("Tamanos");
			}
			if (!previousTheme.equals(themeName)) {
				recreate();
			} else {
				applyViewType();
				refreshView();
			}
		} else if (requestCode == OPEN_WITH_DROPBOX && resultCode == RESULT_OK && data != null) {
			// The app picked for a Dropbox file gets the file's media URL.
			new OpenWithDropboxThread(this, openWithPath, data, splitExtension(getFileName(openWithPath))[0],
					data.getComponent().getPackageName(), requestCode).start();
		} else if (requestCode == OPEN_WITH_ONEDRIVE && resultCode == RESULT_OK && data != null) {
			onOneDriveAppPicked(requestCode, data);
		} else if (requestCode == 22 || requestCode == 23) {
			onDriveResult(requestCode, resultCode, data);
		}
	}

	/** Back from the Dropbox sign-in screen: the sign-in is finished there. */
	@Override
	protected void onResume() {
		super.onResume();
		finishDropboxSignIn();
	}

	void onToolbarClick(int viewId) {
		if (viewId == R.id.btnAjustes) {
			startActivityForResult(new Intent(this, PreferenciasActivity.class).putExtra("TEMA", themeName),
					R.id.btnAjustes);
		} else if (viewId == R.id.btnBuscar) {
			showSearchDialog();
		} else if (viewId == R.id.btnNuevaCarpeta) {
			Dialog dialog = createDialog(this, "crearcarpeta");
			dialog.setTitle(R.string.tNuevaCarpeta);
			dialog.show();
		}
	}

	/** Search dialog: the folder to search under and the text the names hold. */
	void showSearchDialog() {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		EditText folder = new EditText(this);
		folder.setText(localPath);
		EditText text = new EditText(this);
		text.setHint(R.string.tTextoBuscar);
		layout.addView(folder);
		layout.addView(text);
		View.OnClickListener search = new NewFolderClickListener(this, folder, text);
		// A remote folder or a result list of its search (remoteType is 0 on local storage).
		if (remoteType == 10) {
			folder.setText(smbPath.substring("smb:/".length()));
			search = new SmbSearchClickListener(this, folder, text);
		} else if (remoteType == 11) {
			// The folder without its scheme: FtpSearchThread puts the server's back in front.
			folder.setText(ftpPath.substring(ftpBase.length()));
			search = new FtpSearchClickListener(this, folder, text);
		} else if (remoteType == 12) {
			// The folder without the account: DropboxSearchThread puts "dbx://<account>" back in front.
			folder.setText(dropboxPath.substring(("dbx://" + dropboxRoot).length()));
			search = new DropboxSearchClickListener(this, folder, text);
		} else if (remoteType == 15) {
			// Drive searches the whole account: only the text.
			folder.setVisibility(View.GONE);
			search = new DriveSearchClickListener(this, text);
		} else if (remoteType == 14) {
			// OneDrive searches under the folder on screen: only the text.
			folder.setVisibility(View.GONE);
			search = new OneDriveSearchClickListener(this, text);
		} else if (remoteType == 13) {
			// SugarSync searches under the folder on screen: only the text.
			folder.setVisibility(View.GONE);
			search = new SscSearchClickListener(this, text);
		}
		View.OnClickListener searchNow = search;
		new AlertDialog.Builder(this).setTitle(R.string.bBuscar).setView(layout)
				.setPositiveButton(R.string.bBuscar, (d, w) -> searchNow.onClick(null))
				.setNegativeButton(android.R.string.cancel, new SearchCancelListener(this)).show();
	}

	/**
	 * Local search, on NewFolderThread's worker: every file and folder under start whose name holds
	 * the text becomes a row of a flat list (medium 41). The rows reach the list before it returns.
	 */
	void searchLocal(String start, String kind, String text) throws Exception {
		ArrayList<ExplorerItem> found = new ArrayList<ExplorerItem>();
		findEntries(new File(start), text.toLowerCase(locale), kind, found);
		// Refresh lists the folder on screen under the results, even when they were searched from the devices view.
		reloadPath = localPath;
		showFound(found);
	}

	private void findEntries(File folder, String text, String kind, ArrayList<ExplorerItem> found) {
		File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.getName().toLowerCase(locale).contains(text)) {
				boolean dir = f.isDirectory();
				ExplorerItem item = new ExplorerItem(this, found.size(),
						dir ? getResources().getDrawable(R.drawable.ic_carpeta) : null, f.getPath() + (dir ? "/" : ""),
						dir ? kind : splitExtension(f.getName())[0], "", "", "", "", false);
				item.setDate(dir ? 0 : f.length());
				found.add(item);
			}
			if (f.isDirectory()) {
				findEntries(f, text, kind, found);
			}
		}
	}

	/** Shows a message from any thread, as a toast through ToastHandler. */
	void showError(String message) {
		Message msg = toastHandler.obtainMessage();
		Bundle data = new Bundle();
		data.putString("MENSAJE", message);
		msg.setData(data);
		toastHandler.sendMessage(msg);
	}

	/** Shows a message from any thread: MessageHandler hands it to displayMessage on the UI thread. */
	void showMessage(String message) {
		Message msg = messageHandler.obtainMessage();
		Bundle data = new Bundle();
		data.putString("MENSAJE", message);
		msg.setData(data);
		messageHandler.sendMessage(msg);
	}

	/** MessageHandler's display: a long toast, as showError gives. */
	static void displayMessage(String message) {
		Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
	}

	// ---------------------------------------------------------------- list display

	/** Redraws the list, from any thread, and scrolls to a position above 0 (0 or less keeps the scroll). */
	static void updateView(int position) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			handler.sendMessage(handler.obtainMessage(0, position, 0));
			return;
		}
		adapter.notifyDataSetChanged();
		if (position > 0) {
			currentListView().setSelection(position);
		}
	}

	static void refreshList(int position) {
		updateView(position);
	}

	/**
	 * After a listing: starts the icons and, when the setting is on, the folder sizes for dir through
	 * DirectoryChangeHandler, the previous ones cancelled first; position is the row to scroll to.
	 */
	void refreshList(String dir, int position, int code) {
		if (thumbnailTask != null) {
			thumbnailTask.cancel(true);
		}
		if (folderSizeTask != null) {
			folderSizeTask.cancel(true);
		}
		Message msg = directoryHandler.obtainMessage();
		Bundle data = new Bundle();
		data.putString("DIRECTORIO", dir);
		data.putInt("POSICION", position);
		data.putInt("TIPO", code);
		msg.setData(data);
		directoryHandler.sendMessage(msg);
	}

	static AbsListView currentListView() {
		return viewType == 51 ? gridView : listView;
	}

	void applyViewType() {
		thumDimens = viewStyle = viewType;
		layoutType = viewType == 51 ? 1 : 0;
		listView.setVisibility(viewType == 51 ? View.GONE : View.VISIBLE);
		gridView.setVisibility(viewType == 51 ? View.VISIBLE : View.GONE);
		adapter.notifyDataSetChanged();
	}

	static String removePrefix(String name, String prefix) {
		return name.startsWith(prefix) ? name.substring(prefix.length()) : name;
	}

	static String archivoFormateado(long bytes) {
		return formatValue(bytes);
	}

	/** Human-readable size: bytes, KB, MB or GB. */
	static String formatValue(long bytes) {
		if (bytes < 1024) {
			return bytes + " B";
		}
		String[] units = { "KB", "MB", "GB", "TB" };
		double value = bytes / 1024.0;
		int unit = 0;
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return String.format(locale, "%.2f %s", value, units[unit]);
	}

	/** {MIME type, extension in lower case}; "*&#47;*" and "" when the name has none. */
	static String[] splitExtension(String fileName) {
		int dot = fileName.lastIndexOf('.');
		String ext = dot > 0 ? fileName.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
		String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		return new String[] { mime != null ? mime : "*/*", ext };
	}

	static String[] getMimeType(String fileName) {
		return splitExtension(fileName);
	}

	static String[] splitName(String fileName) {
		return splitExtension(fileName);
	}

	/** Lists a local folder into entries; the count, or -1 when it can't be read. A folder's type and
	 * permissions start with "d". */
	static int getFileList(String dir, ArrayList<FileEntry> entries) {
		if (rootMode) {
			try {
				DirectoryLineParser ls = new DirectoryLineParser(0,
						new String[] { "TIME_STYLE=long-iso ls -lA " + shellQuote(dir) }, entries);
				RootTools.getShell(true).add(ls).waitForFinish();
				return ls.exitCode() == 0 ? entries.size() : -1;
			} catch (Exception e) {
				return -1;
			}
		}
		File[] files = new File(dir).listFiles();
		if (files == null) {
			return -1;
		}
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", locale);
		for (File f : files) {
			FileEntry e = new FileEntry();
			String permissions = (f.isDirectory() ? "d" : "-") + (f.canRead() ? "r" : "-") + (f.canWrite() ? "w" : "-");
			try {
				PosixFileAttributes a = Files.readAttributes(f.toPath(), PosixFileAttributes.class);
				permissions = permissions.charAt(0) + PosixFilePermissions.toString(a.permissions());
				e.setOwner(a.owner().getName());
				e.setGroup(a.group().getName());
			} catch (Exception ex) {
				e.setOwner("");
				e.setGroup("");
			}
			e.setName(f.getName());
			e.setPath(f.getPath());
			e.setType(permissions);
			e.setPermissions(permissions);
			e.setSize(String.valueOf(f.isDirectory() ? 0 : f.length()));
			e.setDate(dateFormat.format(new Date(f.lastModified())));
			entries.add(e);
		}
		return entries.size();
	}

	/**
	 * One line of `ls -l` from the root shell, in the old form ("drwxrwx--x root sdcard_r
	 * 2013-05-13 10:00 name", no size for folders) or the newer one with a link count and sizes;
	 * null for any other line (totals, errors).
	 */
	static FileEntry parseListLine(String line) {
		String[] t = line.trim().split("\\s+");
		int date = -1;
		for (int i = 2; i < t.length - 2 && date < 0; i++) {
			if (t[i].matches("\\d{4}-\\d{2}-\\d{2}") && t[i + 1].matches("\\d{2}:\\d{2}")) {
				date = i;
			}
		}
		if (date < 0 || !t[0].matches("[-dlcbps][-rwxsStT]{9}.?")) {
			return null;
		}
		int owner = t[1].matches("\\d+") && date >= 5 ? 2 : 1;
		FileEntry e = new FileEntry();
		// The name follows the time and one space, its own spaces kept.
		String name = line.substring(line.indexOf(t[date + 1], line.indexOf(t[date])) + t[date + 1].length() + 1);
		if (t[0].startsWith("l") && name.contains(" -> ")) {
			e.setLink(name.substring(name.indexOf(" -> ") + 4));
			name = name.substring(0, name.indexOf(" -> "));
		}
		e.setName(name);
		e.setType(t[0]);
		e.setPermissions(t[0]);
		e.setOwner(t[owner]);
		e.setGroup(t[owner + 1]);
		e.setSize(t[0].startsWith("d") || date == owner + 2 ? "0" : t[date - 1]);
		String[] d = t[date].split("-");
		e.setDate(d[2] + "/" + d[1] + "/" + d[0] + " " + t[date + 1]);
		return e;
	}

	static FileEntry parseEntry(String line) {
		return parseListLine(line);
	}

	/** A path as one single-quoted shell argument. */
	static String shellQuote(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}

	/**
	 * Runs a command in the root shell, between the remount lines of the mount that holds path when
	 * it is read-only; true when the command itself (not the remount) ended with 0.
	 */
	boolean runAsRoot(String path, String command) {
		try {
			String[] remount = remountCommands(path);
			CommandCapture shell = remount == null ? new CommandCapture(0, command)
					: new CommandCapture(0, remount[0], command + "; s=$?", remount[1] + "; (exit $s)");
			RootTools.getShell(true).add(shell).waitForFinish();
			return shell.exitCode() == 0;
		} catch (Exception e) {
			return false;
		}
	}

	static int obtenerFicheros(String dir, ArrayList<FileEntry> entries) {
		return getFileList(dir, entries);
	}

	static String[] splitFileName(String fileName) {
		return splitExtension(fileName);
	}

	static int listLocalFiles(String dir, ArrayList<FileEntry> entries) {
		return getFileList(dir, entries);
	}

	/** Sets the medium (0 local, 4 remote, 41 to 47 flat lists) and the remote kind under all their names. */
	static void setMedium(int medium, int kind) {
		connectionType = currentView = viewMode = sourceType = storageMode = storageType = locationType = currentMode = serviceType
				= reloadView = medium;
		remoteType = currentSubView = browseType = locationId = accountType = reloadMode = kind;
	}

	/** Redraws after a thumbnail arrived, keeping the scroll unless a position is given. */
	static void dataSetCommunicator(int selection) {
		updateView(selection);
	}

	static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
		return rotoBitmap(bitmap, orientation);
	}

	/** The largest power of 2 that keeps the decoded image at least width x height. */
	static int calculateInSampleSize(BitmapFactory.Options options, int width, int height) {
		int sample = 1;
		while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
			sample *= 2;
		}
		return sample;
	}

	/** Hides the progress bar that a folder-size walk shows. */
	static void ocultarBarraProgreso(int unused) {
		mainActivity.findViewById(R.id.pbProgreso).setVisibility(View.GONE);
	}

	/** Turns a bitmap as its EXIF orientation says (3 half a turn, 6 a quarter clockwise, 8 a quarter back). */
	static Bitmap rotoBitmap(Bitmap bitmap, int orientation) {
		Matrix matrix = new Matrix();
		switch (orientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			matrix.postRotate(90);
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			matrix.postRotate(180);
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			matrix.postRotate(270);
			break;
		default:
			return bitmap;
		}
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/** Connects and logs in to an FTP server, passive and binary. */
	static void iniciarConexionFTP(FTPClient client, String host, int port, String user, String password)
			throws IOException {
		client.connect(host, port);
		if (!client.login(user, password)) {
			client.disconnect();
			throw new IOException(client.getReplyString());
		}
		client.enterLocalPassiveMode();
		client.setFileType(FTP.BINARY_FILE_TYPE);
	}

	static void connectFtp(FTPClient client, String host, int port, String user, String password) throws IOException {
		iniciarConexionFTP(client, host, port, user, password);
	}

	static void connectFtps(FTPSClient client, String host, int port, String user, String password) throws IOException {
		iniciarConexionSSL(client, host, port, user, password);
	}

	static void connectFtpOrFtps(FTPClient client, String host, int port, String user, String password) throws IOException {
		if (client instanceof FTPSClient) {
			iniciarConexionSSL((FTPSClient) client, host, port, user, password);
		} else {
			iniciarConexionFTP(client, host, port, user, password);
		}
	}

	/** The same over explicit TLS/SSL, with a protected data channel. */
	static void iniciarConexionSSL(FTPSClient client, String host, int port, String user, String password)
			throws IOException {
		iniciarConexionFTP(client, host, port, user, password);
		client.execPBSZ(0);
		client.execPROT("P");
	}

	// ---------------------------------------------------------------- local listing

	/** Lists a local folder into fileItems: folders first, then files, each by name. */
	void loadLocalDirectory(String path) {
		if (!path.endsWith("/")) {
			path = path + "/";
		}
		ArrayList<FileEntry> entries = new ArrayList<FileEntry>();
		if (getFileList(path, entries) < 0) {
			return;
		}
		entries.sort((a, b) -> a.getType().startsWith("d") != b.getType().startsWith("d")
				? (a.getType().startsWith("d") ? -1 : 1) : a.getName().compareToIgnoreCase(b.getName()));
		setMedium(0, 0);
		localPath = currentPath = currentFolder = reloadPath = path;
		fileItems.clear();
		selectedItems.clear();
		selectedCount = 0;
		for (FileEntry e : entries) {
			boolean dir = e.getType().startsWith("d");
			String kind = dir ? "folder/*" : splitExtension(e.getName())[0];
			if (!isKindShown(kind, e.getName())) {
				continue;
			}
			// The owner slot holds the permissions plus a last flag character: "d" for folders.
			ExplorerItem item = new ExplorerItem(this, fileItems.size(),
					dir ? getResources().getDrawable(R.drawable.ic_carpeta) : null,
					path + e.getName() + (dir ? "/" : ""), kind, e.getPermissions() + (dir ? "d" : "f"), e.getOwner(),
					e.getGroup(), e.getDate(), false);
			if (!dir) {
				item.setDate(Long.parseLong(e.getSize()));
			}
			fileItems.add(item);
		}
		updateView(0);
		currentListView().setSelection(0);
		refreshList(path, 0, 0);
	}

	/** The filter's kinds: 0 folders, 1 audio, 2 video, 3 images, 4 text, 5 apk, 6 pdf, 7 office,
	 * 8 archives, 9 executables, 10 others, 11 hidden. */
	private boolean isKindShown(String kind, String name) {
		if (shownKinds == null) {
			return true;
		}
		if (name.startsWith(".") && !shownKinds.get(11)) {
			return false;
		}
		String ext = splitExtension(name)[1];
		int k = 10;
		if (kind.equals("folder/*")) {
			k = 0;
		} else if (kind.startsWith("audio/")) {
			k = 1;
		} else if (kind.startsWith("video/")) {
			k = 2;
		} else if (kind.startsWith("image/")) {
			k = 3;
		} else if (kind.startsWith("text/")) {
			k = 4;
		} else if (ext.equals("apk")) {
			k = 5;
		} else if (ext.equals("pdf")) {
			k = 6;
		} else if (kind.contains("officedocument") || kind.contains("opendocument") || kind.contains("ms-")
				|| kind.contains("msword")) {
			k = 7;
		} else if (Arrays.asList("zip", "gz", "gzip", "tar", "tgz", "bz2", "tbz2", "rar", "7z").contains(ext)) {
			k = 8;
		} else if (ext.equals("exe") || ext.equals("msi")) {
			k = 9;
		}
		return shownKinds.get(k);
	}

	void showFilterMenu() {
		String[] names = getResources().getStringArray(R.array.filtros);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		CheckBox[] boxes = new CheckBox[names.length];
		for (int i = 0; i < names.length; i++) {
			boxes[i] = new CheckBox(this);
			boxes[i].setText(names[i]);
			boxes[i].setChecked(shownKinds == null || shownKinds.get(i));
			layout.addView(boxes[i]);
		}
		ScrollView scroll = new ScrollView(this);
		scroll.addView(layout);
		new AlertDialog.Builder(this).setTitle(R.string.bFiltro).setView(scroll)
				.setPositiveButton(android.R.string.ok,
						new FilterDialogListener(this, boxes[0], boxes[1], boxes[2], boxes[3], boxes[4], boxes[5],
								boxes[6], boxes[7], boxes[8], boxes[9], boxes[10], boxes[11]))
				.setNegativeButton(android.R.string.cancel, new DismissAlertListener(this)).show();
	}

	void applyFilter(ArrayList<Boolean> shown) {
		shownKinds = shown.contains(false) ? shown : null;
		refreshView();
	}

	// ---------------------------------------------------------------- navigation

	/** Lists path and records it in the tab's history; a new visit empties the forward history. */
	void navigateToPath(String path) {
		if (path.contains("://") && !path.equals(folderOnScreen())) {
			// The home toggle's remote top: the folder left goes on its location's back-stack.
			pushHere();
		}
		if (path.startsWith("smb://")) {
			openSmb(path, smbKind(path), 0, true);
			return;
		}
		if (path.startsWith("gdv://")) {
			// The home toggle's Drive path is the account's top.
			openDriveFolder("gdvfolder/*", "root", path);
			return;
		}
		if (path.startsWith("ftp")) {
			enterFtpFolder(path, "ftpfparent/*", 0, 0);
			return;
		}
		if (path.startsWith("dbx://")) {
			openDropbox(path, null, 0, 0);
			return;
		}
		if (path.startsWith("ode://")) {
			openOneDriveFolder("odefolder/*", "me/skydrive", path);
			return;
		}
		if (path.startsWith("ssc://")) {
			// The home toggle's SugarSync path is the account's top.
			openSscFolder("sscfolder/*", "/", path, false);
			return;
		}
		loadLocalDirectory(path);
		if (!localPath.equals(database.getLastName("Pfisicos", connectionMode))) {
			database.insertDirectoryEntry("Pfisicos", localPath, "", 0, connectionType, connectionMode);
			database.deleteByTab("Recorridos", connectionMode);
		}
	}

	void navigateUp() {
		if (connectionType >= 42) {
			leaveFlatList();
			return;
		}
		if (connectionType == 4 && remoteType == 13) {
			sscUp();
			return;
		}
		if (connectionType == 4 && remoteType == 14) {
			oneDriveUp();
			return;
		}
		if (connectionType == 4 && remoteType == 15) {
			driveUp();
			return;
		}
		if (connectionType == 4 && remoteType == 12) {
			if (!dropboxPath.equals(dropboxTopPath)) {
				openDropbox(getParentPath(dropboxPath), null, 0, 0);
			}
			return;
		}
		if (connectionType == 4 && remoteType == 11) {
			if (!ftpPath.equals(ftpBase + ftpHost + "/")) {
				enterFtpFolder(getParentPath(ftpPath), "ftpfparent/*", 0, 0);
			}
			return;
		}
		if (connectionType == 4 && remoteType == 10) {
			if (!smbPath.equals("smb://")) {
				String[] up = smbParent(smbPath);
				openSmb(up[0], up[1], 0, true);
			}
			return;
		}
		String parent = new File(localPath).getParent();
		if (parent != null) {
			navigateToPath(parent);
		}
	}

	void refreshView() {
		if (remoteType == 10) {
			new ReloadSmbFolderThread(this, progressDialog()).start();
		} else if (remoteType == 11) {
			new LoadRemotePathThread(this, progressDialog(), 0).start();
		} else if (remoteType == 12) {
			openDropbox(dropboxPath, null, 0, 0);
		} else if (remoteType == 13) {
			reloadSscFolder(true);
		} else if (remoteType == 14) {
			reloadOneDriveFolder();
		} else if (remoteType == 15) {
			reloadDriveFolder();
		} else if (connectionType == 41 && reloadPath.equals("/mnt")) {
			showDevices();
		} else if (connectionType == 0 || connectionType == 41) {
			loadLocalDirectory(localPath);
		}
	}

	// ---------------------------------------------------------------- reloads and resets under other names

	// ReloadListRunnable's arguments: the folder on screen, its rows, the remote kind and the medium (the
	// list and setMedium keep them in step). RefreshListRunnable's relisting of an SMB folder records no history.
	static String reloadPath = "";
	static final ArrayList<ExplorerItem> reloadItems = fileItems;
	static int reloadMode = 0, reloadView = 0;
	static boolean reloadCurrent = false;
	// CancelTasksListener's tasks: nothing in the app lists through an AsyncTask, so they stay empty.
	static AsyncTask<?, ?, ?> listingTask, connectTask;
	static int runningTasks = 0;

	/** The folder on screen listed again, from any thread (the arguments name what is on screen). */
	void openFolder(String dir, int position) {
		runOnUiThread(this::refreshView);
	}

	void reloadList(String path, ArrayList<ExplorerItem> rows, int kind, int medium, boolean record) {
		runOnUiThread(this::refreshView);
	}

	void rebuildContents() {
		runOnUiThread(this::refreshView);
	}

	/** Lists path from any thread (OpenFolderThread's code is not used). */
	void openPath(String path, int code) {
		runOnUiThread(() -> navigateToPath(path));
	}

	/** Back to the local start folder, from any thread. */
	void navigateRoot(String path) {
		runOnUiThread(() -> navigateToPath(path));
	}

	/** Back to the first listing: the local start folder. */
	void resetExplorer() {
		navigateRoot(rootPath);
	}

	void resetView() {
		resetExplorer();
	}

	void launchExplorer() {
		resetExplorer();
	}

	/** Back; the folder left goes on the forward history (Recorridos) with its medium and what reopening it needs. */
	void goBack() {
		if (connectionType >= 41) {
			leaveFlatList();
			return;
		}
		String[] here = folderHere();
		if (stepBack()) {
			database.insertDirectoryEntry("Recorridos", here[0], here[1], 0, remoteType, connectionMode);
		}
	}

	/** The previous folder of the location on screen, from its back-stack; false when there is none. */
	private boolean stepBack() {
		if (connectionType == 4 && remoteType == 13) {
			return sscBack();
		}
		if (connectionType == 4 && remoteType == 14) {
			return oneDriveBack();
		}
		if (connectionType == 4 && remoteType == 15) {
			return driveBack();
		}
		if (connectionType == 4 && remoteType == 12) {
			// Pdbx holds the folders left by entering another one, and the row to scroll back to.
			if (database.countByTab("Pdbx", connectionMode) > 0) {
				Cursor c = database.queryByTab("Pdbx", connectionMode);
				String path = c.getString(1);
				int position = c.getInt(3);
				c.close();
				database.closeConnection();
				database.deleteLastByTab("Pdbx", connectionMode);
				openDropbox(path, null, 0, position);
				return true;
			}
			return false;
		}
		if (connectionType == 4 && remoteType == 11) {
			// Pftp holds the folders left by entering another one, and the row to scroll back to.
			if (database.countByTab("Pftp", connectionMode) > 0) {
				Cursor c = database.queryByTab("Pftp", connectionMode);
				String path = c.getString(1);
				int position = c.getInt(3);
				c.close();
				database.closeConnection();
				database.deleteLastByTab("Pftp", connectionMode);
				enterFtpFolder(path, "ftpfparent/*", 0, position);
				return true;
			}
			return false;
		}
		if (connectionType == 4 && remoteType == 10) {
			if (database.countByTab("Psamba", connectionMode) > 1) {
				database.deleteLastByTab("Psamba", connectionMode);
				Cursor c = database.queryByTab("Psamba", connectionMode);
				String path = c.getString(1), kind = c.getString(2);
				c.close();
				database.closeConnection();
				openSmb(path, kind, 0, false);
				return true;
			}
			return false;
		}
		if (database.countByTab("Pfisicos", connectionMode) > 1) {
			database.deleteLastByTab("Pfisicos", connectionMode);
			loadLocalDirectory(database.getLastName("Pfisicos", connectionMode));
			return true;
		}
		return false;
	}

	/** Forward: the last folder Back left, the folder on screen going on its location's back-stack. */
	void goForward() {
		Cursor c = database.queryByTab("Recorridos", connectionMode);
		boolean any = c != null && c.getCount() > 0;
		String next = any ? c.getString(1) : "", data = any ? c.getString(2) : "";
		if (c != null) {
			c.close();
		}
		database.closeConnection();
		if (!any) {
			return;
		}
		database.deleteLastByTab("Recorridos", connectionMode);
		pushHere();
		if (next.contains("://")) {
			openFolderOf(next, data);
		} else {
			loadLocalDirectory(next);
			database.insertDirectoryEntry("Pfisicos", localPath, "", 0, connectionType, connectionMode);
		}
	}

	/** The folder on screen goes on its location's back-stack (FTP and the cloud; the LAN's Psamba records itself). */
	private void pushHere() {
		String[] here = folderHere();
		if (remoteType > 10 && remoteType < 16) {
			database.insertDirectoryEntry(new String[] { "Pftp", "Pdbx", "Pssc", "Psde", "Pgdv" }[remoteType - 11], here[0], here[1],
					0, remoteType, connectionMode);
		}
	}

	/**
	 * Back on a result list or the devices view, and Up on a remote result list: the folder it was
	 * opened from (the search's folder stays the one on screen under the list), which stays on its back-stack.
	 */
	private void leaveFlatList() {
		if (connectionType == 41) {
			loadLocalDirectory(localPath);
		} else {
			refreshView();
		}
	}

	/**
	 * The folder on screen as {its path, what reopening it needs}: the FTP login ({scheme, host,
	 * port, user, password, SSL or TLS}, a line each), the cloud folder's id, or nothing.
	 */
	String[] folderHere() {
		String data = remoteType == 11 ? String.join("\n", ftpLogin()) : remoteType == 13 ? sscFolderId
				: remoteType == 14 ? skyDriveFolderId : remoteType == 15 ? driveFolderId : "";
		return new String[] { folderOnScreen(), data };
	}

	/** Opens a folder of any location as folderHere gave it, logging in as its location does. */
	void openFolderOf(String path, String data) {
		int from = path.indexOf("://") + 3;
		String account = from < 3 ? "" : path.substring(from, path.indexOf('/', from));
		if (path.startsWith("smb://")) {
			// A refused guest asks for the login (dialog 31), as on the LAN list.
			setMedium(4, 10);
			openSmb(path, smbKind(path), 0, true);
		} else if (path.startsWith("ftp")) {
			String[] login = data.split("\n", -1);
			setFtpServer(login[0], login[1], Integer.parseInt(login[2]), login[3], login[4], login[5], singleFileListing);
			ftpTopPath = login[0] + login[1] + "/";
			enterFtpFolder(path, "ftpfparent/*", 0, 0);
		} else if (path.startsWith("dbx://")) {
			String[] saved = savedAccount("dbx", account);
			setDropboxAccount(account, new AccessTokenPair(saved[1], saved[2]));
			openDropbox(path, null, 0, 0);
		} else if (path.startsWith("ssc://")) {
			setSugarSync(sscToken, data, path);
			openSscFolder("sscfolder/*", data, path, true);
		} else if (path.startsWith("ode://")) {
			setOneDriveAccount(account);
			openOneDriveFolder("odeserver/*", data, path);
		} else if (path.startsWith("gdv://")) {
			driveAccount = account;
			openDriveFolder("gdvserver/*", data, path);
		} else {
			navigateToPath(path);
		}
	}

	/** Locations popup: 0 home, 1 music, 2 video, 3 images, 4 documents, 5 the LAN, 6 the remote accounts. */
	void openLocation(int pos) {
		String[] folders = { null, Environment.DIRECTORY_MUSIC, Environment.DIRECTORY_MOVIES,
				Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_DOCUMENTS };
		if (pos == 0) {
			navigateToPath(rootPath);
		} else if (pos < folders.length) {
			File folder = Environment.getExternalStoragePublicDirectory(folders[pos]);
			folder.mkdirs();
			navigateToPath(folder.getPath());
		} else if (pos == 5) {
			remotePath = "smb://";
			new ConnectAndListThread(this, progressDialog(), 0).start();
		} else if (pos == 6) {
			showAccountList();
		}
	}

	/** The folder on screen, where new folders, archives and pastes go. */
	String folderOnScreen() {
		return remoteType == 10 ? smbPath : remoteType == 11 ? ftpPath : remoteType == 12 ? dropboxPath : remoteType == 15 ? drivePath
				: remoteType == 14 ? odePath : remoteType == 13 ? sscPath : localPath;
	}

	// ---------------------------------------------------------------- LAN (SMB)

	/** The LAN list: the saved servers, then the hosts the scans found (from a worker thread). */
	void loadSmbRoot() throws Exception {
		ArrayList<ExplorerItem> rows = new ArrayList<ExplorerItem>();
		Cursor c = database.queryAll("ServidoresSmb");
		for (int i = 0; c != null && c.moveToPosition(i); i++) {
			// The owner slot holds the saved server's id, which the edit dialog reads back.
			rows.add(new ExplorerItem(this, rows.size(), getResources().getDrawable(R.drawable.ic_samba_server),
					c.getString(2), "smbpserver/*", c.getString(0), c.getString(3) == null ? "" : c.getString(3),
					c.getString(4) == null ? "" : c.getString(4), c.getString(1), false));
		}
		if (c != null) {
			c.close();
		}
		database.closeConnection();
		for (String host : smbServers) {
			rows.add(new ExplorerItem(this, rows.size(), getResources().getDrawable(R.drawable.ic_samba_server),
					"smb://" + host + "/", "smbserver/*", "", "", "", "", false));
		}
		showRemote(rows, 10, "smb://", smbKind("smb://"));
	}

	void prepareSmbRoot() throws Exception {
		loadSmbRoot();
	}

	/**
	 * From any thread: rows of a remote medium replace the list, the place they come from becoming
	 * the one on screen (kind 16 is the remote accounts list). They are in when it returns.
	 */
	private void showRemote(ArrayList<ExplorerItem> rows, int kind, String path, String listedKind) throws Exception {
		FutureTask<Void> show = new FutureTask<Void>(() -> {
			setMedium(4, kind);
			if (kind == 10) {
				// The home toggle swaps rootPrefix, the folder on screen, for rootReplacement, the top:
				// the LAN list, the server entered or what a login was for.
				if (listedKind.matches("smbp?server/\\*") || path.equals(networkHost)) {
					rootReplacement = path;
				}
				networkPath = smbPath = remotePath = rootPrefix = currentPath = currentFolder = reloadPath = path;
				networkMediumType = navigationLevel = currentMediumType = initialPath = listedKind;
				smbHost = path.length() > 6 ? path.substring(6, path.indexOf('/', 6) < 0 ? path.length() : path.indexOf('/', 6)) : "";
			} else if (kind == 11) {
				ftpPath = currentPath = currentFolder = reloadPath = pasteTargetPath = path;
				ftpFolderKind = clipboardItems = listedKind;
			} else if (kind == 12) {
				dropboxPath = currentPath = currentFolder = reloadPath = path;
			}
			fileItems.clear();
			fileItems.addAll(rows);
			selectedItems.clear();
			selectedCount = 0;
		}, null);
		if (Looper.myLooper() == Looper.getMainLooper()) {
			show.run();
		} else {
			handler.post(show);
		}
		show.get();
	}

	/**
	 * Lists an SMB path (a server, share or folder; "smb://" lists the workgroups) with the credentials
	 * on hand; the number of rows, or -20 when it can't be read. A refused login asks for credentials.
	 */
	int loadDirectory(String path, String kind, boolean record, boolean clear) {
		try {
			if (path.equals("smb://") && !kind.equals("smbraiz/*")) {
				loadSmbRoot();
				return fileItems.size();
			}
			SmbFile[] children = new SmbFile(path, smbAuth).listFiles();
			Arrays.sort(children, (a, b) -> {
				try {
					return a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1) : a.getName().compareToIgnoreCase(b.getName());
				} catch (SmbException e) {
					return 0;
				}
			});
			ArrayList<ExplorerItem> rows = new ArrayList<ExplorerItem>();
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", locale);
			for (SmbFile f : children) {
				int type = f.getType();
				String name = f.getName();
				if (type == SmbFile.TYPE_NAMED_PIPE || type == SmbFile.TYPE_PRINTER || type == SmbFile.TYPE_COMM
						|| (type == SmbFile.TYPE_SHARE && name.endsWith("$/"))) {
					continue;
				}
				String rowKind = type == SmbFile.TYPE_WORKGROUP ? "workgroup/*" : type == SmbFile.TYPE_SERVER ? "smbserver/*"
						: type == SmbFile.TYPE_SHARE ? "smbshare/*" : f.isDirectory() ? "smbfolder/*"
						: splitExtension(name)[0];
				boolean folder = rowKind.startsWith("smb") || rowKind.startsWith("workgroup");
				ExplorerItem item = new ExplorerItem(this, rows.size(),
						getResources().getDrawable(type == SmbFile.TYPE_SERVER || type == SmbFile.TYPE_WORKGROUP
								? R.drawable.ic_samba_server : R.drawable.ic_carpeta),
						f.getPath(), rowKind, "", "", "", type == SmbFile.TYPE_FILESYSTEM ? dateFormat.format(new Date(f.lastModified())) : "",
						false);
				if (!folder) {
					item.setIcon(null);
					item.setDate(f.length());
				}
				if (type == SmbFile.TYPE_SHARE) {
					// A share's used (size) and total (date) space as the server reports them, asked of a new
					// SmbFile (the listed one holds a size of 0); a share that refuses the login has none.
					try {
						SmbFile share = new SmbFile(f.getPath(), smbAuth);
						long total = share.length();
						item.setSize(total - share.getDiskFreeSpace());
						item.setDate(total);
					} catch (IOException e) {
					}
				}
				rows.add(item);
			}
			showRemote(rows, 10, path, kind);
			return rows.size();
		} catch (SmbAuthException e) {
			// The login dialog's SmbLoginThread lists what was refused; no medium error shows.
			networkHost = networkPath = path;
			handler.post(new ShowAuthDialogRunnable(this));
			return 0;
		} catch (Exception e) {
			return -20;
		}
	}

	int loadPath(String path, String kind, boolean record, boolean clear) {
		return loadDirectory(path, kind, record, clear);
	}

	int connectRemote(String path, String kind, boolean record, boolean clear) {
		return loadDirectory(path, kind, record, clear);
	}

	int explore(String path, String kind, boolean record, boolean clear) {
		return loadDirectory(path, kind, record, clear);
	}

	/** Logs in to the server or share networkHost and lists it. */
	int connect(String host, String path, boolean record, boolean clear) {
		return loadDirectory(path, smbKind(path), record, clear);
	}

	// The list's "after a listing" step under the names the loaders use.
	void openPath(String dir, int position, int code) {
		refreshList(dir, position, code);
	}

	void showAccounts(String dir, int position, int code) {
		refreshList(dir, position, code);
	}

	void expand(String dir, int position, int code) {
		refreshList(dir, position, code);
	}

	void restorePosition(String dir, int position, int code) {
		refreshList(dir, position, code);
	}

	void refreshDirectoryInfo(String dir, int position, int code) {
		refreshList(dir, position, code);
	}

	/** Opens an SMB server, share or folder row, recording it in the LAN history. */
	void openSmb(String path, String kind, int position, boolean record) {
		fileListView = path;
		new OpenSmbFolderThread(this, kind, progressDialog(), record, path, kind, position, 0).start();
	}

	/** A server row: the login dialog, filled with the saved credentials. */
	void loginSmb(ExplorerItem server) {
		networkHost = networkPath = server.getPath();
		Dialog login = createDialog(this, 31, -1);
		login.setTitle(R.string.tAutentificacion);
		login.show();
		((EditText) login.findViewById(R.id.etUsuario)).setText(server.getType());
		((EditText) login.findViewById(R.id.etClave)).setText(server.getExtra());
	}

	void saveNetworkAccount(String name, String address, String user, String password, int id) {
		database.saveSmbServer(id, name, address, user, password);
		remotePath = "smb://";
		new ConnectAndListThread(this, progressDialog(), 0).start();
	}

	/** Saves the login typed for the server on screen as a saved server under that name. */
	void saveCredentials(String name, String user, String password) {
		saveNetworkAccount(name, networkHost.replace("smb://", "").replace("/", ""), user, password, -1);
	}

	// ---------------------------------------------------------------- FTP / FTPS

	/** The FTP server on screen, under all its names. */
	void setFtpServer(String scheme, String host, int port, String user, String password, String secure, boolean mlst) {
		protocol = ftpScheme = ftpPrefix = remotePrefix = remoteProtocol = ftpProtocol = currentProtocol = ftpBase
				= pendingProtocol = baseRoot = scheme;
		ftpHost = serverName = serverAddress = serverHost = ftpServer = ServerName = ftpAddress
				= remoteHost = host;
		ftpPort = serverPort = clipboardService = port;
		ftpUser = serverUser = accountUser = clipboardSourcePath = ftpAccount = user;
		ftpPassword = serverPassword = accountPassword = cutMode = password;
		secureProtocol = ftpsProtocol = securityProtocol = ftpsMode = secure;
		singleFileListing = useMlst = ftpMlst = ftpMlsd = ftpListAll = targetFtpExtendedListing = mlst;
		ftpSession = fileClient = remoteClient = targetFtpClient = ftpClient;
		targetFtpPrefix = scheme;
		targetFtpServer = host;
	}

	/** The login of the server on screen: {scheme, host, port, user, password, SSL or TLS}. */
	String[] ftpLogin() {
		return new String[] { protocol, ftpHost, String.valueOf(ftpPort), ftpUser, ftpPassword, secureProtocol };
	}

	/**
	 * Lists path ("ftp://host/dir/" or "ftps://...") on its server, connecting and logging in first
	 * (ConnectServerThread, or ReconnectServerThread when the same login's connection dropped)
	 * when the connection on hand is to another server or login; false when it fails.
	 */
	boolean listDirectory(String path, String kind, String user, String password, int port, boolean closeSource) {
		try {
			String scheme = path.startsWith("ftps://") ? "ftps://" : "ftp://";
			String rest = path.substring(scheme.length());
			String host = rest.indexOf('/') < 0 ? rest : rest.substring(0, rest.indexOf('/'));
			// Paths on the server are relative to the login folder.
			String dir = rest.length() > host.length() + 1 ? rest.substring(host.length() + 1) : "";
			dir = dir.isEmpty() || dir.endsWith("/") ? dir : dir + "/";
			boolean mlst = singleFileListing;
			boolean sameLogin = ftpClient != null && activeServer.equals(host) && activeLogin.equals(user)
					&& activeProtocol.equals(scheme);
			if (!sameLogin || !ftpClient.isConnected() || ftpClient.getRemotePort() != port) {
				setFtpServer(scheme, host, port, user, password, secureProtocol, mlst);
				pendingServer = host;
				pendingLogin = user;
				(sameLogin ? new ReconnectServerThread(this) : new ConnectServerThread(this)).run();
				if (!ftpClient.isConnected()) {
					return false;
				}
				mlst = ftpClient.hasFeature("MLST");
			}
			setFtpServer(scheme, host, port, user, password, secureProtocol, mlst);
			FTPFile[] files = mlst ? ftpClient.mlistDir(dir.isEmpty() ? null : dir) : ftpClient.listFiles(dir.isEmpty() ? null : dir);
			Arrays.sort(files, (a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1)
					: a.getName().compareToIgnoreCase(b.getName()));
			String folder = scheme + host + "/" + dir;
			ArrayList<ExplorerItem> rows = new ArrayList<ExplorerItem>();
			for (FTPFile f : files) {
				if (!f.getName().equals(".") && !f.getName().equals("..")) {
					rows.add(ftpRow(folder, f, rows.size(), f.isDirectory() ? "ftpfolder/*" : splitExtension(f.getName())[0]));
				}
			}
			showRemote(rows, 11, folder, kind);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** The row of an entry of an FTP folder: permissions plus the folder flag, user, group and date. */
	private ExplorerItem ftpRow(String folder, FTPFile f, int position, String kind) {
		boolean isDir = f.isDirectory();
		StringBuilder permissions = new StringBuilder(isDir ? "d" : "-");
		for (int access = FTPFile.USER_ACCESS; access <= FTPFile.WORLD_ACCESS; access++) {
			permissions.append(f.hasPermission(access, FTPFile.READ_PERMISSION) ? 'r' : '-')
					.append(f.hasPermission(access, FTPFile.WRITE_PERMISSION) ? 'w' : '-')
					.append(f.hasPermission(access, FTPFile.EXECUTE_PERMISSION) ? 'x' : '-');
		}
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", locale);
		ExplorerItem item = new ExplorerItem(this, position, isDir ? getResources().getDrawable(R.drawable.ic_carpeta) : null,
				folder + f.getName() + (isDir ? "/" : ""), kind, permissions + (isDir ? "d" : "f"),
				f.getUser() == null ? "" : f.getUser(), f.getGroup() == null ? "" : f.getGroup(),
				f.getTimestamp() == null ? "" : dateFormat.format(f.getTimestamp().getTime()), false);
		if (!isDir) {
			item.setDate(f.getSize());
		}
		return item;
	}

	boolean loginAccount(String path, String kind, String user, String password, int port, boolean closeSource) {
		return listDirectory(path, kind, user, password, port, closeSource);
	}

	// PasteThread's FTP folder reload: pasteItems is listDirectory, and the folder on screen, its kind
	// and the login stand under the names it reads (showRemote and setFtpServer keep them in step).
	static String clipboardItems = "", clipboardSourcePath = "", cutMode = "";
	static int clipboardService = 21;

	boolean pasteItems(String path, String kind, String user, String password, int port, boolean closeSource) {
		return listDirectory(path, kind, user, password, port, closeSource);
	}

	static boolean loadFtpFolder(ExploradorActivity activity, String path, String kind, int port, String user,
			String password, boolean closeSource) {
		return activity.listDirectory(path, kind, user, password, port, closeSource);
	}

	void openFolder(String dir, int position, int code) {
		refreshList(dir, position, code);
	}

	/**
	 * Lists an FTP folder on OpenFtpFolderThread's worker, scrolled to position; entering one with the
	 * kind ftpfolder/* pushes the folder left (and its row leftPosition) on the Pftp back-stack.
	 */
	void enterFtpFolder(String path, String kind, int leftPosition, int position) {
		String left = ftpPath;
		currentPath = currentFolder = reloadPath = path;
		new OpenFtpFolderThread(this, kind, progressDialog(), left, leftPosition, position).start();
	}

	/** Appends a row from a worker, through ItemCollectHandler on the main thread. */
	void addItem(ExplorerItem item) {
		itemHandler.sendMessage(itemHandler.obtainMessage(0, item));
	}

	/** Deletes an FTP folder (its path from the login folder, ending in "/") with everything in it. */
	boolean deleteFtpFolder(String folder) {
		try {
			for (FTPFile f : useMlst ? ftpSession.mlistDir(folder) : ftpSession.listFiles(folder)) {
				String name = f.getName();
				if (!name.equals(".") && !name.equals("..") && !(f.isDirectory() ? deleteFtpFolder(folder + name + "/")
						: ftpSession.deleteFile(folder + name))) {
					return false;
				}
			}
			return ftpSession.removeDirectory(folder.substring(0, folder.length() - 1));
		} catch (IOException e) {
			return false;
		}
	}

	/** FTP search, on FtpSearchThread's worker: the files and folders under path whose name holds text, as a flat list. */
	void searchFtp(String path, String kind, String text) throws Exception {
		ArrayList<ExplorerItem> found = new ArrayList<ExplorerItem>();
		findFtpEntries(path.endsWith("/") ? path : path + "/", text.toLowerCase(locale), kind, found);
		showFlat(found, 43, 11);
	}

	private void findFtpEntries(String folder, String text, String kind, ArrayList<ExplorerItem> found) throws IOException {
		String dir = folder.replace(ftpBase + ftpHost + "/", "");
		for (FTPFile f : singleFileListing ? ftpClient.mlistDir(dir) : ftpClient.listFiles(dir)) {
			String name = f.getName();
			if (name.equals(".") || name.equals("..")) {
				continue;
			}
			if (name.toLowerCase(locale).contains(text)) {
				found.add(ftpRow(folder, f, found.size(), f.isDirectory() ? kind : splitExtension(name)[0]));
			}
			if (f.isDirectory()) {
				findFtpEntries(folder + name + "/", text, kind, found);
			}
		}
	}

	/**
	 * Opens the second connection that CopyTask and ExtractTask read through, to the server and
	 * login of the items (an ftpLogin()), under all its names; CloseSourceAndReloadThread and ExtractTask close it.
	 */
	void openSourceFtp(String[] login) {
		try {
			if (mountedPartition != null && mountedPartition.isConnected()) {
				mountedPartition.disconnect();
			}
			FTPClient client = login[0].equals("ftp://") ? new FTPClient() : new FTPSClient(login[5]);
			connectFtpOrFtps(client, login[1], Integer.parseInt(login[2]), login[3], login[4]);
			sourceFtpClient = mountedPartition = client;
			sourceFtpPrefix = currentRoot = login[0];
			sourceFtpServer = sourceFtpHost = mountedDevice = login[1];
			sourceFtpExtendedListing = client.hasFeature("MLST");
		} catch (IOException e) {
			showError(getString(R.string.eMedioNoDisponible));
		}
	}

	/** Runs then on the main thread, after opening the source connection on a worker when login is an FTP login. */
	void withSourceFtp(String[] login, Runnable then) {
		if (login == null) {
			then.run();
			return;
		}
		new Thread(() -> {
			openSourceFtp(login);
			handler.post(then);
		}).start();
	}

	// ---------------------------------------------------------------- Dropbox

	/**
	 * The Dropbox account on screen under all its names: its segment after "dbx://", its token pair
	 * (null for a sign-in yet to come) and an API on a session holding it.
	 */
	static void setDropboxAccount(String account, AccessTokenPair token) {
		dropboxRoot = dropboxAccount = dropboxUser = targetDropboxAccount = account;
		dropboxKey = dropboxTokenKey = targetDropboxKey = token == null ? "" : token.key;
		dropboxSecret = dropboxTokenSecret = targetDropboxSecret = token == null ? "" : token.secret;
		dropboxTopPath = "dbx://" + account + "/";
		AppKeyPair app = new AppKeyPair(DROPBOX_APP_KEY, DROPBOX_APP_SECRET);
		dropboxApi = targetDropboxApi = remoteApi = new DropboxAPI<AndroidAuthSession>(token == null
				? new AndroidAuthSession(app, Session.AccessType.DROPBOX)
				: new AndroidAuthSession(app, Session.AccessType.DROPBOX, token));
	}

	/** The account CopyTask and ExtractTask read from: {account, key, secret}. */
	static void setSourceDropbox(String[] account) {
		sourceDropboxAccount = account[0];
		sourceDropboxKey = sourceDropboxTokenKey = account[1];
		sourceDropboxSecret = sourceDropboxTokenSecret = account[2];
	}

	/** The Dropbox account on screen as {account, key, secret}. */
	static String[] dropboxLogin() {
		return new String[] { dropboxRoot, dropboxKey, dropboxSecret };
	}

	/** Starts the sign-in of a new Dropbox account; it ends in finishDropboxSignIn, at once or back from its screen. */
	void signInDropbox() {
		setDropboxAccount("", null);
		dropboxApi.getSession().startAuthentication(this);
		finishDropboxSignIn();
	}

	/** A sign-in that succeeded gives the session its token pair; DropboxAccountThread saves the account. */
	void finishDropboxSignIn() {
		if (dropboxApi != null && dropboxApi.getSession().authenticationSuccessful()) {
			dropboxApi.getSession().finishAuthentication();
			setDropboxAccount("", dropboxApi.getSession().getAccessTokenPair());
			new DropboxAccountThread(this, dropboxApi.getSession().getAccessTokenPair(), progressDialog()).start();
		}
	}

	/** A Dropbox account row: its saved token pair on the session, then its top folder. */
	void openDropboxAccount(ExplorerItem row) {
		String[] saved = savedRemote(row);
		setDropboxAccount(saved[0].substring("dbx://".length()), new AccessTokenPair(saved[2], saved[3]));
		database.deleteByTab("Pdbx", connectionMode);
		openDropbox(dropboxTopPath, null, 0, 0);
	}

	/**
	 * Lists a Dropbox folder ("dbx://<account>/dir/") on a worker, scrolled to position; left, when
	 * given, is pushed with its row leftPosition on the Pdbx back-stack.
	 */
	void openDropbox(String path, String left, int leftPosition, int position) {
		ProgressDialog progress = progressDialog();
		new Thread(() -> loadDropbox(path, left, leftPosition, position, progress)).start();
	}

	/** openDropbox's work, on a worker. */
	void loadDropbox(String path, String left, int leftPosition, int position, ProgressDialog progress) {
		try {
			DropboxAPI.Entry folder = dropboxApi.metadata(path.replace("dbx://" + dropboxRoot, ""), 0, null, true, null);
			folder.contents.sort((a, b) -> a.isDir != b.isDir ? (a.isDir ? -1 : 1) : a.fileName().compareToIgnoreCase(b.fileName()));
			ArrayList<ExplorerItem> rows = new ArrayList<ExplorerItem>();
			for (DropboxAPI.Entry e : folder.contents) {
				rows.add(dropboxRow(e, rows.size()));
			}
			showRemote(rows, 12, path, "dbxfolder/*");
			if (left != null) {
				database.insertDirectoryEntry("Pdbx", left, dropboxRoot, leftPosition, 12, connectionMode);
			}
			handler.post(refreshRunnable);
			progress.dismiss();
			refreshList(path, position, 12);
		} catch (Exception e) {
			progress.dismiss();
			handler.post(errorRunnable);
		}
	}

	/** The row of a Dropbox entry: its path under the account, its date, and for files the size. */
	private ExplorerItem dropboxRow(DropboxAPI.Entry e, int position) {
		String kind = e.isDir ? "dbxfolder/*" : splitExtension(e.fileName())[0];
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", locale);
		ExplorerItem item = new ExplorerItem(this, position, e.isDir ? getResources().getDrawable(R.drawable.ic_carpeta) : null,
				"dbx://" + dropboxRoot + e.path + (e.isDir ? "/" : ""), kind, "", "", "",
				e.modified == null ? "" : dateFormat.format(RESTUtility.parseDate(e.modified)), false);
		if (!e.isDir) {
			item.setDate(e.bytes);
		}
		return item;
	}

	/** Dropbox search, on DropboxSearchThread's worker: what the account finds under path for text, as a flat list. */
	void searchDropbox(String path, String text) throws Exception {
		ArrayList<ExplorerItem> found = new ArrayList<ExplorerItem>();
		for (DropboxAPI.Entry e : dropboxApi.search(path.replace("dbx://" + dropboxRoot, ""), text, 1000, false)) {
			found.add(dropboxRow(e, found.size()));
		}
		showFlat(found, 44, 12);
	}

	// ---------------------------------------------------------------- remote accounts

	/** The remote accounts list (kind 16): every saved FTP, FTPS and cloud account, from any thread. */
	void showServerList() throws Exception {
		ArrayList<ExplorerItem> rows = new ArrayList<ExplorerItem>();
		Cursor c = database.queryAll("ServidoresRemotos");
		for (int i = 0; c != null && c.moveToPosition(i); i++) {
			String kind = c.getString(6);
			boolean ftp = kind.startsWith("ftp");
			int icon = ftp ? R.drawable.ic_servidor_manual : kind.equals("dbx") ? R.drawable.ic_dropbox
					: kind.equals("ssc") ? R.drawable.ic_sugarsync : kind.equals("ode") ? R.drawable.ic_skydrive
					: R.drawable.ic_googledrive;
			// The row shows the account's name; its owner slot holds the saved id (and for FTP
			// ";SSL" or ";TLS"), which the edit dialog and the adapter cut at the ';'.
			rows.add(new ExplorerItem(this, rows.size(), getResources().getDrawable(icon), c.getString(1) + "/", kind + "server/*",
					c.getString(0) + (ftp ? ";" + (c.getString(7) == null ? "" : c.getString(7)) : ""),
					c.getString(3) == null ? "" : c.getString(3), c.getString(4) == null ? "" : c.getString(4),
					c.getString(2) == null ? "" : c.getString(2), false));
		}
		if (c != null) {
			c.close();
		}
		database.closeConnection();
		showRemote(rows, 16, "", "");
	}

	void showAccountList() {
		try {
			showServerList();
		} catch (Exception e) {
			showError(getString(R.string.eMedioNoDisponible));
		}
	}

	/** The saved row of an account of the list: {nombre, direccion, usuario, clave, puerto, tipo, protocolo}. */
	String[] savedRemote(ExplorerItem row) {
		String id = row.getOwner().contains(";") ? row.getOwner().substring(0, row.getOwner().lastIndexOf(';')) : row.getOwner();
		String[] found = null;
		Cursor c = database.queryAll("ServidoresRemotos");
		for (int i = 0; c != null && c.moveToPosition(i) && found == null; i++) {
			if (id.equals(c.getString(0))) {
				found = new String[7];
				for (int k = 0; k < 7; k++) {
					found[k] = c.getString(k + 1) == null ? "" : c.getString(k + 1);
				}
			}
		}
		if (c != null) {
			c.close();
		}
		database.closeConnection();
		return found;
	}

	/** Makes a saved FTP or FTPS account the server on screen; its top folder ("ftp://host/"). */
	String useFtpAccount(ExplorerItem row) {
		String[] saved = savedRemote(row);
		String scheme = saved[5] + "://";
		setFtpServer(scheme, saved[1].substring(scheme.length()), saved[4].isEmpty() ? 21 : Integer.parseInt(saved[4]), saved[2],
				saved[3], saved[6].isEmpty() ? "TLS" : saved[6], singleFileListing);
		return saved[1] + "/";
	}

	/**
	 * An FTP or FTPS account row: the login dialog (31), filled with the saved login;
	 * AccountLoginThread lists the account's top folder.
	 */
	void loginFtp(ExplorerItem row) {
		ftpTopPath = useFtpAccount(row);
		ftpTopKind = "ftpfolder/*";
		setMedium(4, 11);
		database.deleteByTab("Pftp", connectionMode);
		Dialog login = createDialog(this, 31, -1);
		login.setTitle(R.string.tAutentificacion);
		login.show();
		((EditText) login.findViewById(R.id.etUsuario)).setText(ftpUser);
		((EditText) login.findViewById(R.id.etClave)).setText(ftpPassword);
	}

	/**
	 * Saves an account of the remote list (id -1 adds one), then lists them again. A new Dropbox
	 * account (address "0", from the name dialog) is signed in first: DropboxAccountThread saves it,
	 * under the name typed, with its uid and token pair.
	 */
	void saveAccount(int id, String name, String address, String user, String password, String protocol,
			String type, int port) {
		if (type.equals("ssc") && id == -1) {
			saveSscAccount(name, address);
			return;
		}
		if (type.equals("ode") && id == -1 && user.equals("")) {
			// A new OneDrive account is signed in first; onPeerConnected saves it with its refresh token.
			signInOneDrive(name);
			return;
		}
		if (type.equals("dbx") && id == -1) {
			if (address.equals("0")) {
				dropboxAccountName = name;
				signInDropbox();
				return;
			}
			name = dropboxAccountName.equals("") ? name : dropboxAccountName;
			dropboxAccountName = "";
		}
		database.saveRemoteServer(id, name, address, user, password, port, type, protocol);
		showAccountList();
	}

	// ---------------------------------------------------------------- cloud accounts

	static String sscAccount = "", oneDriveAccount = "", driveAccount = "";
	static GoogleAccountCredential googleCredential;

	/** The saved row of a cloud account: {direccion, usuario, clave}, or null. */
	String[] savedAccount(String kind, String name) {
		String[] found = null;
		Cursor c = database.queryAll("ServidoresRemotos");
		for (int i = 0; c != null && c.moveToPosition(i) && found == null; i++) {
			if (kind.equals(c.getString(6)) && (kind + "://" + name).equals(c.getString(1))) {
				found = new String[] { c.getString(2), c.getString(3), c.getString(4) };
			}
		}
		if (c != null) {
			c.close();
		}
		database.closeConnection();
		return found;
	}

	/** Google Drive: the account's credential and Drive service; the "servidorDrive" setting names a stand-in's root URL. */
	void initDrive(String account) {
		googleCredential = GoogleAccountCredential.usingOAuth2(this, Collections.singleton(DriveScopes.DRIVE));
		googleCredential.setSelectedAccountName(account);
		Drive.Builder builder = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), googleCredential);
		String server = PreferenceManager.getDefaultSharedPreferences(this).getString("servidorDrive", "");
		if (!server.equals("")) {
			builder.setRootUrl(server);
		}
		driveService = driveCredential = driveSession = builder.build();
		driveAccount = account;
	}

	void connectDrive(String account) {
		initDrive(account);
	}

	/** OneDrive: a new access token from the account's saved refresh token. */
	void initOneDrive(String account) throws Exception {
		String[] saved = savedAccount("ode", account);
		JSONObject answer = LiveApi.requestToken(saved[1]).getJson();
		setOneDriveToken(answer.getString("access_token"));
		setOneDriveAccount(account);
		// The refresh token the answer hands out (Live may give a new one) is kept with the account.
		liveState = answer.optString("refresh_token", saved[1]);
		if (!liveState.equals(saved[1])) {
			saveLiveState(liveState);
		}
	}

	void connectSkyDrive(String account) throws Exception {
		initOneDrive(account);
	}

	/** SugarSync: an access token for the account from its saved login. */
	static String getSscToken(String account) throws IOException {
		String[] saved = mainActivity.savedAccount("ssc", account);
		return sscLogin(saved[1], saved[2]);
	}

	/** SugarSync: logs in (POST /authorization) and returns the access token the server hands back. */
	static String sscLogin(String user, String password) throws IOException {
		org.apache.commons.httpclient.methods.PostMethod post = new org.apache.commons.httpclient.methods.PostMethod(
				"https://api.sugarsync.com/authorization");
		post.setRequestEntity(new org.apache.commons.httpclient.methods.StringRequestEntity("<authRequest><username>"
				+ user + "</username><password>" + password + "</password><accessKeyId>" + SSC_KEY_ID
				+ "</accessKeyId><privateAccessKey>" + SSC_PRIVATE_KEY + "</privateAccessKey></authRequest>",
				"application/xml", "UTF-8"));
		new org.apache.commons.httpclient.HttpClient().executeMethod(post);
		if (post.getStatusCode() > 299 || post.getResponseHeader("Location") == null) {
			throw new IOException("SugarSync " + post.getStatusCode());
		}
		return post.getResponseHeader("Location").getValue();
	}

	/**
	 * The "add server" popup: on the LAN list 0 manual, 1 workgroups, 2 the Wi-Fi subnet, 3 a range;
	 * elsewhere 0 an FTP and 1 an FTPS account, 2 a Dropbox, 3 a SugarSync, 4 a OneDrive and 5 a Google Drive account.
	 */
	void openServerType(int pos) {
		if (remoteType == 10) {
			if (pos == 0) {
				Dialog add = createDialog(this, 30, -1);
				add.setTitle(R.string.tServidorManual);
				add.show();
			} else if (pos == 1) {
				remotePath = explorePath = "smb://";
				exploreFilter = "smbraiz/*";
				new ScanSmbThread(this, progressDialog()).start();
			} else if (pos == 2) {
				ProgressDialog progress = progressDialog();
				new Thread(() -> {
					scanNetwork(wifiAddress(), 24);
					handler.post(refreshRunnable);
					progress.dismiss();
				}).start();
			} else {
				Dialog range = createDialog(this, "escanearip");
				range.setTitle(R.string.tServidorPersonalizado);
				range.show();
			}
		} else if (pos <= 1) {
			Dialog add = createDialog(this, 33 + pos, -1);
			add.setTitle(pos == 0 ? R.string.tServidorFTP : R.string.tServidorFTPs);
			add.show();
		} else if (pos == 2) {
			Dialog name = createDialog(this, "Dropbox", -1);
			name.setTitle(R.string.tCuentaDropbox);
			name.show();
		} else if (pos == 3) {
			addSscAccount();
		} else if (pos == 4) {
			addOneDriveAccount();
		} else if (pos == 5) {
			addDriveAccount();
		}
	}

	/** The Wi-Fi address, or the one the "redWifi" setting names (this machine, for tries and tests). */
	String wifiAddress() {
		String set = PreferenceManager.getDefaultSharedPreferences(this).getString("redWifi", "");
		if (!set.equals("")) {
			return set;
		}
		int ip = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).getConnectionInfo().getIpAddress();
		return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
	}

	/**
	 * Probes every address of host's /24 or /16 for an SMB server (the "puertoSmb" setting names the
	 * port, 445 by default) and adds the ones that answer to the LAN list.
	 */
	void scanNetwork(String host, int maskBits) {
		int port = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("puertoSmb", "445"));
		String[] o = host.split("\\.");
		ArrayList<String> addresses = new ArrayList<String>();
		for (int a = maskBits == 16 ? 0 : Integer.parseInt(o[2]); a <= (maskBits == 16 ? 255 : Integer.parseInt(o[2])); a++) {
			for (int b = 1; b < 255; b++) {
				addresses.add(o[0] + "." + o[1] + "." + a + "." + b);
			}
		}
		ExecutorService probes = Executors.newFixedThreadPool(32);
		for (String address : addresses) {
			probes.execute(() -> {
				try (Socket socket = new Socket()) {
					socket.connect(new InetSocketAddress(address, port), 300);
					String found = port == 445 ? address : address + ":" + port;
					synchronized (smbServers) {
						if (!smbServers.contains(found)) {
							smbServers.add(found);
						}
					}
				} catch (IOException e) {
				}
			});
		}
		probes.shutdown();
		try {
			probes.awaitTermination(10, TimeUnit.MINUTES);
			if (remoteType == 10 && connectionType == 4) {
				loadSmbRoot();
			}
		} catch (Exception e) {
		}
	}

	/** SMB search, on SmbSearchThread's worker: the files and folders under dir whose name holds text, as a flat list. */
	void searchSmb(SmbFile dir, String kind, String text) throws Exception {
		ArrayList<ExplorerItem> found = new ArrayList<ExplorerItem>();
		findSmbEntries(dir, text.toLowerCase(locale), kind, found);
		FutureTask<Void> show = new FutureTask<Void>(() -> {
			setMedium(42, 10);
			fileItems.clear();
			fileItems.addAll(found);
		}, null);
		handler.post(show);
		show.get();
	}

	private void findSmbEntries(SmbFile folder, String text, String kind, ArrayList<ExplorerItem> found) throws SmbException {
		for (SmbFile f : folder.listFiles()) {
			boolean dir = f.isDirectory();
			if (f.getName().toLowerCase(locale).contains(text)) {
				ExplorerItem item = new ExplorerItem(this, found.size(), dir ? getResources().getDrawable(R.drawable.ic_carpeta) : null,
						f.getPath(), dir ? kind : splitExtension(f.getName())[0], "", "", "", "", false);
				item.setDate(dir ? 0 : f.length());
				found.add(item);
			}
			if (dir) {
				findSmbEntries(f, text, kind, found);
			}
		}
	}

	/** The parent of an SMB path and its kind: the LAN list above a server. */
	static String[] smbParent(String path) {
		String parent = getParentPath(path);
		return new String[] { smbKind(parent).equals(smbKind("smb://")) ? "smb://" : parent, smbKind(parent) };
	}

	/**
	 * The kind an SMB path is listed as, from its depth: the LAN list (the saved and scanned servers;
	 * "smbraiz/*" lists the workgroups), a server, a share or a folder.
	 */
	static String smbKind(String path) {
		int depth = path.length() - path.replace("/", "").length();
		return depth <= 2 ? "smbpserver/*" : depth == 3 ? "smbserver/*" : depth == 4 ? "smbshare/*" : "smbfolder/*";
	}

	void loadDirectory(String path) {
		loadLocalDirectory(path);
	}

	/** Lists the current folder of the medium on screen again (after a copy or a delete). */
	void reloadLocalList() {
		refreshView();
	}

	void openDirectory(String path) {
		loadLocalDirectory(path);
	}

	void refreshRemoteList() {
		reloadLocalList();
	}

	/** CopyTask names the remote kind of a flat list as currentSubView before it asks for the reload. */
	void reloadRemoteList(boolean closeSource) {
		remoteType = currentSubView;
		reloadRemoteDirectory(closeSource);
	}

	/** ExtractTask names the remote kind of a flat list (media 42 to 47) as storageType before it asks for the reload. */
	void refreshCloudList(boolean closeSource) {
		if (currentMode >= 42) {
			remoteType = storageType;
		}
		reloadRemoteDirectory(closeSource);
	}

	/** Lists the remote folder on screen again; on FTP closeSource first closes the second connection (CloseSourceAndReloadThread). */
	void reloadRemoteDirectory(boolean closeSource) {
		if (remoteType == 10) {
			new ReloadSmbFolderThread(this, progressDialog()).start();
		} else if (remoteType == 11) {
			new CloseSourceAndReloadThread(this, closeSource, progressDialog()).start();
		} else if (remoteType == 12) {
			openDropbox(dropboxPath, null, 0, 0);
		} else if (remoteType == 13) {
			reloadSscFolder(false);
		} else if (remoteType == 14) {
			reloadOneDriveFolder();
		} else if (remoteType == 15) {
			reloadDriveFolder();
		}
	}

	/**
	 * Remount commands {rw, ro} for the read-only mount that holds path (the longest mount point
	 * that starts it), or null: none outside root mode or on a writable mount.
	 */
	String[] remountCommands(String path) {
		int best = -1, bestLength = -1;
		for (int i = 0; rootMode && i < remountRwCommands.size(); i++) {
			String rw = remountRwCommands.get(i);
			String mountPoint = rw.substring(rw.lastIndexOf(' ') + 1);
			if ((path + "/").startsWith(mountPoint.endsWith("/") ? mountPoint : mountPoint + "/")
					&& mountPoint.length() > bestLength) {
				best = i;
				bestLength = mountPoint.length();
			}
		}
		return best < 0 ? null : new String[] { remountRwCommands.get(best), remountRoCommands.get(best) };
	}

	/**
	 * Reads the mount table that command prints (`mount` on a device) and keeps the remount commands
	 * of its read-only mounts; the form of its lines ("DEV on MNT type T (OPTS)" or "DEV MNT T OPTS")
	 * is told from the first one.
	 */
	void loadMounts(String command) throws Exception {
		remountRwCommands.clear();
		remountRoCommands.clear();
		ArrayList<String> lines = new ArrayList<String>();
		RootTools.getShell(true).add(new LinesCollector(this, 0, new String[] { command }, lines)).waitForFinish();
		extendedMountOutput = !lines.isEmpty() && lines.get(0).contains(" on ") && lines.get(0).contains(" type ");
		RootTools.getShell(true).add(new MountOutputParser(this, 0, command)).waitForFinish();
	}

	/** Turns root mode on (the shell then lists, deletes, copies and writes) or off. */
	void setRootMode(boolean on) {
		try {
			if (on) {
				loadMounts("mount");
			}
			rootMode = on;
		} catch (Exception e) {
			showError(getString(R.string.eRoot));
		}
		refreshView();
	}

	/** SugarSync: the listing of a collection, GET &lt;ref&gt;/contents. */
	static ApiResponse listCollection(String ref, String token) {
		return CollectionClient.getCollection(ref + "/contents", token);
	}

	static ApiResponse requestCollection(String ref, String token) {
		return listCollection(ref, token);
	}

	static ApiResponse fetchSscCollection(String ref, String token) {
		return listCollection(ref, token);
	}

	static ApiResponse sugarSyncGet(String ref, String token) {
		return listCollection(ref, token);
	}

	/** SugarSync: the ref of the account's "deleted files" collection, from /user. */
	static String getSessionId(String token) throws Exception {
		return XmlQuery.query(UserClient.getUser(token).getBody(), "/user/deleted/text()").get(0);
	}

	static void connectSourceDropbox(String key, String secret, boolean reuse) {
		openSourceDropbox(key, secret, reuse);
	}

	/** Dropbox: an API on the clipboard's account, for a copy between two accounts. */
	static void openSourceDropbox(String key, String secret, boolean reuse) {
		sourceDropboxApi = new DropboxAPI<AndroidAuthSession>(new AndroidAuthSession(
				new AppKeyPair(DROPBOX_APP_KEY, DROPBOX_APP_SECRET), Session.AccessType.DROPBOX,
				new AccessTokenPair(key, secret)));
	}

	/** Zips the selection into an archive of that name in the folder on screen. */
	void createZip(String name) {
		String zip = name.toLowerCase(locale).endsWith(".zip") ? name : name + ".zip";
		new ZipTask(this).execute(new ArrayList<ExplorerItem>(selectedItems), folderOnScreen() + zip);
	}

	/** Archive formats that ExtractTask and ArchiveLoadTask read. */
	static boolean isArchive(String fileName) {
		return fileName.toLowerCase(Locale.ROOT).matches(".*\\.(zip|tar|tgz|tbz2|gz|bz2|rar)");
	}

	// ---------------------------------------------------------------- Google Drive

	// The Drive folder on screen under the names the threads and tasks use (setDriveFolder keeps
	// them in step): its id, its path "gdv://<account>/…/" and the kind it was opened as.
	static String driveFolderId = "", currentDrivePath = "", driveServerType = "";
	static Drive driveSession;
	DriveSearchThread createSimpleEntryThread;
	/** After DeleteDriveFilesThread: the Drive folder on screen is listed again. */
	Runnable afterDriveDeleteRunnable = this::reloadDriveFolder;

	/** The Drive folder on screen, its id ("root", "papelera" the trash) and its path, under all their names. */
	static void setDriveFolder(String id, String path) {
		driveFolderId = gdvFolderId = driveFolder = driveTargetFolderId = id;
		drivePath = gdvPath = googleDrivePath = currentDrivePath = currentPath = currentFolder = reloadPath = path;
		googleDriveRoot = path.substring("gdv://".length(), path.indexOf('/', "gdv://".length()));
		googleDriveTopPath = "gdv://" + googleDriveRoot + "/";
	}

	/** The root URL of the Drive service: the "servidorDrive" setting (a stand-in on this machine), else Google's. */
	String driveRootUrl() {
		String server = PreferenceManager.getDefaultSharedPreferences(this).getString("servidorDrive", "");
		return server.equals("") ? Drive.DEFAULT_ROOT_URL : server;
	}

	/** "Add account" item 5: the Google account chooser (request 22); DriveAuthRunnable goes on with the pick. */
	void addDriveAccount() {
		googleCredential = GoogleAccountCredential.usingOAuth2(this, Collections.singleton(DriveScopes.DRIVE));
		startActivityForResult(googleCredential.newChooseAccountIntent(), 22);
	}

	/** The chooser's pick (22) is bound and tried on a worker; the consent screen's answer (23) goes to DriveAccountRunnable. */
	void onDriveResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 23) {
			new DriveAccountRunnable(this, resultCode).run();
		} else if (resultCode == RESULT_OK && data != null) {
			new Thread(new DriveAuthRunnable(this, data)).start();
		}
	}

	/** A Google account picked and allowed: saved in the accounts list unless it is there, then its Drive listed. */
	void openVirtualExplorer(String account, String name, String service) {
		boolean saved = false;
		Cursor c = database.queryAll("ServidoresRemotos");
		for (int i = 0; c != null && c.moveToPosition(i); i++) {
			saved |= service.equals(c.getString(6)) && (service + "://" + account).equals(c.getString(2));
		}
		if (c != null) {
			c.close();
		}
		database.closeConnection();
		if (!saved) {
			database.saveRemoteServer(-1, account, account, "", "", -1, service, "");
		}
		handler.post(() -> openDriveAccount(account));
	}

	/** The top of an account's Drive, connecting to it first; the tab's Drive history starts again. */
	void openDriveAccount(String account) {
		driveAccount = account;
		database.deleteByTab("Pgdv", connectionMode);
		openDriveFolder("gdvserver/*", "root", "gdv://" + account + "/");
	}

	/** Lists a Drive folder of the account on DriveFolderLoader's worker; its rows go under path. */
	void openDriveFolder(String kind, String id, String path) {
		setMedium(4, 15);
		fileItems.clear();
		selectedItems.clear();
		selectedCount = 0;
		updateView(0);
		new Thread(new DriveFolderLoader(this, kind, driveAccount, false, id, progressDialog(), path)).start();
	}

	void reloadDriveFolder() {
		openDriveFolder("gdvfolder/*", driveFolderId, drivePath);
	}

	/** After a Drive listing (code 15), on its worker: the folder under all its names, then icons and folder sizes. */
	void addToHistory(String dir, int position, int code) {
		if (code == 15) {
			setDriveFolder(driveFolderId, drivePath);
		}
		if (code == 14 && dir.equals(skyDriveFolderId)) {
			setOneDriveFolder(dir, oneDriveListing);
		}
		if (code == 13) {
			setSugarSync(sscSession, sscFolderId, sscPath);
		}
		refreshList(dir, position, code);
	}

	static String[] getFileInfo(String fileName) {
		return splitExtension(fileName);
	}

	static boolean isDriveFolder(com.google.api.services.drive.model.File file) {
		return file.getMimeType().equals("application/vnd.google-apps.folder");
	}

	/** Folders first, then by title ignoring case. */
	static void sortDriveFiles(java.util.List<com.google.api.services.drive.model.File> files) {
		files.sort((a, b) -> isDriveFolder(a) != isDriveFolder(b) ? (isDriveFolder(a) ? -1 : 1)
				: a.getTitle().compareToIgnoreCase(b.getTitle()));
	}

	/**
	 * A row of a Drive: an account, "..", a folder (the one left goes on the Pgdv back-stack), or a
	 * file: audio and video play from the stream server, the rest is downloaded and viewed.
	 */
	void openDriveItem(ExplorerItem item, int position) {
		String kind = item.getName();
		String mime = splitExtension(item.getFileName())[0];
		if (kind.equals("gdvserver/*")) {
			openDriveAccount(item.getInfo().substring("gdv://".length()));
		} else if (kind.equals("gdvfparent/*")) {
			openDriveFolder("gdvfolder/*", item.getType(), item.getPath());
		} else if (kind.equals("gdvfolder/*") || kind.equals("gdvraiz/*")) {
			database.insertDirectoryEntry("Pgdv", drivePath, driveFolderId, position, connectionType, connectionMode);
			openDriveFolder(kind, item.getType(), item.getPath());
		} else if (mime.startsWith("audio/") || mime.startsWith("video/")) {
			new Thread(() -> {
				try {
					StreamServer server = new StreamServer(driveService.files().get(item.getType()).execute(), driveService, mime);
					handler.post(() -> startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(server.buildUri(item.getFileName()), mime)));
				} catch (Exception e) {
					showError(getString(R.string.eAbrir) + item.getPath());
				}
			}).start();
		} else {
			openSmbFile(item, Intent.ACTION_VIEW);
		}
	}

	/** Up: the ".." row of the Drive folder on screen, when it has one. */
	void driveUp() {
		if (!fileItems.isEmpty() && fileItems.get(0).getName().equals("gdvfparent/*")) {
			openDriveItem(fileItems.get(0), 0);
		}
	}

	/** Back: the last folder of the Pgdv back-stack. */
	boolean driveBack() {
		if (database.countByTab("Pgdv", connectionMode) > 0) {
			Cursor c = database.queryByTab("Pgdv", connectionMode);
			String path = c.getString(1), id = c.getString(2);
			c.close();
			database.closeConnection();
			database.deleteLastByTab("Pgdv", connectionMode);
			openDriveFolder("gdvfolder/*", id, path);
			return true;
		}
		return false;
	}

	/** Renames the selected row on Drive (DriveRenameThread), then lists the folder again. */
	void renameDriveFile(String name) {
		ExplorerItem item = selectedItems.get(0);
		ProgressDialog progress = progressDialog();
		new Thread(() -> {
			new DriveRenameThread(this, name, item.getType()).run();
			database.deleteTamanosByPrefix(drivePath);
			progress.dismiss();
			handler.post(this::reloadDriveFolder);
		}).start();
	}

	/** Menu code 10 on the Drive trash row: everything in the trash is deleted for good, on a worker. */
	void emptyDriveTrash() {
		ProgressDialog progress = progressDialog();
		new Thread(() -> {
			try {
				DriveHelper.emptyTrash(driveService);
			} catch (IOException e) {
				showError(getString(R.string.eBorrar) + getString(R.string.tPapeleraSSC));
			}
			progress.dismiss();
			handler.post(this::reloadDriveFolder);
		}).start();
	}

	static boolean isDriveTrash(ExplorerItem item) {
		return item.getName().equals("gdvraiz/*") && item.getType().equals("papelera");
	}

	/** Long press on a Drive account (rename, forget) or on the Drive trash (empty it, properties). */
	boolean showDriveMenu(ExplorerItem item, int position, ContextMenu menu) {
		if (isDriveTrash(item)) {
			menu.addItem(0, getString(R.string.tVaciarPapelera));
			menu.addItem(0, getString(R.string.btnPropiedades));
			menu.getListView().setOnItemClickListener(new MenuItemClickListener(this, position, menu));
		} else {
			menu.addItem(0, getString(R.string.tEditar));
			menu.addItem(0, getString(R.string.btnBorrar));
			menu.getListView().setOnItemClickListener(new SavedServerMenuClickListener(this, position, menu));
		}
		menu.show();
		return true;
	}

	/** The Drive account's menu: 0 rename it (the "GoogleDrive" name dialog), 1 forget it. */
	void driveAccountMenu(int row, ExplorerItem account) {
		if (row == 0) {
			Dialog name = createDialog(this, "GoogleDrive", Integer.parseInt(account.getOwner()));
			name.setTitle(R.string.btnRenombrar);
			name.show();
		} else {
			database.deleteEntry("ServidoresRemotos", Integer.valueOf(account.getOwner()), savedRemote(account)[0]);
			showAccountList();
		}
	}

	/** Drive search, on DriveSearchThread's worker: the account's files whose title holds q, as a flat list. */
	void searchDrive(String q) throws Exception {
		ArrayList<ExplorerItem> found = new ArrayList<ExplorerItem>();
		Map<String, String> folders = new HashMap<String, String>();
		folders.put("root", "gdv://" + googleDriveRoot + "/");
		for (com.google.api.services.drive.model.File f : DriveHelper.searchFiles(q, driveService)) {
			ExplorerItem item = new ExplorerItem(this, found.size(), null, driveFolderPath(f.getParents().get(0), folders)
					+ f.getTitle(), getFileInfo(f.getTitle())[0], "", f.getId(), "", "", false);
			item.setDate(f.getFileSize() == null ? 0 : f.getFileSize());
			found.add(item);
		}
		showFlat(found, 47, 15);
	}

	/** The path of a Drive folder, from its parents up to the account's top; known keeps the ones found. */
	private String driveFolderPath(com.google.api.services.drive.model.ParentReference folder, Map<String, String> known)
			throws IOException {
		String id = folder.getIsRoot() ? "root" : folder.getId();
		if (!known.containsKey(id)) {
			com.google.api.services.drive.model.File f = driveService.files().get(id).execute();
			known.put(id, driveFolderPath(f.getParents().get(0), known) + f.getTitle() + "/");
		}
		return known.get(id);
	}

	// ---------------------------------------------------------------- selection

	/** In selection mode 2 a tap toggles a file's row and asks before opening a folder; otherwise it opens the row. */
	void selectItem(int position, boolean toggle) {
		ExplorerItem item = fileItems.get(position);
		if (selectionMode != 2) {
			openItem(position);
		} else if (item.getName().equals("folder/*") && !item.isSelected()) {
			new AlertDialog.Builder(this).setMessage(R.string.tAbrirSeleccion)
					.setPositiveButton(R.string.tSi, new ClearSelectionListener(this, position))
					.setNegativeButton(R.string.tSeleccionar, (d, w) -> toggleItem(item)).show();
		} else {
			toggleItem(item);
		}
	}

	private void toggleItem(ExplorerItem item) {
		if (selectedItems.contains(item)) {
			selectedItems.remove(item);
		} else {
			selectedItems.add(item);
		}
		refreshSelection();
	}

	void openItem(int position) {
		ExplorerItem item = fileItems.get(position);
		String kind = item.getName();
		if (kind.matches(".*(folder|raiz|server|share|workgroup|parent)/\\*")) {
			// A new visit empties the forward history.
			database.deleteByTab("Recorridos", connectionMode);
		}
		if (kind.equals("smbpserver/*")) {
			loginSmb(item);
		} else if (kind.startsWith("smb") || kind.equals("workgroup/*")) {
			openSmb(item.getPath(), kind, position, true);
		} else if (kind.equals("ftpserver/*") || kind.equals("ftpsserver/*")) {
			loginFtp(item);
		} else if (kind.equals("dbxserver/*")) {
			openDropboxAccount(item);
		} else if (item.getPath().startsWith("gdv://")) {
			openDriveItem(item, position);
		} else if (item.getPath().startsWith("ode://")) {
			openOneDriveItem(item, position);
		} else if (item.getPath().startsWith("ssc://")) {
			openSscItem(item, position);
		} else if (kind.endsWith("server/*")) {
			// Any other server row opens nothing.
		} else if (kind.equals("ftpfolder/*")) {
			enterFtpFolder(item.getPath(), kind, position, 0);
		} else if (kind.equals("dbxfolder/*")) {
			openDropbox(item.getPath(), dropboxPath, position, 0);
		} else if (item.getPath().startsWith("smb://") || item.getPath().startsWith("ftp") || item.getPath().startsWith("dbx://")) {
			openSmbFile(item, Intent.ACTION_VIEW);
		} else if (kind.equals("folder/*")) {
			navigateToPath(item.getPath());
		} else {
			openFile(item.getPath(), false);
		}
	}

	/**
	 * A file of the share, the FTP server or Dropbox: audio and video of the share play from the
	 * stream server, those of Dropbox from the media URL it hands out; anything else is copied to
	 * the download folder first (FileDownloadTask), then viewed or shared.
	 */
	void openSmbFile(ExplorerItem item, String action) {
		String mime = splitExtension(item.getFileName())[0];
		if (action.equals(Intent.ACTION_VIEW) && item.getPath().startsWith("dbx://")
				&& (mime.startsWith("audio/") || mime.startsWith("video/"))) {
			new StreamDropboxMediaThread(this, item.getPath(), new Intent(Intent.ACTION_VIEW), mime, false).start();
			return;
		}
		try {
			if (action.equals(Intent.ACTION_VIEW) && item.getPath().startsWith("smb://")
					&& (mime.startsWith("audio/") || mime.startsWith("video/"))) {
				StreamServer server = new StreamServer(new SmbFile(item.getPath(), smbAuth), mime);
				startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(server.buildUri(item.getFileName()), mime));
				return;
			}
		} catch (Exception e) {
			showError(getString(R.string.eAbrir) + item.getPath());
			return;
		}
		Uri copy = Uri.fromFile(new File(downloadFolder, item.getFileName()));
		Intent intent = action.equals(Intent.ACTION_VIEW) ? new Intent(action).setDataAndType(copy, mime)
				: action.equals(Intent.ACTION_CHOOSER)
						? Intent.createChooser(new Intent(Intent.ACTION_VIEW).setDataAndType(copy, mime), getString(R.string.btnAbrirCon))
				: Intent.createChooser(new Intent(action).setType(mime).putExtra(Intent.EXTRA_STREAM, copy),
						getString(R.string.btnCompartirArchivo));
		// A Drive file also needs its id and its size.
		new FileDownloadTask(this).execute(item.getPath(), intent, 0, item.getType(), (float) item.getDate());
	}

	/** Opens a local file in the viewer for its MIME type, or in the app the user picks. */
	void openFile(String path, boolean chooser) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), splitExtension(getFileName(path))[0]);
		try {
			startActivity(chooser ? Intent.createChooser(intent, getString(R.string.btnAbrirCon)) : intent);
		} catch (ActivityNotFoundException e) {
			showError(getString(R.string.eAbrir) + path);
		}
	}

	/** Long press: outside selection mode the row alone is selected and its menu shown; in mode 2 nothing. */
	boolean onItemLongPress(int position) {
		if (selectionMode == 2) {
			return false;
		}
		ExplorerItem item = fileItems.get(position);
		int minHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
		ContextMenu menu = new ContextMenu(this, minHeight, themeName);
		if (item.getName().equals("gdvserver/*") || isDriveTrash(item)) {
			return showDriveMenu(item, position, menu);
		}
		if (item.getName().equals("odeserver/*")) {
			return showOneDriveAccountMenu(position, menu);
		}
		if (item.getName().equals("sscserver/*") || isSscTrash(item)) {
			return showSscMenu(item, position, menu);
		}
		if (item.getName().matches("(ssc|ode|gdv)server/\\*")) {
			return false;
		}
		if (item.getName().matches("workgroup/\\*|smbserver/\\*|smbshare/\\*")) {
			// The LAN's workgroups, servers and shares have their properties alone.
			menu.addItem(0, getString(R.string.btnPropiedades));
			menu.getListView().setOnItemClickListener(new PropertiesMenuClickListener(this, position, menu));
			menu.show();
			return true;
		}
		if (item.getName().matches("smbpserver/\\*|ftps?server/\\*|dbxserver/\\*")) {
			// A saved server: edit (a Dropbox account: rename) or forget it.
			menu.addItem(0, getString(R.string.tEditar));
			menu.addItem(0, getString(R.string.btnBorrar));
			menu.getListView().setOnItemClickListener(new SavedServerMenuClickListener(this, position, menu));
			menu.show();
			return true;
		}
		selectedItems.clear();
		selectedItems.add(item);
		refreshSelection();
		boolean file = !item.getName().equals("folder/*");
		menu.addItem(0, getString(R.string.btnAccesoDirecto));
		if (file) {
			menu.addItem(0, getString(R.string.btnCompartirArchivo));
			menu.addItem(0, getString(R.string.btnAbrirCon));
		}
		if (isArchive(item.getFileName())) {
			menu.addItem(0, getString(R.string.btnDescomprimir));
			menu.addItem(0, getString(R.string.btnVerComprimido));
		}
		if (item.getName().startsWith("image/")) {
			menu.addItem(0, getString(R.string.btnFondoPantalla));
		} else if (item.getName().startsWith("audio/")) {
			menu.addItem(0, getString(R.string.btnTonoLlamada));
		}
		if (rootMode) {
			menu.addItem(0, getString(R.string.btnPermisos));
		}
		menu.addItem(0, getString(R.string.btnPropiedades));
		menu.addItem(0, getString(R.string.btnBorrar));
		menu.addItem(0, getString(R.string.btnRenombrar));
		menu.addItem(0, getString(R.string.btnCopiar));
		menu.addItem(0, getString(R.string.btnMover));
		menu.getListView().setOnItemClickListener(new MenuItemClickListener(this, position, menu));
		menu.show();
		return true;
	}

	/** The saved server's menu: 0 edit, 1 forget. */
	void handleMenuItem(int row, int position) {
		ExplorerItem server = fileItems.get(position);
		if (server.getName().equals("gdvserver/*")) {
			driveAccountMenu(row, server);
			return;
		}
		if (server.getName().equals("odeserver/*")) {
			oneDriveAccountMenu(row, server);
			return;
		}
		if (server.getName().equals("sscserver/*")) {
			sscAccountMenu(row, server);
			return;
		}
		if (server.getName().equals("dbxserver/*")) {
			if (row == 0) {
				Dialog name = createDialog(this, "Dropbox", Integer.parseInt(server.getOwner()));
				name.setTitle(R.string.btnRenombrar);
				name.show();
			} else {
				database.deleteEntry("ServidoresRemotos", Integer.valueOf(server.getOwner()), savedRemote(server)[0]);
				showAccountList();
			}
			return;
		}
		if (server.getName().startsWith("ftp")) {
			if (row == 0) {
				useFtpAccount(server);
				Dialog edit = createDialog(this, 35, position);
				edit.setTitle(R.string.tEditar);
				edit.show();
			} else {
				database.deleteEntry("ServidoresRemotos", Integer.valueOf(server.getOwner().substring(0,
						server.getOwner().lastIndexOf(';'))), savedRemote(server)[0]);
				showAccountList();
			}
			return;
		}
		if (row == 0) {
			Dialog edit = createDialog(this, 32, position);
			edit.setTitle(R.string.tEditar);
			edit.show();
		} else {
			database.deleteEntry("ServidoresSmb", Integer.valueOf(server.getOwner()), server.getInfo());
			remotePath = "smb://";
			new ConnectAndListThread(this, progressDialog(), 0).start();
		}
	}

	/** The long-press menu's codes, from MenuItemClickListener. */
	void handleMenuButton(int code, int position) {
		ExplorerItem item = fileItems.get(position);
		switch (code) {
		case 0:
			Dialog shortcut = createDialog(this, "crearaccesodirecto");
			shortcut.setTitle(R.string.btnAccesoDirecto);
			shortcut.show();
			break;
		case 1:
			if (item.getPath().startsWith("smb://") || item.getPath().startsWith("ftp") || item.getPath().startsWith("dbx://")
					|| item.getPath().startsWith("gdv://") || item.getPath().startsWith("ode://") || item.getPath().startsWith("ssc://")) {
				openSmbFile(item, Intent.ACTION_SEND);
				break;
			}
			Intent send = new Intent(Intent.ACTION_SEND).setType(splitExtension(item.getFileName())[0])
					.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(item.getPath())));
			startActivity(Intent.createChooser(send, getString(R.string.btnCompartirArchivo)));
			break;
		case 2:
			deleteSelection();
			break;
		case 3:
			Dialog rename = createDialog(this, "renombrar");
			rename.setTitle(R.string.btnRenombrar);
			rename.show();
			break;
		case 4:
			copySelection();
			break;
		case 5:
			cutSelection();
			break;
		case 6:
			showPermissionsDialog(item);
			break;
		case 7:
			// An archive on the FTP server is read through a second connection to it; one on Dropbox
			// through the account on screen.
			if (item.getPath().startsWith("dbx://")) {
				setSourceDropbox(dropboxLogin());
			}
			String destination = folderOnScreen();
			if (item.getPath().startsWith("ssc://")) {
				// A SugarSync archive is read as "path;ref" with the account's token.
				new ExtractTask(this).execute(item.getPath() + ";" + item.getType(), String.valueOf(item.getDate()), destination, sscToken);
				clearSelection();
				break;
			}
			if (item.getPath().startsWith("gdv://")) {
				// ExtractTask reads a Drive archive as "path;id" through the Drive service.
				new ExtractTask(this).execute(item.getPath() + ";" + item.getType(), String.valueOf(item.getDate()), destination, driveService);
				clearSelection();
				break;
			}
			if (item.getPath().startsWith("ode://")) {
				// A OneDrive archive is read as "path;id" with the account's token.
				new ExtractTask(this).execute(item.getPath() + ";" + item.getType(), String.valueOf(item.getDate()), destination, liveToken);
				clearSelection();
				break;
			}
			withSourceFtp(item.getPath().startsWith("ftp") ? ftpLogin() : null,
					() -> new ExtractTask(this).execute(item.getPath(), String.valueOf(item.getDate()), destination, ""));
			clearSelection();
			break;
		case 8:
			new ArchiveLoadTask(this).execute(item.getPath(), item.getType());
			clearSelection();
			break;
		case 9:
			findViewById(R.id.pbProgreso).setVisibility(View.VISIBLE);
			new PropertiesTask(this).execute(position, item);
			break;
		case 10:
			if (item.getPath().startsWith("ssc://")) {
				new EmptySscTrashThread(this, progressDialog()).start();
				break;
			}
			emptyDriveTrash();
			break;
		case 11:
			new SetWallpaperThread(this, item.getPath(), item.getType(), progressDialog()).start();
			break;
		case 12:
			new SetRingtoneThread(this, item.getPath(), item.getType(), item.getName(), progressDialog()).start();
			break;
		case 13:
			if (item.getPath().startsWith("dbx://")) {
				// The app is picked first; OpenWithDropboxThread then hands it the file's media URL.
				openWithPath = item.getPath();
				startActivityForResult(new Intent(Intent.ACTION_PICK_ACTIVITY).putExtra(Intent.EXTRA_INTENT,
						new Intent(Intent.ACTION_VIEW).setType(splitExtension(item.getFileName())[0])), OPEN_WITH_DROPBOX);
				break;
			}
			if (item.getPath().startsWith("ode://")) {
				openOneDriveWith(item);
				break;
			}
			if (item.getPath().contains("://")) {
				// The other remote files are downloaded first, as for sharing.
				openSmbFile(item, Intent.ACTION_CHOOSER);
				break;
			}
			openFile(item.getPath(), true);
			break;
		}
	}

	/** Root mode: the octal mode of the row, changed with chmod. */
	private void showPermissionsDialog(ExplorerItem item) {
		EditText mode = new EditText(this);
		mode.addTextChangedListener(new RegexTextWatcher(this, java.util.regex.Pattern.compile("[0-7]{0,4}")));
		mode.setText(octalMode(item.getOwner()));
		new AlertDialog.Builder(this).setTitle(R.string.btnPermisos).setView(mode)
				.setPositiveButton(android.R.string.ok, (d, w) -> {
					if (!runAsRoot(item.getPath(), "chmod " + mode.getText() + " " + shellQuote(item.getPath()))) {
						showError(getString(R.string.ePermisos) + item.getPath());
					}
					refreshView();
				}).setNegativeButton(android.R.string.cancel, (d, w) -> clearSelection()).show();
	}

	/** "drwxr-x---" (with or without the row's last flag character) as "750". */
	static String octalMode(String permissions) {
		int mode = 0;
		for (int i = 1; i <= 9; i++) {
			mode = mode * 2 + (permissions.charAt(i) == '-' ? 0 : 1);
		}
		return Integer.toOctalString(mode);
	}

	private ProgressDialog progressDialog() {
		ProgressDialog progress = new ProgressDialog(this);
		progress.setCancelable(false);
		progress.setMessage(getString(R.string.tCargando));
		progress.show();
		return progress;
	}

	/**
	 * A stream of the file at path on any medium; id is the cloud item's id. Null when the file
	 * can't be read.
	 */
	BufferedInputStream openInputStream(String path, String id) {
		try {
			if (path.startsWith("smb://")) {
				return new BufferedInputStream(new SmbFile(path, smbAuth).getInputStream());
			} else if (path.startsWith("dbx://")) {
				return new BufferedInputStream(dropboxApi.getFileStream(path.replace("dbx://" + dropboxRoot, ""), null));
			} else if (path.startsWith("ssc://")) {
				return new BufferedInputStream(CollectionClient.downloadStream(id, sscCredentials));
			} else if (path.startsWith("ode://")) {
				return new BufferedInputStream(LiveApi.downloadFile(id, odeToken));
			} else if (path.startsWith("gdv://")) {
				return new BufferedInputStream(DriveHelper.downloadStream(id, driveService));
			} else if (path.startsWith("ftp")) {
				// Read whole, so that the connection is free again when it returns.
				java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
				if (!ftpClient.retrieveFile(path.replace(ftpBase + ftpHost + "/", ""), bytes)) {
					return null;
				}
				return new BufferedInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray()));
			}
			return new BufferedInputStream(new FileInputStream(path));
		} catch (Exception e) {
			return null;
		}
	}

	// ---------------------------------------------------------------- OneDrive

	// The OneDrive account on screen under the names the threads and tasks use (setOneDriveAccount,
	// setOneDriveToken and setOneDriveFolder keep them in step): its name (the segment after
	// "ode://"), its access token, and the folder on screen, its id ("me/skydrive" the account's
	// top) and its path "ode://<account>/…/". liveState is the account's refresh token.
	static String skyDriveUser = "", skyDriveToken = "", liveAccessToken = "", liveClient = "", liveState = "";
	static String skyDriveFolderId = "me/skydrive", skyDriveServerType = "", skyDrivePath = "", currentLivePath = "",
			oneDriveFolderId = "me/skydrive";
	// The notice shown from a worker before the activity finishes on handing a OneDrive file out.
	static String openingMessage = "";
	// Request code of the app picker of "open with" on a OneDrive file (21 would also finish the activity).
	static final int OPEN_WITH_ONEDRIVE = 20;
	// The name typed for an account whose sign-in is under way, the path of the folder being listed,
	// and the file "open with" is for.
	private String oneDriveAccountName = "", oneDriveListing = "";
	private ExplorerItem oneDriveOpenWith;
	OneDriveSearchThread createRemoteEntryThread;
	/** After DeleteOneDriveFilesThread: the OneDrive folder on screen is listed again. */
	Runnable afterLiveDeleteRunnable = this::reloadOneDriveFolder;

	/** The OneDrive account on screen under all its names. */
	static void setOneDriveAccount(String account) {
		skyDriveUser = oneDriveAccount = oneDriveRoot = account;
		oneDriveTopPath = "ode://" + account + "/";
	}

	/** The access token of the account on screen under all its names. */
	static void setOneDriveToken(String token) {
		liveToken = oneDriveToken = odeToken = skyDriveToken = liveAccessToken = liveClient = token;
	}

	/** The OneDrive folder on screen, its id and its path, under all their names. */
	static void setOneDriveFolder(String id, String path) {
		skyDriveFolderId = odeTargetFolderId = odeFolderId = liveFolder = oneDriveFolderId = id;
		odePath = skyDrivePath = currentLivePath = oneDrivePath = currentPath = currentFolder = reloadPath = path;
	}

	/**
	 * With the "servidorLive" setting ("host:port", e.g. the Live stand-in on this machine), LiveApi's
	 * https requests to apis.live.net and login.live.com go there; empty sends them to Live.
	 */
	void pointOneDrive() {
		String server = PreferenceManager.getDefaultSharedPreferences(this).getString("servidorLive", "");
		com.peltevo.multiexplorador.api.RedirectSocketFactory.redirect("apis.live.net", server);
		com.peltevo.multiexplorador.api.RedirectSocketFactory.redirect("login.live.com", server);
		openingMessage = getString(R.string.tAbriendo);
	}

	/** "Add account" item 4: the account's name dialog; saveAccount then signs it in. */
	void addOneDriveAccount() {
		Dialog name = createDialog(this, "OneDrive", -1);
		name.setTitle(R.string.tCuentaOneDrive);
		name.show();
	}

	/** The Live sign-in of a new account of that name; ConnectionListener hands its tokens to onPeerConnected. */
	void signInOneDrive(String name) {
		oneDriveAccountName = name;
		new com.microsoft.live.LiveAuthClient(this, LiveApi.getClientId()).login(this,
				Arrays.asList(LiveApi.getScopes().split(" ")), new ConnectionListener(this));
	}

	/** The sign-in's tokens, on ConnectedThread's worker: the account is saved with its refresh token and listed. */
	void onPeerConnected(String refreshToken, String accessToken) {
		setOneDriveToken(accessToken);
		saveAccount(-1, oneDriveAccountName, "", refreshToken, accessToken, "", "ode", -1);
	}

	/** Keeps refreshToken, the Live session, with the account on screen (on a worker: its own database handle). */
	void saveLiveState(String refreshToken) {
		ExplorerDatabase db = new ExplorerDatabase(this, "multiexplorador.db", null, 12);
		Cursor c = db.queryAll("ServidoresRemotos");
		int id = -1;
		for (int i = 0; c != null && c.moveToPosition(i) && id < 0; i++) {
			if ("ode".equals(c.getString(6)) && ("ode://" + oneDriveAccount).equals(c.getString(1))) {
				id = c.getInt(0);
			}
		}
		if (c != null) {
			c.close();
		}
		db.closeConnection();
		if (id >= 0) {
			db.saveRemoteServer(id, oneDriveAccount, "", refreshToken, liveToken, -1, "ode", "");
		}
		db.closeDatabase();
	}

	/** A notice from a worker, before the activity finishes. */
	void notifyOpening(String message) {
		showMessage(message);
	}

	/** An account row: the top of its OneDrive, signing in with its refresh token first; the tab's OneDrive history starts again. */
	void openOneDriveAccount(ExplorerItem row) {
		setOneDriveAccount(row.getFileName());
		database.deleteByTab("Psde", connectionMode);
		openOneDriveFolder("odeserver/*", "me/skydrive", oneDriveTopPath);
	}

	/**
	 * Lists a OneDrive folder of the account on SkyDriveFolderLoader's worker; its rows go under path.
	 * The account's top is always asked for as "me/skydrive", the name the loader knows it by.
	 */
	void openOneDriveFolder(String kind, String id, String path) {
		setMedium(4, 14);
		fileItems.clear();
		selectedItems.clear();
		selectedCount = 0;
		updateView(0);
		oneDriveListing = path;
		new Thread(new SkyDriveFolderLoader(this, path, progressDialog(), kind, false,
				path.equals(oneDriveTopPath) ? "me/skydrive" : id)).start();
	}

	void reloadOneDriveFolder() {
		openOneDriveFolder("odefolder/*", skyDriveFolderId, odePath);
	}

	/**
	 * A row of OneDrive: an account, "..", a folder (the one left goes on the Psde back-stack), or a
	 * file: audio and video go to the app picked in a chooser by their download link (StreamOneDriveMediaThread),
	 * the rest is downloaded and viewed.
	 */
	void openOneDriveItem(ExplorerItem item, int position) {
		String kind = item.getName();
		String mime = splitExtension(item.getFileName())[0];
		if (kind.equals("odeserver/*")) {
			openOneDriveAccount(item);
		} else if (kind.equals("odefparent/*")) {
			openOneDriveFolder("odefolder/*", item.getType(), item.getPath());
		} else if (kind.equals("odefolder/*") || kind.equals("oderaiz/*")) {
			database.insertDirectoryEntry("Psde", odePath, skyDriveFolderId, position, connectionType, connectionMode);
			openOneDriveFolder(kind, item.getType(), item.getPath());
		} else if (mime.startsWith("audio/") || mime.startsWith("video/")) {
			new StreamOneDriveMediaThread(this, false, item.getType(), new Intent(Intent.ACTION_VIEW), mime).start();
		} else {
			openSmbFile(item, Intent.ACTION_VIEW);
		}
	}

	/** Up: the ".." row of the folder on screen, when it has one. */
	void oneDriveUp() {
		if (!fileItems.isEmpty() && fileItems.get(0).getName().equals("odefparent/*")) {
			openOneDriveItem(fileItems.get(0), 0);
		}
	}

	/** Back: the last folder of the Psde back-stack. */
	boolean oneDriveBack() {
		if (database.countByTab("Psde", connectionMode) > 0) {
			Cursor c = database.queryByTab("Psde", connectionMode);
			String path = c.getString(1), id = c.getString(2);
			c.close();
			database.closeConnection();
			database.deleteLastByTab("Psde", connectionMode);
			openOneDriveFolder("odefolder/*", id, path);
			return true;
		}
		return false;
	}

	/** Renames the selected row on OneDrive (OneDriveRenameThread, by its id), then lists the folder again. */
	void renameOneDriveFile(String name) {
		ExplorerItem item = selectedItems.get(0);
		ProgressDialog progress = progressDialog();
		new Thread(() -> {
			new OneDriveRenameThread(this, name, item.getType()).run();
			database.deleteTamanosByPrefix(odePath);
			progress.dismiss();
			handler.post(this::reloadOneDriveFolder);
		}).start();
	}

	/** "Open with" on a OneDrive file: the app is picked first; OpenWithOneDriveThread then hands it the download link. */
	void openOneDriveWith(ExplorerItem item) {
		oneDriveOpenWith = item;
		startActivityForResult(new Intent(Intent.ACTION_PICK_ACTIVITY).putExtra(Intent.EXTRA_INTENT,
				new Intent(Intent.ACTION_VIEW).setType(splitExtension(item.getFileName())[0])), OPEN_WITH_ONEDRIVE);
	}

	void onOneDriveAppPicked(int requestCode, Intent picked) {
		new OpenWithOneDriveThread(this, requestCode, oneDriveOpenWith.getType(), picked,
				splitExtension(oneDriveOpenWith.getFileName())[0], picked.getComponent().getPackageName()).start();
	}

	/**
	 * OneDrive search, on OneDriveSearchThread's worker: what the account finds under the folder
	 * folderId for q, as a flat list; each row's path is built up its parents to that folder.
	 */
	void searchOneDrive(String folderId, String q) throws Exception {
		Map<String, String> folders = new HashMap<String, String>();
		folders.put(LiveApi.getItemInfo(folderId, liveToken).getJson().getString("id"), odePath);
		org.json.JSONArray data = LiveApi.searchItems(folderId, q, liveToken).getJson().getJSONArray("data");
		ArrayList<ExplorerItem> found = new ArrayList<ExplorerItem>();
		for (int i = 0; i < data.length(); i++) {
			JSONObject e = data.getJSONObject(i);
			boolean folder = e.getString("type").equals("folder") || e.getString("type").equals("album");
			ExplorerItem item = new ExplorerItem(this, found.size(), folder ? getResources().getDrawable(R.drawable.ic_carpeta) : null,
					oneDriveFolderPath(e.getString("parent_id"), folders) + e.getString("name") + (folder ? "/" : ""),
					folder ? "odefolder/*" : getFileInfo(e.getString("name"))[0], "", e.getString("id"), "", "", false);
			item.setDate(folder ? 0 : e.optLong("size"));
			found.add(item);
		}
		showFlat(found, 46, 14);
	}

	/** The path of a OneDrive folder, from its parents up to one known; known keeps the ones found. */
	private String oneDriveFolderPath(String id, Map<String, String> known) throws Exception {
		if (!known.containsKey(id)) {
			JSONObject f = LiveApi.getItemInfo(id, liveToken).getJson();
			known.put(id, oneDriveFolderPath(f.getString("parent_id"), known) + f.getString("name") + "/");
		}
		return known.get(id);
	}

	/** Long press on a OneDrive account: rename it or forget it (oneDriveAccountMenu). */
	boolean showOneDriveAccountMenu(int position, ContextMenu menu) {
		menu.addItem(0, getString(R.string.tEditar));
		menu.addItem(0, getString(R.string.btnBorrar));
		menu.getListView().setOnItemClickListener(new SavedServerMenuClickListener(this, position, menu));
		menu.show();
		return true;
	}

	/** The OneDrive account's menu: 0 rename it (the "OneDrive" name dialog), 1 forget it. */
	void oneDriveAccountMenu(int row, ExplorerItem account) {
		if (row == 0) {
			Dialog name = createDialog(this, "OneDrive", Integer.parseInt(account.getOwner()));
			name.setTitle(R.string.btnRenombrar);
			name.show();
		} else {
			database.deleteEntry("ServidoresRemotos", Integer.valueOf(account.getOwner()), savedRemote(account)[0]);
			showAccountList();
		}
	}

	// ---------------------------------------------------------------- SugarSync

	// The SugarSync account on screen under the names the threads and tasks use (setSugarSync keeps
	// them in step): its access token (googleToken is ThumbnailTask's name for it), the folder on
	// screen, its ref ("/" the account's top, where the loader lists the account's collections) and
	// its path "ssc://<account>/…/", and the account, the path's first segment. sscServerType and
	// sscParentId are SscFolderLoader's: the kind the folder was opened as and its ".." row's ref.
	static String sscSession = "", authToken = "", sscUser = "", currentSscPath = "";
	static String sscServerType = "", sscParentId = "";
	// The key FindSavedServerRunnable saves a new account under.
	static String savedServerKey = "";
	// ReloadSelectionRunnable's reload after a delete: a row (unused, the list starts at its top) and
	// whether it logs in again.
	static int pendingPosition = 0;
	static boolean pendingPath = false;
	// The login {user, password} of the account being added, saved with it.
	private String[] sscNewLogin = { "", "" };
	SscSearchThread createLocalEntryThread;
	/** After DeleteSscFilesThread and EmptySscTrashThread: the SugarSync folder on screen is listed again. */
	Runnable afterSscDeleteRunnable = new ReloadSelectionRunnable(this);

	/** The token, the folder on screen (its ref and its path) and the account, under all their names. */
	static void setSugarSync(String token, String ref, String path) {
		sscToken = sscSession = authToken = sscCredentials = collectionToken = sugarSyncToken = googleToken = token;
		sscFolderId = sugarSyncFolder = sscTargetFolderId = ref;
		sscPath = currentSscPath = sugarSyncPath = currentPath = currentFolder = reloadPath = path;
		sscAccount = sscUser = sugarSyncRoot = path.substring("ssc://".length(), path.indexOf('/', "ssc://".length()));
		sugarSyncTopPath = "ssc://" + sscAccount + "/";
	}

	/**
	 * With the "servidorSugarSync" setting ("host:port", e.g. the SugarSync stand-in on this machine),
	 * the https requests to api.sugarsync.com (the login, /user and the refs it hands out) go there;
	 * empty sends them to SugarSync.
	 */
	void pointSugarSync() {
		com.peltevo.multiexplorador.api.RedirectSocketFactory.redirect("api.sugarsync.com",
				PreferenceManager.getDefaultSharedPreferences(this).getString("servidorSugarSync", ""));
	}

	/** "Add account" item 3: the account's name dialog; saveAccount then asks for its login. */
	void addSscAccount() {
		Dialog name = createDialog(this, "SugarSync", -1);
		name.setTitle(R.string.tCuentaSugarSync);
		name.show();
	}

	/**
	 * A new account, from saveAccount: from the name dialog (no key yet) its login is asked for;
	 * FindSavedServerRunnable comes back with its key once the login worked, and it is saved with it.
	 */
	void saveSscAccount(String name, String key) {
		if (key.equals("")) {
			askSscLogin(name);
			return;
		}
		database.saveRemoteServer(-1, name, key, sscNewLogin[0], sscNewLogin[1], -1, "ssc", "");
		showAccountList();
	}

	/** The login of the new account name, in the connection dialog's user and password fields. */
	void askSscLogin(String name) {
		View form = getLayoutInflater().inflate(R.layout.dialogo_conexion, null);
		for (int id : new int[] { R.id.etNombre, R.id.etDireccion, R.id.etPuerto, R.id.cbAnonimo, R.id.rgProtocolo }) {
			form.findViewById(id).setVisibility(View.GONE);
		}
		EditText user = form.findViewById(R.id.etUsuario), password = form.findViewById(R.id.etClave);
		Button show = form.findViewById(R.id.btnMostrarClave);
		show.setOnClickListener(new PasswordToggleListener(this, password, show));
		new AlertDialog.Builder(this).setTitle(R.string.tAutentificacion).setView(form)
				.setPositiveButton(android.R.string.ok, (d, w) -> signInSugarSync(name, user.getText().toString(),
						password.getText().toString()))
				.setNegativeButton(android.R.string.cancel, new SscLoginCancelListener(this)).show();
	}

	/** On a worker: the login is tried, then FindSavedServerRunnable saves the account unless its login or name is saved. */
	void signInSugarSync(String name, String user, String password) {
		new Thread(() -> {
			try {
				sscLogin(user, password);
				sscNewLogin = new String[] { user, password };
				new FindSavedServerRunnable(this, "ssc://" + name + "/", user, name).run();
			} catch (IOException e) {
				showError(getString(R.string.eMedioNoDisponible));
			}
		}).start();
	}

	/** The key an account is saved under (its direccion): its login's user. */
	static String findSavedServerKey(String path, String user) {
		return user;
	}

	void saveServer(int id, String name, String address, String user, String password, String protocol, String type,
			int port) {
		saveAccount(id, name, address, user, password, protocol, type, port);
	}

	/** SscFolderLoader's new login: a fresh token (for the one it replaces) from the saved login of the account on screen. */
	static String sscLogin(String token) throws IOException {
		return getSscToken(sscAccount);
	}

	/** The refs of the account's collections, from /user, in the order SscFolderLoader numbers them (7 the trash). */
	static java.util.List<String> getSscRootFolders(String token) throws Exception {
		String user = UserClient.getUser(token).getBody();
		java.util.List<String> refs = new ArrayList<String>();
		for (String name : new String[] { "magicBriefcase", "receivedShares", "syncfolders", "mobilePhotos", "albums",
				"publicLinks", "webArchive", "deleted" }) {
			refs.add(XmlQuery.query(user, "/user/" + name + "/text()").get(0));
		}
		return refs;
	}

	/** A folder's description (GET on its ref), which names its parent. */
	static ApiResponse getSscFolder(String ref, String token) throws IOException {
		return CollectionClient.getResource(ref, token);
	}

	static ApiResponse getSscCollection(String ref, String token) {
		return listCollection(ref, token);
	}

	static ApiResponse getCollectionContents(String ref, String token) {
		return listCollection(ref, token);
	}

	static String getSscTrashPath(String token) throws Exception {
		return getSessionId(token);
	}

	static String getCollectionUrl(String token) throws Exception {
		return getSessionId(token);
	}

	/** Deletes a folder for good with everything in it (DELETE on its ref); false when that failed. */
	boolean deleteSscFolder(String ref, String token) {
		try {
			return CollectionClient.deleteResource(ref, token).getStatusCode() <= 299;
		} catch (IOException e) {
			return false;
		}
	}

	boolean deleteFolder(String ref, String token) {
		return deleteSscFolder(ref, token);
	}

	/** An account row: its top, where the loader logs in first; the tab's SugarSync history starts again. */
	void openSscAccount(ExplorerItem row) {
		database.deleteByTab("Pssc", connectionMode);
		openSscFolder("sscserver/*", "/", row.getPath(), false);
	}

	/** Lists a SugarSync folder on SscFolderLoader's worker; its rows go under path. force logs in again first. */
	void openSscFolder(String kind, String ref, String path, boolean force) {
		setMedium(4, 13);
		setSugarSync(sscToken, ref, path);
		fileItems.clear();
		selectedItems.clear();
		selectedCount = 0;
		updateView(0);
		new Thread(new SscFolderLoader(this, progressDialog(), ref, kind, force, path)).start();
	}

	void reloadSscFolder(boolean force) {
		openSscFolder("sscfolder/*", sscFolderId, sscPath, force);
	}

	/** ReloadSelectionRunnable's reload of the SugarSync folder on screen (path is the account's top); force logs in again. */
	void loadDirectory(String path, int position, boolean force, boolean record) {
		openSscFolder("sscfolder/*", sscFolderId, sscPath, force);
	}

	/**
	 * A row of SugarSync: an account, "..", a folder or collection (the one left goes on the Pssc
	 * back-stack), or a file, downloaded and viewed.
	 */
	void openSscItem(ExplorerItem item, int position) {
		String kind = item.getName();
		if (kind.equals("sscserver/*")) {
			openSscAccount(item);
		} else if (kind.equals("sscfparent/*")) {
			openSscFolder("sscfolder/*", item.getType(), item.getPath(), false);
		} else if (kind.equals("sscfolder/*") || kind.equals("sscraiz/*")) {
			database.insertDirectoryEntry("Pssc", sscPath, sscFolderId, position, connectionType, connectionMode);
			openSscFolder(kind, item.getType(), item.getPath(), false);
		} else {
			openSmbFile(item, Intent.ACTION_VIEW);
		}
	}

	/** Up: the ".." row of the folder on screen, when it has one. */
	void sscUp() {
		if (!fileItems.isEmpty() && fileItems.get(0).getName().equals("sscfparent/*")) {
			openSscItem(fileItems.get(0), 0);
		}
	}

	/** Back: the last folder of the Pssc back-stack. */
	boolean sscBack() {
		if (database.countByTab("Pssc", connectionMode) > 0) {
			Cursor c = database.queryByTab("Pssc", connectionMode);
			String path = c.getString(1), ref = c.getString(2);
			c.close();
			database.closeConnection();
			database.deleteLastByTab("Pssc", connectionMode);
			openSscFolder("sscfolder/*", ref, path, false);
			return true;
		}
		return false;
	}

	/** Renames the selected row (SscRenameThread, by its ref), then lists the folder again. */
	void renameSscFile(String name) {
		ExplorerItem item = selectedItems.get(0);
		ProgressDialog progress = progressDialog();
		new Thread(() -> {
			new SscRenameThread(this, item.getName().contains("folder"), item.getType(), name).run();
			database.deleteTamanosByPrefix(sscPath);
			progress.dismiss();
			handler.post(() -> reloadSscFolder(false));
		}).start();
	}

	/** The account's trash row at its top. */
	boolean isSscTrash(ExplorerItem item) {
		return item.getName().equals("sscraiz/*")
				&& item.getPath().equals("ssc://" + sscAccount + "/" + getString(R.string.tPapeleraSSC) + "/");
	}

	/** Long press on a SugarSync account (rename, forget) or on its trash (empty it, properties). */
	boolean showSscMenu(ExplorerItem item, int position, ContextMenu menu) {
		if (item.getName().equals("sscserver/*")) {
			menu.addItem(0, getString(R.string.tEditar));
			menu.addItem(0, getString(R.string.btnBorrar));
			menu.getListView().setOnItemClickListener(new SavedServerMenuClickListener(this, position, menu));
		} else {
			menu.addItem(0, getString(R.string.tVaciarPapelera));
			menu.addItem(0, getString(R.string.btnPropiedades));
			menu.getListView().setOnItemClickListener(new MenuItemClickListener(this, position, menu));
		}
		menu.show();
		return true;
	}

	/** The account's menu: 0 rename it (the "SugarSync" name dialog), 1 forget it. */
	void sscAccountMenu(int row, ExplorerItem account) {
		if (row == 0) {
			Dialog name = createDialog(this, "SugarSync", Integer.parseInt(account.getOwner()));
			name.setTitle(R.string.btnRenombrar);
			name.show();
		} else {
			database.deleteEntry("ServidoresRemotos", Integer.valueOf(account.getOwner()), savedRemote(account)[0]);
			showAccountList();
		}
	}

	/**
	 * SugarSync search, on SscSearchThread's worker: the files and folders under the folder
	 * path (its ref; "/" the account's collections) whose name holds q, as a flat list.
	 */
	void searchSugarSync(String path, String ref, String q) throws Exception {
		String[] names = { "Mbc", getString(R.string.tCompartidosSSC), getString(R.string.tSincronizadosSSC),
				getString(R.string.tFotosSSC), "Albums", getString(R.string.tEnlacesSSC), getString(R.string.tArchivosWebSSC),
				getString(R.string.tPapeleraSSC) };
		java.util.List<String> refs = ref.equals("/") ? getSscRootFolders(sscToken) : Collections.singletonList(ref);
		ArrayList<ExplorerItem> found = new ArrayList<ExplorerItem>();
		for (int i = 0; i < refs.size(); i++) {
			findSscEntries(ref.equals("/") ? path + names[i] + "/" : path, refs.get(i), q, found);
		}
		showFlat(found, 45, 13);
	}

	private void findSscEntries(String folder, String ref, String q, ArrayList<ExplorerItem> found) throws Exception {
		String xml = listCollection(ref, sscToken).getBody();
		java.util.List<String> files = XmlQuery.query(xml, "/collectionContents/file/displayName/text()"
				+ " | /collectionContents/file/ref/text() | /collectionContents/file/size/text()");
		for (int i = 0; i < files.size(); i += 3) {
			if (files.get(i).toLowerCase(locale).contains(q)) {
				ExplorerItem item = new ExplorerItem(this, found.size(), null, folder + files.get(i),
						getFileInfo(files.get(i))[0], "", files.get(i + 1), "", "", false);
				item.setDate(Long.parseLong(files.get(i + 2)));
				found.add(item);
			}
		}
		java.util.List<String> folders = XmlQuery.query(xml, "/collectionContents/collection[@type=\"folder\"]/displayName/text()"
				+ " | /collectionContents/collection[@type=\"folder\"]/ref/text()");
		for (int i = 0; i < folders.size(); i += 2) {
			if (folders.get(i).toLowerCase(locale).contains(q)) {
				found.add(new ExplorerItem(this, found.size(), getResources().getDrawable(R.drawable.ic_carpeta),
						folder + folders.get(i) + "/", "sscfolder/*", "drw-rw-rw-", folders.get(i + 1), "", "", false));
			}
			findSscEntries(folder + folders.get(i) + "/", folders.get(i + 1), q, found);
		}
	}

	// ---------------------------------------------------------------- modes, devices and bookmarks

	/** Mode menu: the devices view, root mode on or off. */
	void showModeMenu(View anchor) {
		int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics());
		QuickActionPopup popup = new QuickActionPopup(this, width, themeName);
		popup.addItem(new QuickActionItem(0, getString(R.string.tDispositivos), getResources().getDrawable(R.drawable.ic_carpeta)));
		popup.addItem(new QuickActionItem(1, getString(rootMode ? R.string.tDesactivarRoot : R.string.tActivarRoot),
				getResources().getDrawable(R.drawable.ic_aplicacion)));
		popup.setItemClickListener((source, pos, actionId) -> {
			popup.dismiss();
			if (pos == 0) {
				showDevices();
			} else {
				setRootMode(!rootMode);
			}
		});
		popup.show(anchor, false);
	}

	/** Lists the device's mounts (/mnt), with thumbnails when they are on. */
	void showDevices() {
		ProgressDialog progress = progressDialog();
		if (viewType == 51) {
			(thumbs == 1 ? new MntGalleryThread(this, progress) : new MntIconsThread(this, progress)).start();
		} else {
			(thumbs == 1 ? new MntDetailsThread(this, progress) : new MntListThread(this, progress)).start();
		}
	}

	/** On a Mnt thread's worker: the folders under path become a flat list (medium 41) of rows of kind type. */
	void showMntList(String path, String type) throws Exception {
		ArrayList<ExplorerItem> found = new ArrayList<ExplorerItem>();
		File[] folders = new File(path).listFiles();
		if (folders != null) {
			Arrays.sort(folders);
			for (File f : folders) {
				if (f.isDirectory()) {
					found.add(new ExplorerItem(this, found.size(), getResources().getDrawable(R.drawable.ic_carpeta),
							f.getPath() + "/", type, "", "", "", "", false));
				}
			}
		}
		// Refresh shows the devices again.
		reloadPath = path;
		showFound(found);
	}

	void showMntIcons(String path, String type) throws Exception {
		showMntList(path, type);
	}

	void showMntDetails(String path, String type) throws Exception {
		showMntList(path, type);
	}

	void showMntGallery(String path, String type) throws Exception {
		showMntList(path, type);
	}

	/** From a worker: rows of a flat local list (medium 41) replace the list; they are in when it returns. */
	private void showFound(ArrayList<ExplorerItem> found) throws Exception {
		showFlat(found, 41, 0);
	}

	/** From a worker: rows of a flat list (medium 41 to 47, of that remote kind) replace the list. */
	private void showFlat(ArrayList<ExplorerItem> found, int medium, int kind) throws Exception {
		FutureTask<Void> show = new FutureTask<Void>(() -> {
			setMedium(medium, kind);
			fileItems.clear();
			fileItems.addAll(found);
		}, null);
		handler.post(show);
		show.get();
	}

	/** The bookmark toggle: checking it asks for the bookmark's name. */
	void onBookmarkToggle(ToggleButton toggle) {
		if (toggle.isChecked()) {
			Dialog dialog = createDialog(this, "marcador");
			dialog.setTitle(R.string.bMarcador);
			dialog.show();
		}
	}

	/**
	 * Saves the folder on screen as a bookmark: its path, its kind (its location's scheme, "local" on
	 * the device) and what reopening it needs (folderHere).
	 */
	void addBookmark(String name) {
		String[] here = folderHere();
		database.insertBookmark(name, here[0], here[0].contains("://") ? here[0].substring(0, here[0].indexOf(':')) : "local",
				here[1], 0);
		((ToggleButton) findViewById(R.id.tbAMarcador)).setChecked(false);
	}

	/** The saved bookmarks in a popup; picking one opens it. */
	boolean showBookmarks(View anchor) {
		int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics());
		QuickActionPopup popup = new QuickActionPopup(this, width, themeName);
		Cursor c = database.queryAll("Marcadores");
		for (int i = 0; c != null && c.moveToPosition(i); i++) {
			popup.addItem(new QuickActionItem(i, c.getString(1), getResources().getDrawable(R.drawable.ic_carpeta),
					c.getString(2), c.getString(4), c.getString(3)));
		}
		if (c != null) {
			c.close();
		}
		database.closeConnection();
		popup.setItemClickListener(new ItemActionListener(this, popup));
		popup.show(anchor, false);
		return true;
	}

	/** A bookmark picked from the popup: its folder is opened, logging in as its location does. */
	void handleItemAction(String link, String kind, String data) {
		openFolderOf(link, data);
	}

	// ---------------------------------------------------------------- file operations

	void copySelection() {
		fillClipboard(1);
	}

	void cutSelection() {
		fillClipboard(2);
	}

	/** Keeps the selection for the paste bar and leaves selection mode. */
	private void fillClipboard(int operation) {
		if (selectedItems.isEmpty()) {
			Toast.makeText(this, R.string.tSelMinimo, Toast.LENGTH_SHORT).show();
			return;
		}
		clipboard.clear();
		clipboard.addAll(selectedItems);
		clipboardFolder = folderHere();
		clipboardFtp = remoteType == 11 && (connectionType == 4 || connectionType == 43) ? ftpLogin() : null;
		clipboardDropbox = remoteType == 12 && (connectionType == 4 || connectionType == 44) ? dropboxLogin() : null;
		previousMode = connectionType;
		setPasteOperation(operation);
		((ToggleButton) findViewById(R.id.tbSeleccion)).setChecked(false);
		selectionMode = 1;
		clearSelection();
		findViewById(R.id.hsvBotonesPegar).setVisibility(View.VISIBLE);
		showMainButtons(false);
	}

	/** Copies or moves the clipboard into the folder on screen; items of an FTP server are read through a second connection. */
	void pasteSelection() {
		findViewById(R.id.hsvBotonesPegar).setVisibility(View.GONE);
		showMainButtons(true);
		ArrayList<ExplorerItem> items = new ArrayList<ExplorerItem>(clipboard);
		int mode = pasteOperation == 2 ? 1 : 0;
		if (clipboardDropbox != null) {
			setSourceDropbox(clipboardDropbox);
		}
		withSourceFtp(clipboardFtp, () -> new CopyTask(this).execute(items, mode));
		setPasteOperation(0);
	}

	static void setSelectedPosition(int position) {
		selectedPosition = position;
	}

	static void setPasteOperation(int operation) {
		pasteOperation = operation;
	}

	void showMainButtons(boolean show) {
		findViewById(R.id.hsvBotones).setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/** Goes back to the folder the clipboard's items were taken from, on any medium. */
	void restoreMode(int medium) {
		openFolderOf(clipboardFolder[0], clipboardFolder[1]);
	}

	/** Asks, then deletes the selection on a worker. */
	void deleteSelection() {
		if (selectedItems.isEmpty()) {
			Toast.makeText(this, R.string.tSelMinimo, Toast.LENGTH_SHORT).show();
			return;
		}
		new AlertDialog.Builder(this).setTitle(R.string.btnBorrar).setMessage(R.string.tBorrarSeleccion)
				.setPositiveButton(R.string.tSi, (d, w) -> {
					ProgressDialog progress = new ProgressDialog(this);
					progress.setCancelable(false);
					progress.setMessage(getString(R.string.tCargando));
					progress.show();
					if (remoteType == 10) {
						new DeleteSmbFilesThread(this, progress).start();
					} else if (remoteType == 11) {
						new DeleteFtpFilesThread(this, progress).start();
					} else if (remoteType == 12) {
						new DeleteDropboxFilesThread(this, progress).start();
					} else if (remoteType == 14) {
						new DeleteOneDriveFilesThread(this, progress).start();
					} else if (remoteType == 13) {
						new DeleteSscFilesThread(this, progress).start();
					} else if (remoteType == 15) {
						new DeleteDriveFilesThread(this, progress).start();
					} else {
						new DeleteFilesThread(this, progress).start();
					}
				}).setNegativeButton("No", new CancelSelectionListener(this)).show();
	}

	/** Renames the selected row's file or folder in its folder. */
	void renameFile(String name) {
		if (remoteType == 13) {
			renameSscFile(name);
			return;
		}
		if (remoteType == 14) {
			renameOneDriveFile(name);
			return;
		}
		if (remoteType == 15) {
			renameDriveFile(name);
			return;
		}
		if (remoteType == 10) {
			ExplorerItem item = selectedItems.get(0);
			onShare(() -> new SmbFile(item.getPath(), smbAuth).renameTo(new SmbFile(
					getParentPath(item.getPath()) + name + (item.getPath().endsWith("/") ? "/" : ""), smbAuth)),
					getString(R.string.eRenombrar) + item.getPath());
			return;
		}
		if (remoteType == 11) {
			// RenameFolderThread renames on the server (paths from the login folder); the folder is
			// listed again after it.
			String from = getFileName(selectedItems.get(0).getPath());
			String dir = getParentPath(selectedItems.get(0).getPath()).replace(ftpBase + ftpHost + "/", "");
			ProgressDialog progress = progressDialog();
			new Thread(() -> {
				new RenameFolderThread(this, dir + from, dir + name).run();
				new LoadDirectoryThread(this, ftpFolderKind, progress, 0).run();
			}).start();
			return;
		}
		if (remoteType == 12) {
			// DropboxRenameThread moves it on the account; the folder is listed again after it.
			String from = selectedItems.get(0).getPath().replace("dbx://" + dropboxRoot, "");
			ProgressDialog progress = progressDialog();
			new Thread(() -> {
				new DropboxRenameThread(this, from, getParentPath(from) + name).run();
				loadDropbox(dropboxPath, null, 0, 0, progress);
			}).start();
			return;
		}
		database.deleteTamanosByPrefix(localPath);
		File from = new File(selectedItems.get(0).getPath());
		File to = new File(from.getParentFile(), name);
		if (rootMode ? !runAsRoot(to.getPath(), "mv " + shellQuote(from.getPath()) + " " + shellQuote(to.getPath()))
				: !from.renameTo(to)) {
			showError(getString(R.string.eRenombrar) + from.getPath());
		}
		refreshView();
	}

	void createFolder(String name) {
		if (remoteType == 13) {
			new SscCreateFolderThread(this, sscFolderId, name).start();
			return;
		}
		if (remoteType == 14) {
			// SkyDriveCreateFolderThread takes the name, then the id of the folder it goes in.
			new SkyDriveCreateFolderThread(this, name, skyDriveFolderId).start();
			return;
		}
		if (remoteType == 15) {
			// DriveCreateFolderThread takes the name, then the id of the folder it goes in.
			new DriveCreateFolderThread(this, name, driveFolderId).start();
			return;
		}
		if (remoteType == 10) {
			onShare(() -> new SmbFile(smbPath + name + "/", smbAuth).mkdir(), getString(R.string.eCrearDirectorio) + name);
			return;
		}
		if (remoteType == 11) {
			new FtpCreateFolderThread(this, name).start();
			return;
		}
		if (remoteType == 12) {
			new DropboxCreateFolderThread(this, dropboxPath, name).start();
			return;
		}
		database.deleteTamanosByPrefix(localPath);
		File folder = new File(localPath, name);
		if (rootMode ? !runAsRoot(folder.getPath(), "mkdir " + shellQuote(folder.getPath())) : !folder.mkdir()) {
			showError(getString(R.string.eCrearDirectorio) + folder.getPath());
		}
		refreshView();
	}

	interface ShareWork {
		void run() throws Exception;
	}

	/** Runs a change to the share on a worker, then lists the folder again; error is shown if it fails. */
	private void onShare(ShareWork work, String error) {
		ProgressDialog progress = progressDialog();
		new Thread(() -> {
			try {
				work.run();
				database.deleteTamanosByPrefix(smbPath);
			} catch (Exception e) {
				showError(error);
			}
			new ReloadSmbFolderThread(this, progress).run();
			handler.post(this::clearSelection);
		}).start();
	}

	/** Pins a home-screen shortcut that starts the app on the selected row's folder or file. */
	void createShortcut(String name) {
		ExplorerItem item = selectedItems.get(0);
		Intent open = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(item.getPath())), this,
				ExploradorActivity.class);
		int icon = item.getName().equals("folder/*") ? R.drawable.ic_carpeta : R.drawable.ic_desconocido;
		ShortcutInfo shortcut = new ShortcutInfo.Builder(this, item.getPath()).setShortLabel(name)
				.setIcon(Icon.createWithResource(this, icon)).setIntent(open).build();
		getSystemService(ShortcutManager.class).requestPinShortcut(shortcut, null);
		clearSelection();
	}

	/** Last path segment, without a trailing slash. */
	static String getFileName(String path) {
		String s = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
		return s.substring(s.lastIndexOf('/') + 1);
	}

	static String nameFromPath(String path) {
		return getFileName(path);
	}

	/** Parent folder, keeping its trailing slash. */
	static String getParentPath(String path) {
		String s = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
		return s.substring(0, s.lastIndexOf('/') + 1);
	}

	static String parentFromPath(String path) {
		return getParentPath(path);
	}

	/** Marks every row selected flag after selectedItems. */
	void refreshSelection() {
		for (ExplorerItem item : fileItems) {
			item.setSelected(selectedItems.contains(item));
		}
		selectedCount = selectedItems.size();
		updateView(-1);
	}

	void clearSelection() {
		selectedItems.clear();
		refreshSelection();
	}

	/** Selection popup: 0 select all, 1 clear, 2 select by pattern, 3 leave selection mode. */
	void onSelectionMenuItem(int pos, View toggle) {
		switch (pos) {
		case 0:
			selectedItems.clear();
			selectedItems.addAll(fileItems);
			refreshSelection();
			break;
		case 1:
			clearSelection();
			break;
		case 2:
			Dialog dialog = createDialog(this, "seleccionarpatron");
			dialog.setTitle(R.string.tSeleccionarPatron);
			dialog.show();
			break;
		case 3:
			((ToggleButton) toggle).setChecked(false);
			selectionMode = 1;
			clearSelection();
			break;
		}
	}

	/** Adds the rows whose names match the pattern, where * stands for any text and ? for one character. */
	void selectByPattern(String pattern) {
		StringBuilder regex = new StringBuilder();
		for (String part : pattern.split("((?<=[*?])|(?=[*?]))")) {
			regex.append(part.equals("*") ? ".*" : part.equals("?") ? "." : java.util.regex.Pattern.quote(part));
		}
		for (ExplorerItem item : fileItems) {
			if (item.getFileName().toLowerCase(locale).matches(regex.toString()) && !selectedItems.contains(item)) {
				selectedItems.add(item);
			}
		}
		refreshSelection();
	}

	// ---------------------------------------------------------------- input dialogs

	/**
	 * The connection dialog: 30 add and 32 edit a LAN server, 31 log in, 33 add an FTP and 34 an FTPS
	 * account, 35 edit one, 36 save a login; id is the row being edited.
	 */
	Dialog createDialog(Context context, int type, int id) {
		View form = getLayoutInflater().inflate(R.layout.dialogo_conexion, null);
		EditText name = form.findViewById(R.id.etNombre), address = form.findViewById(R.id.etDireccion),
				user = form.findViewById(R.id.etUsuario), password = form.findViewById(R.id.etClave),
				port = form.findViewById(R.id.etPuerto);
		RadioGroup protocols = form.findViewById(R.id.rgProtocolo);
		Button show = form.findViewById(R.id.btnMostrarClave);
		show.setOnClickListener(new PasswordToggleListener(this, password, show));
		port.addTextChangedListener(new RegexTextWatcher(this, java.util.regex.Pattern.compile("[0-9]{0,5}")));
		boolean ftp = type >= 33 && type <= 35;
		if (type == 31 || type == 36) {
			address.setVisibility(View.GONE);
		}
		if (type == 31) {
			name.setVisibility(View.GONE);
		}
		if (!ftp) {
			port.setVisibility(View.GONE);
		}
		port.setText("21");
		if (type != 34 && !(type == 35 && currentProtocol.equals("ftps://"))) {
			protocols.setVisibility(View.GONE);
		}
		if (type == 32) {
			ExplorerItem row = fileItems.get(id);
			name.setText(row.getInfo().replace("smb://", ""));
			address.setText(row.getPath().replace("smb://", "").replace("/", ""));
			user.setText(row.getType());
			password.setText(row.getExtra());
		} else if (type == 35) {
			String[] saved = savedRemote(fileItems.get(id));
			name.setText(saved[0].substring(saved[5].length() + 3));
			address.setText(saved[1].substring(saved[5].length() + 3));
			user.setText(saved[2]);
			password.setText(saved[3]);
			port.setText(saved[4]);
			protocols.check(saved[6].equals("SSL") ? R.id.rSSL : R.id.rTLS);
		}
		return new AlertDialog.Builder(context).setView(form)
				.setPositiveButton(android.R.string.ok, new ConnectDialogListener(this, user, password, type, address, name,
						form.findViewById(R.id.cbAnonimo), id, port, protocols))
				.setNegativeButton(android.R.string.cancel, new ConnectCancelListener(this)).create();
	}

	Dialog createDialog(Context context, String action) {
		return createDialog(context, action, -1);
	}

	/** One-line input dialog; DialogShowListener hands its OK button to InputDialogListener. */
	Dialog createDialog(Context context, String action, int accountId) {
		EditText text = new EditText(context);
		text.setSingleLine(true);
		AlertDialog dialog = new AlertDialog.Builder(context).setView(text)
				.setPositiveButton(android.R.string.ok, null)
				.setNegativeButton(android.R.string.cancel, new SelectionDialogListener(this, action)).create();
		dialog.setOnShowListener(new DialogShowListener(this, dialog, text, action, accountId));
		return dialog;
	}
}
