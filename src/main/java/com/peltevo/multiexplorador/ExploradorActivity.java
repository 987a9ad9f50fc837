package com.peltevo.multiexplorador;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.ToggleButton;

import com.peltevo.multiexplorador.database.ExplorerDatabase;
import com.peltevo.multiexplorador.preferencias.PreferenciasActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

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
	static int showDateInfo = 1, showTypeInfo = 1, showExtraInfo = 1, showOwnerInfo = 1, showSizeInfo = 1;
	static float detailTextSize = 12;
	static int folderSizeSetting = 0, sizeMode = 3, thumbs = 1, aicon = 1;
	static String pathPrefix = "";

	// Rutas
	static String rootPath = "/";
	static String currentLocalPath = "/";
	static String currentPath = "", remotePath = "", rootPrefix = "", rootReplacement = "", ftpPath = "";
	static String location12Path = "", location13Path = "", location14Path = "";

	static AsyncTask<?, ?, ?> backgroundTask;
	static ExplorerDatabase database;
	// Tab whose history back and forward walk.
	static int connectionMode = 0;

	Runnable refreshRunnable = new ReloadRunnable(this);
	// Kinds the filter shows, in the order of R.array.filtros; null shows every row.
	private ArrayList<Boolean> shownKinds = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		readPreferences();
		setTheme(themeName.startsWith("oscuro") ? R.style.oscuroHolo : R.style.luzHolo);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.explorador);
		handler = new UiHandler();
		database = new ExplorerDatabase(this, "multiexplorador.db", null, 12);
		rootPath = Environment.getExternalStorageDirectory().getPath();

		adapter = new ExplorerListAdapter(this, this);
		listView = (ListView) findViewById(R.id.lvExplorador);
		gridView = (GridView) findViewById(R.id.gvExplorador);
		listView.setAdapter(adapter);
		gridView.setAdapter(adapter);
		listView.setOnItemClickListener(new ItemClickSelectListener(this));
		gridView.setOnItemClickListener(new ItemClickSelectListener(this));

		findViewById(R.id.tbInicio).setOnClickListener(new UpNavigationListener(this));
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

		// A new screen starts out of selection mode, as its selection toggle does.
		selectionMode = 1;
		applyViewType();
		database.deleteByTab("Pfisicos", connectionMode);
		database.deleteByTab("Recorridos", connectionMode);
		navigateToPath(rootPath);
	}

	/** Reads the settings saved by PreferenciasActivity into the fields the rest of the code reads. */
	void readPreferences() {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
		themeName = p.getString("tema", "luzHolo");
		viewType = Integer.parseInt(p.getString("vista", "50"));
		showDateInfo = p.getBoolean("infoTamano", true) ? 1 : 0;
		showSizeInfo = p.getBoolean("infoFecha", true) ? 1 : 0;
		showOwnerInfo = p.getBoolean("infoPermisos", true) ? 1 : 0;
		showTypeInfo = p.getBoolean("infoPropietario", true) ? 1 : 0;
		showExtraInfo = p.getBoolean("infoGrupo", true) ? 1 : 0;
		detailTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
				Integer.parseInt(p.getString("tamanoTexto", "12")), getResources().getDisplayMetrics());
		folderSizeSetting = p.getBoolean("tamanoCarpetas", false) ? 1 : 0;
		sizeMode = Integer.parseInt(p.getString("modoTamano", "3"));
		thumbs = p.getBoolean("miniaturas", true) ? 1 : 0;
		aicon = p.getBoolean("iconosApk", true) ? 1 : 0;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == R.id.btnAjustes) {
			String previousTheme = themeName;
			readPreferences();
			if (!previousTheme.equals(themeName)) {
				recreate();
			} else {
				applyViewType();
				refreshView();
			}
		}
	}

	void onToolbarClick(int viewId) {
		if (viewId == R.id.btnAjustes) {
			startActivityForResult(new Intent(this, PreferenciasActivity.class).putExtra("TEMA", themeName),
					R.id.btnAjustes);
		}
	}

	// ---------------------------------------------------------------- list display

	/** Redraws the list and scrolls to position (a negative position keeps the scroll). */
	static void updateView(int position) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			handler.sendMessage(handler.obtainMessage(0, position, 0));
			return;
		}
		adapter.notifyDataSetChanged();
		if (position >= 0) {
			currentListView().setSelection(position);
		}
	}

	static AbsListView currentListView() {
		return viewType == 51 ? gridView : listView;
	}

	void applyViewType() {
		listView.setVisibility(viewType == 51 ? View.GONE : View.VISIBLE);
		gridView.setVisibility(viewType == 51 ? View.VISIBLE : View.GONE);
		adapter.notifyDataSetChanged();
	}

	static String removePrefix(String name, String prefix) {
		return name.startsWith(prefix) ? name.substring(prefix.length()) : name;
	}

	/** Human-readable size: bytes, KB, MB or GB. */
	String formatValue(long bytes) {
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

	// ---------------------------------------------------------------- local listing

	/** Lists a local folder into fileItems: folders first, then files, each by name. */
	void loadLocalDirectory(String path) {
		if (!path.endsWith("/")) {
			path = path + "/";
		}
		File[] files = new File(path).listFiles();
		if (files == null) {
			return;
		}
		Arrays.sort(files, (a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1)
				: a.getName().compareToIgnoreCase(b.getName()));
		connectionType = 0;
		currentLocalPath = path;
		fileItems.clear();
		selectedItems.clear();
		selectedCount = 0;
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", locale);
		for (File f : files) {
			boolean dir = f.isDirectory();
			String kind = dir ? "folder/*" : splitExtension(f.getName())[0];
			if (!isKindShown(kind, f.getName())) {
				continue;
			}
			String permissions = "", owner = "", group = "";
			try {
				PosixFileAttributes a = Files.readAttributes(f.toPath(), PosixFileAttributes.class);
				permissions = (dir ? "d" : "-") + PosixFilePermissions.toString(a.permissions());
				owner = a.owner().getName();
				group = a.group().getName();
			} catch (Exception e) {
				permissions = (dir ? "d" : "-") + (f.canRead() ? "r" : "-") + (f.canWrite() ? "w" : "-");
			}
			// The owner slot holds the permissions plus a last flag character: "d" for folders.
			ExplorerItem item = new ExplorerItem(this, fileItems.size(),
					dir ? getResources().getDrawable(R.drawable.ic_carpeta) : null,
					path + f.getName() + (dir ? "/" : ""), kind, permissions + (dir ? "d" : "f"), owner, group,
					dateFormat.format(new Date(f.lastModified())), false);
			if (!dir) {
				item.setDate(f.length());
			}
			fileItems.add(item);
		}
		updateView(0);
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
				.setNegativeButton(android.R.string.cancel, null).show();
	}

	void applyFilter(ArrayList<Boolean> shown) {
		shownKinds = shown.contains(false) ? shown : null;
		refreshView();
	}

	// ---------------------------------------------------------------- navigation

	/** Lists path and records it in the tab's history; a new visit empties the forward history. */
	void navigateToPath(String path) {
		loadLocalDirectory(path);
		if (!currentLocalPath.equals(database.getLastName("Pfisicos", connectionMode))) {
			database.insertDirectoryEntry("Pfisicos", currentLocalPath, "", 0, connectionType, connectionMode);
			database.deleteByTab("Recorridos", connectionMode);
		}
	}

	void navigateUp() {
		String parent = new File(currentLocalPath).getParent();
		if (parent != null) {
			navigateToPath(parent);
		}
	}

	void refreshView() {
		loadLocalDirectory(currentLocalPath);
	}

	void goBack() {
		if (database.countByTab("Pfisicos", connectionMode) > 1) {
			database.insertDirectoryEntry("Recorridos", database.getLastName("Pfisicos", connectionMode), "", 0,
					connectionType, connectionMode);
			database.deleteLastByTab("Pfisicos", connectionMode);
			loadLocalDirectory(database.getLastName("Pfisicos", connectionMode));
		}
	}

	void goForward() {
		String next = database.getLastName("Recorridos", connectionMode);
		if (!next.equals("")) {
			database.deleteLastByTab("Recorridos", connectionMode);
			loadLocalDirectory(next);
			database.insertDirectoryEntry("Pfisicos", currentLocalPath, "", 0, connectionType, connectionMode);
		}
	}

	/** Locations popup: 0 home, 1 music, 2 video, 3 images, 4 documents. */
	void openLocation(int pos) {
		String[] folders = { null, Environment.DIRECTORY_MUSIC, Environment.DIRECTORY_MOVIES,
				Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_DOCUMENTS };
		if (pos == 0) {
			navigateToPath(rootPath);
		} else if (pos < folders.length) {
			File folder = Environment.getExternalStoragePublicDirectory(folders[pos]);
			folder.mkdirs();
			navigateToPath(folder.getPath());
		}
	}

	// The remote kinds, the file operations, archives, bookmarks, accounts and the LAN scan join
	// with their own issues; until then these entry points of the shared listeners do nothing.
	void reloadRemoteDirectory(boolean closeSource) {
	}

	void renameFile(String name) {
	}

	void createFolder(String name) {
	}

	void createShortcut(String name) {
	}

	void createZip(String name) {
	}

	void addBookmark(String name) {
	}

	void saveAccount(int id, String name, String address, String user, String password, String protocol,
			String type, int port) {
	}

	void scanNetwork(String host, int maskBits) {
	}

	// ---------------------------------------------------------------- selection

	/** In selection mode 2 a tap toggles the row; otherwise it opens it. */
	void selectItem(int position, boolean toggle) {
		if (selectionMode == 2) {
			ExplorerItem item = fileItems.get(position);
			item.setSelected(!item.isSelected());
			if (item.isSelected()) {
				selectedItems.add(item);
			} else {
				selectedItems.remove(item);
			}
			selectedCount = selectedItems.size();
			updateView(-1);
		} else {
			openItem(position);
		}
	}

	void openItem(int position) {
		ExplorerItem item = fileItems.get(position);
		if (item.getName().equals("folder/*")) {
			navigateToPath(item.getPath());
		}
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
