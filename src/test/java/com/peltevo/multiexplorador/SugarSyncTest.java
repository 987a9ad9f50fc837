/*
 * Runs ExploradorActivity in Robolectric against a SugarSyncServer that is started once for the
 * class on a free local port. The server keeps account data as plain folders under a temp
 * directory in target. Before each test, the servidorSugarSync preference is pointed at that
 * server and a fresh activity is built. Tests add accounts through the screens, write fixture
 * files straight into the account's Magic Briefcase folder, and check both the list shown and the
 * files on disk. finishWork waits for the background icon and folder-size tasks after each test.
 */
package com.peltevo.multiexplorador;

import static com.peltevo.multiexplorador.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import standin.SugarSyncServer;

/** SugarSync accounts against the SugarSync stand-in server (stubs/standin/SugarSyncServer) on this machine. */
@RunWith(RobolectricTestRunner.class)
public class SugarSyncTest {
	/**
	 * Static so it spans the whole class; emptyingTheTrashAndSearchingWithTheServerDown stops it
	 * and replaces it with a new server on the same port.
	 */
	private static SugarSyncServer server;
	/**
	 * The server's storage: the tests read root/<user>/Magic Briefcase as the user's Mbc folder
	 * and root/<user>/Deleted Files as their trash.
	 */
	private static File root;
	private ExploradorActivity activity;

	@BeforeClass
	public static void startServer() throws Exception {
		// A fresh folder under target, prefixed ssc, for each run.
		root = Files.createTempDirectory(new File("target").getAbsoluteFile().toPath(), "ssc").toFile();
		server = SugarSyncServer.start(0, root);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@org.junit.After
	public void finishWork() throws Exception {
		Steps.finishWork();
	}

	@Before
	public void start() {
		// Stored with commit, which writes at once, before the activity below is built.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("servidorSugarSync", "127.0.0.1:" + server.port()).commit();
		activity = Robolectric.buildActivity(ExploradorActivity.class).setup().get();
	}

	private void openAccounts() throws Exception {
		activity.findViewById(R.id.btnUbicaciones).performClick();
		ShadowLooper.idleMainLooper();
		// Entry 6 of the locations popup opens the accounts list; the wait ends when remoteType
		// reads 16.
		popupItem(6).performClick();
		settle(() -> ExploradorActivity.remoteType == 16);
	}

	/** Adds an account under that name (popup item 3, name dialog, login as user); its Magic Briefcase on the server. */
	private File addAccount(String name, String user) throws Exception {
		startAdding(name, user);
		// The account's row only appears once the login has finished and the list has been
		// rebuilt.
		settle(() -> row(name) >= 0);
		return new File(root, user + "/Magic Briefcase");
	}

	private void startAdding(String name, String user) throws Exception {
		openAccounts();
		activity.findViewById(R.id.btnServidor).performClick();
		ShadowLooper.idleMainLooper();
		// Entry 3 of the server popup starts a new account: the name dialog first, then the login
		// dialog with etUsuario and etClave.
		popupItem(3).performClick();
		ShadowLooper.idleMainLooper();
		type(name);
		((EditText) dialog().findViewById(R.id.etUsuario)).setText(user);
		((EditText) dialog().findViewById(R.id.etClave)).setText("clave");
		// Does not wait for a result: addAccount waits for the row, and the duplicate-login case
		// in addAndRenameAnAccount expects none.
		press(DialogInterface.BUTTON_POSITIVE);
	}

	private void open(String name, String then) throws Exception {
		tap(name);
		settle(() -> row(then) >= 0);
	}

	/** An account of user with Mbc/docs/leeme.txt, docs/sub/cancion.mp3 and docs/a.zip, opened on docs. */
	private File openDocs(String user) throws Exception {
		File mbc = addAccount("cuenta", user);
		// Written on disk after the account exists but before any of its folders is listed, so the
		// first listing of docs already holds them.
		new File(mbc, "docs/sub").mkdirs();
		Files.write(new File(mbc, "docs/leeme.txt").toPath(), "hola sugarsync".getBytes());
		Files.write(new File(mbc, "docs/sub/cancion.mp3").toPath(), "0123456789ABCDEFGHIJ".getBytes());
		// One entry, dentro/x.txt holding "x", which viewExtractAndZip views and extracts.
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(new File(mbc, "docs/a.zip").toPath()))) {
			zip.putNextEntry(new ZipEntry("dentro/x.txt"));
			zip.write("x".getBytes());
		}
		// Each step taps a row and waits for a row of the next level: account, Mbc, docs.
		open("cuenta", "Mbc");
		open("Mbc", "docs");
		open("docs", "leeme.txt");
		return mbc;
	}

	private void click(int id, java.util.function.BooleanSupplier done) throws Exception {
		activity.findViewById(id).performClick();
		settle(done);
	}

	@Test
	public void addAndRenameAnAccount() throws Exception {
		File mbc = addAccount("personal", "ana");
		assertEquals("sscserver/*", ExploradorActivity.fileItems.get(row("personal")).getName());
		menu("personal", R.string.tEditar);
		type("trabajo");
		settle(() -> row("trabajo") >= 0);
		// The same login under another name is not saved again; another login is.
		startAdding("otra", "ana");
		addAccount("tercera", "bea");
		assertEquals(List.of("trabajo", "tercera"), names());
		// The renamed account keeps its login: opening it logs in as ana.
		Files.write(new File(mbc, "nota.txt").toPath(), "x".getBytes());
		open("trabajo", "Mbc");
		assertEquals("ssc://trabajo/", ExploradorActivity.sscPath);
		// The token's tail names the user who logged in.
		assertTrue(ExploradorActivity.collectionToken.endsWith("/authorization/ana"));
		open("Mbc", "nota.txt");
	}

	@Test
	public void browseUpBackAndRefresh() throws Exception {
		File mbc = openDocs("bruno");
		assertEquals(List.of("Mbc", "sub", "a.zip", "leeme.txt"), names());
		assertEquals("sscfparent/*", ExploradorActivity.fileItems.get(0).getName());
		// 14 is the length of "hola sugarsync", the content of leeme.txt.
		assertEquals(14, ExploradorActivity.fileItems.get(row("leeme.txt")).getDate());
		open("sub", "cancion.mp3");
		click(R.id.btnAtras, () -> row("leeme.txt") >= 0);
		assertEquals("ssc://cuenta/Mbc/docs/", ExploradorActivity.sscPath);
		open("sub", "cancion.mp3");
		// Up three times from sub: to docs, then to Mbc (showing docs), then to the account's top
		// (showing Archivos web).
		click(R.id.btnSubir, () -> row("leeme.txt") >= 0);
		click(R.id.btnSubir, () -> row("docs") >= 0);
		click(R.id.btnSubir, () -> row("Archivos web") >= 0);
		// The account's top: its eight collections, with no ".." row.
		assertEquals(List.of("Mbc", "Compartidos", "Carpetas sincronizadas", "Fotos", "Albums", "Papelera",
				"Enlaces públicos", "Archivos web"), names());
		assertEquals("sscraiz/*", ExploradorActivity.fileItems.get(0).getName());
		open("Mbc", "docs");
		new File(mbc, "otra").mkdir();
		click(R.id.btnRefrescar, () -> row("otra") >= 0);
		// Inside Mbc the parent row carries the account name, cuenta; "otra", made on disk,
		// appears only after Refresh.
		assertEquals(List.of("cuenta", "docs", "otra"), names());

		// Forward after Back, "Volver" after a copy and the home toggle (the account's collections).
		open("docs", "leeme.txt");
		subBackAndForward(activity);
		assertEquals("ssc://cuenta/Mbc/docs/sub/", ExploradorActivity.sscPath);
		copyAndReturn(activity, "cancion.mp3");
		// copyAndReturn leaves a copy pending and Volver comes back to sub; the wait expects
		// remoteType 13 and sub's file.
		settle(() -> ExploradorActivity.remoteType == 13 && row("cancion.mp3") >= 0);
		home(activity);
		settle(() -> row("Archivos web") >= 0);
		// The home toggle leads to the account's top.
		assertEquals("ssc://cuenta/", ExploradorActivity.sscPath);
		backToSub(activity, "ssc://cuenta/Mbc/docs/sub/");
	}

	@Test
	public void backUpAndSearchOnResults() throws Exception {
		openDocs("cuenta");
		// 45 is the connectionType that the search results are expected to carry.
		leaveResultsAndSearchAgain(activity, 45);
	}

	@Test
	public void newFolderRenameAndSearch() throws Exception {
		File mbc = openDocs("carla");
		activity.findViewById(R.id.btnNuevaCarpeta).performClick();
		ShadowLooper.idleMainLooper();
		type("nueva carpeta");
		settle(() -> row("nueva carpeta") >= 0);
		assertTrue(new File(mbc, "docs/nueva carpeta").isDirectory());

		menu("leeme.txt", R.string.btnRenombrar);
		type("nota.txt");
		settle(() -> row("nota.txt") >= 0);
		assertEquals("hola sugarsync", text(new File(mbc, "docs/nota.txt")));

		new File(mbc, "docs/otra/mas").mkdirs();
		Files.write(new File(mbc, "docs/otra/mas/Notas viejas.txt").toPath(), "v".getBytes());
		activity.findViewById(R.id.btnBuscar).performClick();
		ShadowLooper.idleMainLooper();
		((EditText) ((LinearLayout) Shadows.shadowOf(dialog()).getView()).getChildAt(1)).setText("NOTA");
		press(DialogInterface.BUTTON_POSITIVE);
		// "NOTA" matches nota.txt in docs and Notas viejas.txt two folders down, so case is
		// ignored and subfolders are searched; exactly two rows come back, in that order.
		settle(() -> ExploradorActivity.connectionType == 45 && ExploradorActivity.fileItems.size() == 2);
		assertEquals("ssc://cuenta/Mbc/docs/nota.txt", ExploradorActivity.fileItems.get(0).getPath());
		assertEquals("ssc://cuenta/Mbc/docs/otra/mas/Notas viejas.txt", ExploradorActivity.fileItems.get(1).getPath());
		// Renames that result from the results list, then finds it again and deletes it on the
		// server.
		renameAndDeleteAResult(activity, "Notas viejas.txt", "antiguas.txt", 45, new File(mbc, "docs/otra/mas/antiguas.txt"));
	}

	@Test
	public void bookmarkAFolder() throws Exception {
		openDocs("elena");
		bookmarkAndLeave(activity);
		ExploradorActivity.setSugarSync("", "/", "ssc://otra/");
		pickBookmark(activity);
		settle(() -> ExploradorActivity.remoteType == 13 && row("leeme.txt") >= 0);
		assertEquals(13, ExploradorActivity.remoteType);
		assertEquals("ssc://cuenta/Mbc/docs/", ExploradorActivity.sscPath);
	}

	@Test
	public void deleteToTheTrashFromItAndEmptyIt() throws Exception {
		File mbc = openDocs("dario");
		File trash = new File(root, "dario/Deleted Files");
		menu("leeme.txt", R.string.btnBorrar);
		press(DialogInterface.BUTTON_POSITIVE);
		// Deleting in an ordinary folder moves the item to the account's trash; the wait also
		// needs sub listed, so the folder has been listed again.
		settle(() -> row("leeme.txt") < 0 && row("sub") >= 0);
		menu("sub", R.string.btnBorrar);
		press(DialogInterface.BUTTON_POSITIVE);
		settle(() -> row("sub") < 0 && row("a.zip") >= 0);
		// The content survives in the trash, and a folder moves there whole.
		assertEquals("hola sugarsync", text(new File(trash, "leeme.txt")));
		assertTrue(new File(trash, "sub/cancion.mp3").exists());
		assertFalse(new File(mbc, "docs/sub").exists());

		click(R.id.btnSubir, () -> row("docs") >= 0);
		click(R.id.btnSubir, () -> row("Papelera") >= 0);
		open("Papelera", "leeme.txt");
		// Deleting inside Papelera removes the file from the trash on disk.
		menu("leeme.txt", R.string.btnBorrar);
		press(DialogInterface.BUTTON_POSITIVE);
		settle(() -> row("leeme.txt") < 0 && row("sub") >= 0);
		assertFalse(new File(trash, "leeme.txt").exists());

		click(R.id.btnSubir, () -> row("Papelera") >= 0);
		// Keeps this row object, so a different ExplorerItem in the same place proves the list was
		// rebuilt after emptying.
		ExplorerItem shown = ExploradorActivity.fileItems.get(row("Papelera"));
		menu("Papelera", R.string.tVaciarPapelera);
		// Emptied, the account's top is listed again.
		settle(() -> trash.list().length == 0 && row("Papelera") >= 0 && ExploradorActivity.fileItems.get(row("Papelera")) != shown);
		assertEquals(0, trash.list().length);
		assertTrue(ExploradorActivity.fileItems.get(row("Papelera")) != shown);
		// Emptying the trash leaves Mbc's files alone.
		assertTrue(new File(mbc, "docs/a.zip").exists());
	}

	@Test
	public void namesWithXmlMarkup() throws Exception {
		File mbc = openDocs("irene");
		activity.findViewById(R.id.btnNuevaCarpeta).performClick();
		ShadowLooper.idleMainLooper();
		// The & and angle brackets come through folder creation and rename unchanged on disk.
		type("Pan & <vino>");
		settle(() -> row("Pan & <vino>") >= 0);
		assertTrue(new File(mbc, "docs/Pan & <vino>").isDirectory());
		menu("leeme.txt", R.string.btnRenombrar);
		type("a&b.txt");
		settle(() -> new File(mbc, "docs/a&b.txt").exists());
		assertEquals("hola sugarsync", text(new File(mbc, "docs/a&b.txt")));
	}

	@Test
	public void emptyingTheTrashAndSearchingWithTheServerDown() throws Exception {
		openDocs("jaime");
		menu("leeme.txt", R.string.btnBorrar);
		press(DialogInterface.BUTTON_POSITIVE);
		settle(() -> row("leeme.txt") < 0 && row("sub") >= 0);
		click(R.id.btnSubir, () -> row("docs") >= 0);
		click(R.id.btnSubir, () -> row("Papelera") >= 0);
		// The port is kept so that the replacement server in finally listens where the old one
		// did, even if an assertion fails, and later tests and stopServer still find a server.
		int port = server.port();
		server.stop();
		try {
			ShadowToast.reset();
			menu("Papelera", R.string.tVaciarPapelera);
			// The expected toast is the eBorrar text followed by the tPapeleraSSC text.
			String error = activity.getString(R.string.eBorrar) + activity.getString(R.string.tPapeleraSSC);
			settle(() -> error.equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(error, ShadowToast.getTextOfLatestToast());
			noWaitShowing();
			searchWithTheServerDown(activity);
		} finally {
			server = SugarSyncServer.start(port, root);
		}
		// Emptying failed while the server was down, so the trashed file is still there.
		assertTrue(new File(root, "jaime/Deleted Files/leeme.txt").exists());
	}

	/** Goes to local storage, pastes there and waits for the row. */
	private void pasteAtHome(String name) throws Exception {
		activity.findViewById(R.id.btnUbicaciones).performClick();
		ShadowLooper.idleMainLooper();
		// Entry 0 of the locations popup is the local start folder.
		popupItem(0).performClick();
		ShadowLooper.idleMainLooper();
		click(R.id.btnPegar, () -> row(name) >= 0);
	}

	@Test
	public void copyAndMoveBetweenSugarSyncAndLocalStorage() throws Exception {
		File local = Environment.getExternalStorageDirectory();
		Files.write(new File(local, "mi local.txt").toPath(), "de aqui".getBytes());
		File mbc = openDocs("elena");
		menu("leeme.txt", R.string.btnCopiar);
		pasteAtHome("leeme.txt");
		assertEquals("hola sugarsync", text(new File(local, "leeme.txt")));

		menu("mi local.txt", R.string.btnMover);
		openAccounts();
		open("cuenta", "Mbc");
		open("Mbc", "docs");
		open("docs", "leeme.txt");
		// Pasting the move into docs writes the file there and removes the local one.
		click(R.id.btnPegar, () -> row("mi local.txt") >= 0);
		assertEquals("de aqui", text(new File(mbc, "docs/mi local.txt")));
		assertFalse(new File(local, "mi local.txt").exists());

		// A SugarSync item moved away goes to its trash.
		menu("sub", R.string.btnMover);
		pasteAtHome("sub");
		assertEquals("0123456789ABCDEFGHIJ", text(new File(local, "sub/cancion.mp3")));
		assertFalse(new File(mbc, "docs/sub").exists());
		// Moving out of SugarSync removes sub from docs and puts cancion.mp3 in the account's
		// trash folder.
		assertTrue(new File(root, "elena/Deleted Files/cancion.mp3").exists());
	}

	@Test
	public void zipExtractAndView() throws Exception {
		File mbc = openDocs("fede");
		String loading = activity.getString(R.string.tCargando);
		viewExtractAndZip(activity, new File(mbc, "docs"), "hola sugarsync");
		// The new archive's row holds its ref: it can be viewed at once.
		menu("copia.zip", R.string.btnVerComprimido);
		settle(() -> !message().equals(loading));
		// The dialog text is passed as the assertion message, so a failure shows it.
		assertTrue(message(), message().contains("cancion.mp3"));
	}

	@Test
	public void propertiesFolderSizesAndThumbnails() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("tamanoCarpetas", true).commit();
		// Replaces the activity from start(), so the new one is built with folder sizes on.
		activity = Robolectric.buildActivity(ExploradorActivity.class).setup().get();
		File mbc = addAccount("cuenta", "gema");
		new File(mbc, "docs/sub").mkdirs();
		Files.write(new File(mbc, "docs/sub/cancion.mp3").toPath(), "0123456789ABCDEFGHIJ".getBytes());
		try (FileOutputStream out = new FileOutputStream(new File(mbc, "docs/foto.png"))) {
			// A 40 by 30 PNG, so foto.png gets a bitmap thumbnail.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		open("cuenta", "Mbc");
		open("Mbc", "docs");
		// open only waited for the docs row inside Mbc; this tap enters docs.
		tap("docs");
		// Waits for both background results: sub's size, expected as 1, and foto.png's icon.
		settle(() -> row("sub") >= 0 && ExploradorActivity.fileItems.get(row("sub")).getSize() == 1
				&& ExploradorActivity.fileItems.get(row("foto.png")).getIcon() != null);
		assertEquals(1, ExploradorActivity.fileItems.get(row("sub")).getSize());
		assertTrue(ExploradorActivity.fileItems.get(row("foto.png")).getIcon() instanceof BitmapDrawable);
		// Neither making the thumbnail nor reading it back from the cache leaves a file open.
		thumbnailsLeftClosed(activity);

		menu("sub", R.string.btnPropiedades);
		String calculating = activity.getString(R.string.tCalculando), loading = activity.getString(R.string.tCargando);
		// The dialog first shows tCargando, then tCalculando while the size is worked out; waits
		// past both.
		settle(() -> !message().equals(loading) && !message().contains(calculating));
		assertTrue(message(), message().contains(activity.getString(R.string.tPropUbicacion) + " " + activity.getString(R.string.tSugarSync)));
		assertTrue(message(), message().contains(activity.getString(R.string.tPropRuta) + " /Mbc/docs/"));
		// 20 is the byte count of cancion.mp3, the only file in sub.
		assertTrue(message(), message().contains(activity.getString(R.string.tPropTamano) + " " + ExploradorActivity.formatValue(20)));
		press(DialogInterface.BUTTON_POSITIVE);
		menu("foto.png", R.string.btnPropiedades);
		settle(() -> message().contains(activity.getString(R.string.tPropTamano)));
		// Read from disk, since the PNG's size depends on its compression.
		long bytes = new File(mbc, "docs/foto.png").length();
		assertTrue(message(), message().contains(activity.getString(R.string.tPropTamano) + " " + ExploradorActivity.formatValue(bytes)));
	}

	@Test
	public void openAndShareAFile() throws Exception {
		openDocs("hugo");
		// Opens leeme.txt in a viewer, checks the downloaded text, then shares it.
		openAndShare(activity, "hola sugarsync");
	}
}
