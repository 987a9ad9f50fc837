package com.peltevo.multiexplorador;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the tests do on the screen: taps, long-press menus, popups, dialogs and waiting for workers. */
final class Steps {
	private Steps() {
	}

	/** Waits for a worker thread or task (10 s at most), running what it posts to the screen. */
	static void settle(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
		Thread.sleep(50);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Waits until the last listing's icons and folder sizes are done (three checks in a row), so
	 * that no work of one test reaches the main looper while the next one starts.
	 */
	static void finishWork() throws Exception {
		for (int quiet = 0, i = 0; quiet < 3 && i < 400; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
			quiet = done(ExploradorActivity.thumbnailTask) && done(ExploradorActivity.folderSizeTask) ? quiet + 1 : 0;
		}
	}

	private static boolean done(android.os.AsyncTask<?, ?, ?> task) {
		return task == null || task.getStatus() == android.os.AsyncTask.Status.FINISHED;
	}

	/** The position of the row with that file name, or -1. */
	static int row(String name) {
		for (int i = 0; i < ExploradorActivity.fileItems.size(); i++) {
			if (ExploradorActivity.fileItems.get(i).getFileName().equals(name)) {
				return i;
			}
		}
		return -1;
	}

	static List<String> names() {
		List<String> names = new ArrayList<>();
		for (ExplorerItem item : ExploradorActivity.fileItems) {
			names.add(item.getFileName());
		}
		return names;
	}

	/** The files under dir that this process holds open (its /proc/self/fd links). */
	static List<String> openUnder(java.io.File dir) throws java.io.IOException {
		List<String> open = new ArrayList<>();
		for (java.io.File fd : new java.io.File("/proc/self/fd").listFiles()) {
			try {
				String target = java.nio.file.Files.readSymbolicLink(fd.toPath()).toString();
				if (target.startsWith(dir.getCanonicalPath() + "/")) {
					open.add(target);
				}
			} catch (java.io.IOException gone) {
				// a descriptor closed while the folder was read
			}
		}
		return open;
	}

	/**
	 * With foto.png's thumbnail on screen: neither making it nor reading it back from the cache on
	 * the next listing (Refresh) keeps its file open.
	 */
	static void thumbnailsLeftClosed(android.app.Activity activity) throws Exception {
		org.junit.Assert.assertEquals(List.of(), openUnder(ExploradorActivity.thumbnailDir));
		activity.findViewById(R.id.btnRefrescar).performClick();
		settle(() -> row("foto.png") >= 0 && ExploradorActivity.fileItems.get(row("foto.png")).getIcon() != null);
		finishWork();
		org.junit.Assert.assertEquals(List.of(), openUnder(ExploradorActivity.thumbnailDir));
	}

	static void tap(String name) {
		int pos = row(name);
		ExploradorActivity.listView.performItemClick(null, pos, pos);
		ShadowLooper.idleMainLooper();
	}

	/** Long-presses the row and picks the menu entry with that label. */
	static void menu(String name, int label) {
		int pos = row(name);
		ExploradorActivity.listView.getOnItemLongClickListener().onItemLongClick(ExploradorActivity.listView, null, pos, pos);
		ShadowLooper.idleMainLooper();
		ListView entries = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvMenuContextual);
		String text = RuntimeEnvironment.getApplication().getString(label);
		for (int i = 0; i < entries.getAdapter().getCount(); i++) {
			View v = entries.getAdapter().getView(i, null, entries);
			if (((TextView) v.findViewById(R.id.txtItemMenu)).getText().toString().equals(text)) {
				entries.performItemClick(v, i, i);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("no menu entry " + text);
	}

	/** Entry pos of the quick-action popup that the last click opened. */
	static View popupItem(int pos) {
		View content = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		return ((ViewGroup) content.findViewById(R.id.tracks)).getChildAt(pos);
	}

	/** Goes to the local start folder, from the locations popup. */
	static void toStart(android.app.Activity activity) {
		activity.findViewById(R.id.btnUbicaciones).performClick();
		ShadowLooper.idleMainLooper();
		popupItem(0).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Pastes the clipboard into the local start folder, from the locations popup. */
	static void pasteAtHome(android.app.Activity activity, String name) throws Exception {
		toStart(activity);
		activity.findViewById(R.id.btnPegar).performClick();
		settle(() -> row(name) >= 0);
	}

	/** The home toggle: its first click checks it (and clears the selection), its second goes to the top. */
	static void home(android.app.Activity activity) {
		activity.findViewById(R.id.tbInicio).performClick();
		activity.findViewById(R.id.tbInicio).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Taps leeme.txt, whose downloaded copy the viewer gets holding text, then shares it from its menu. */
	static void openAndShare(android.app.Activity activity, String text) throws Exception {
		tap("leeme.txt");
		settle(() -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
		android.content.Intent view = Shadows.shadowOf(activity).getNextStartedActivity();
		org.junit.Assert.assertEquals(android.content.Intent.ACTION_VIEW, view.getAction());
		org.junit.Assert.assertEquals(text, text(new java.io.File(view.getData().getPath())));

		menu("leeme.txt", R.string.btnCompartirArchivo);
		settle(() -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
		android.content.Intent share = Shadows.shadowOf(activity).getNextStartedActivity().getParcelableExtra(android.content.Intent.EXTRA_INTENT);
		org.junit.Assert.assertEquals(android.content.Intent.ACTION_SEND, share.getAction());
	}

	/**
	 * "Abrir con" on leeme.txt (text), answered with a viewer in the picker: the viewer gets a URL
	 * serving the text. Then sub/cancion.mp3, tapped, goes to a chooser with a URL serving its bytes.
	 */
	static void openWithAndPlay(android.app.Activity activity, String text) throws Exception {
		org.robolectric.shadows.ShadowActivity shadow = Shadows.shadowOf(activity);
		menu("leeme.txt", R.string.btnAbrirCon);
		android.content.Intent pick = shadow.getNextStartedActivityForResult().intent;
		org.junit.Assert.assertEquals(android.content.Intent.ACTION_PICK_ACTIVITY, pick.getAction());
		// The picker intent is also in the list of started activities.
		shadow.clearNextStartedActivities();
		shadow.receiveResult(pick, android.app.Activity.RESULT_OK, new android.content.Intent(android.content.Intent.ACTION_VIEW)
				.setComponent(new android.content.ComponentName("com.visor", "com.visor.Visor")));
		settle(() -> shadow.peekNextStartedActivity() != null);
		android.content.Intent viewer = shadow.getNextStartedActivity();
		org.junit.Assert.assertEquals("com.visor", viewer.getComponent().getPackageName());
		org.junit.Assert.assertEquals(text, fetch(viewer));

		tap("sub");
		settle(() -> row("cancion.mp3") >= 0);
		tap("cancion.mp3");
		settle(() -> shadow.peekNextStartedActivity() != null);
		android.content.Intent chooser = shadow.getNextStartedActivity().getParcelableExtra(android.content.Intent.EXTRA_INTENT);
		org.junit.Assert.assertEquals("audio/mpeg", chooser.getType());
		org.junit.Assert.assertEquals("0123456789ABCDEFGHIJ", fetch(chooser));
	}

	/**
	 * In docs, on screen, holding a.zip (dentro/x.txt), leeme.txt (text) and sub/cancion.mp3: views
	 * and extracts a.zip, then zips leeme.txt and sub into copia.zip.
	 */
	static void viewExtractAndZip(android.app.Activity activity, java.io.File docs, String text) throws Exception {
		menu("a.zip", R.string.btnVerComprimido);
		String loading = activity.getString(R.string.tCargando);
		settle(() -> !message().equals(loading));
		org.junit.Assert.assertTrue(message().contains("x.txt"));
		press(android.content.DialogInterface.BUTTON_POSITIVE);

		menu("a.zip", R.string.btnDescomprimir);
		settle(() -> new java.io.File(docs, "dentro/x.txt").exists() && row("dentro") >= 0);
		org.junit.Assert.assertEquals("x", text(new java.io.File(docs, "dentro/x.txt")));

		activity.findViewById(R.id.tbSeleccion).performClick();
		tap("leeme.txt");
		tap("sub");
		activity.findViewById(R.id.btnZip).performClick();
		ShadowLooper.idleMainLooper();
		type("copia");
		settle(() -> row("copia.zip") >= 0);
		try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(new java.io.File(docs, "copia.zip"))) {
			org.junit.Assert.assertEquals(text, new String(zip.getInputStream(zip.getEntry("leeme.txt")).readAllBytes()));
			org.junit.Assert.assertEquals("0123456789ABCDEFGHIJ",
					new String(zip.getInputStream(zip.getEntry("sub/cancion.mp3")).readAllBytes()));
		}
	}

	/** In a folder holding sub/ and leeme.txt: opens sub, goes Back, then Forward to sub again. */
	static void subBackAndForward(android.app.Activity activity) throws Exception {
		tap("sub");
		settle(() -> row("cancion.mp3") >= 0);
		activity.findViewById(R.id.btnAtras).performClick();
		settle(() -> row("leeme.txt") >= 0);
		activity.findViewById(R.id.btnAdelante).performClick();
		settle(() -> row("cancion.mp3") >= 0);
	}

	/** Copies the row, goes to the local start folder and presses "Volver" on the paste bar. */
	static void copyAndReturn(android.app.Activity activity, String name) {
		menu(name, R.string.btnCopiar);
		toStart(activity);
		activity.findViewById(R.id.btnVolverPegar).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Bookmarks the folder on screen, goes to the local start folder, then picks the bookmark (long press on its toggle). */
	static void bookmarkAndLeave(android.app.Activity activity) {
		activity.findViewById(R.id.tbAMarcador).performClick();
		ShadowLooper.idleMainLooper();
		type("marcador");
		toStart(activity);
	}

	static void pickBookmark(android.app.Activity activity) {
		activity.findViewById(R.id.tbAMarcador).performLongClick();
		ShadowLooper.idleMainLooper();
		popupItem(0).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Searches for text (the search dialog's second field) and waits for the results on that medium. */
	static void search(android.app.Activity activity, String text, int medium) throws Exception {
		activity.findViewById(R.id.btnBuscar).performClick();
		ShadowLooper.idleMainLooper();
		((android.widget.EditText) ((android.widget.LinearLayout) Shadows.shadowOf(dialog()).getView()).getChildAt(1)).setText(text);
		press(android.content.DialogInterface.BUTTON_POSITIVE);
		settle(() -> ExploradorActivity.connectionType == medium && !ExploradorActivity.fileItems.isEmpty());
	}

	/**
	 * A search that the server does not answer: the wait dialog closes and the remote search error
	 * shows.
	 */
	static void searchWithTheServerDown(android.app.Activity activity) throws Exception {
		org.robolectric.shadows.ShadowToast.reset();
		activity.findViewById(R.id.btnBuscar).performClick();
		ShadowLooper.idleMainLooper();
		((android.widget.EditText) ((android.widget.LinearLayout) Shadows.shadowOf(dialog()).getView()).getChildAt(1)).setText("leeme");
		press(android.content.DialogInterface.BUTTON_POSITIVE);
		String error = activity.getString(R.string.eBuscarRemoto);
		settle(() -> error.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
		org.junit.Assert.assertEquals(error, org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		noWaitShowing();
	}

	/** No wait dialog is left on screen. */
	static void noWaitShowing() {
		for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
			org.junit.Assert.assertFalse(d instanceof android.app.ProgressDialog && d.isShowing());
		}
	}

	/**
	 * In docs (leeme.txt, sub/cancion.mp3) of a remote location: Back and Up on a search's results
	 * list docs again, and the search button on results searches that location again.
	 */
	static void leaveResultsAndSearchAgain(android.app.Activity activity, int medium) throws Exception {
		String docs = ExploradorActivity.currentPath;
		for (int button : new int[] { R.id.btnAtras, R.id.btnSubir }) {
			search(activity, "leeme", medium);
			activity.findViewById(button).performClick();
			settle(() -> ExploradorActivity.connectionType == 4 && row("sub") >= 0);
			org.junit.Assert.assertEquals(docs, ExploradorActivity.currentPath);
		}
		search(activity, "leeme", medium);
		search(activity, "canc", medium);
		settle(() -> row("cancion.mp3") >= 0);
		org.junit.Assert.assertEquals(List.of("cancion.mp3"), names());
		org.junit.Assert.assertEquals(medium, ExploradorActivity.connectionType);
	}

	/** Back after the home toggle left docs/sub (holding cancion.mp3): sub again. */
	static void backToSub(android.app.Activity activity, String sub) throws Exception {
		activity.findViewById(R.id.btnAtras).performClick();
		settle(() -> row("cancion.mp3") >= 0);
		org.junit.Assert.assertEquals(sub, ExploradorActivity.currentPath);
	}

	/**
	 * On a search's result list: renames the result name to renamed, which file then holds on its
	 * server, then finds it again and deletes it there.
	 */
	static void renameAndDeleteAResult(android.app.Activity activity, String name, String renamed, int medium, java.io.File file)
			throws Exception {
		menu(name, R.string.btnRenombrar);
		type(renamed);
		// The folder is listed again after the rename; the search starts once that list is in.
		settle(() -> file.exists() && row(name) < 0);
		org.junit.Assert.assertTrue(file.exists());
		search(activity, renamed.toUpperCase(), medium);
		menu(renamed, R.string.btnBorrar);
		press(android.content.DialogInterface.BUTTON_POSITIVE);
		settle(() -> !file.exists());
		org.junit.Assert.assertFalse(file.exists());
	}

	static String text(java.io.File f) throws Exception {
		return new String(java.nio.file.Files.readAllBytes(f.toPath()));
	}

	/** What a plain HTTP client gets from the intent's URL. */
	static String fetch(android.content.Intent intent) throws Exception {
		try (java.io.InputStream in = new java.net.URL(intent.getData().toString()).openStream()) {
			return new String(in.readAllBytes());
		}
	}

	static void deleteAll(java.io.File f) {
		java.io.File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			deleteAll(children[i]);
		}
		f.delete();
	}

	/** The message of the dialog on screen. */
	static String message() {
		return Shadows.shadowOf(dialog()).getMessage().toString();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Types the text into the input dialog on screen and presses OK. */
	static void type(String text) {
		((android.widget.EditText) Shadows.shadowOf(dialog()).getView()).setText(text);
		press(android.content.DialogInterface.BUTTON_POSITIVE);
	}

	static void press(int button) {
		dialog().getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}
}
