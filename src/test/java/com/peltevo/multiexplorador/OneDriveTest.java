/*
 * Drives the explorer activity under Robolectric against a Live server on this machine, whose data
 * sits in a temporary folder, so each test can lay out an account's files on disk and then check
 * what the activity lists, writes or removes there. The server and its root are shared by all
 * tests: started once before them, stopped once after them, and restarted on the same port by the
 * test that takes it down. Before each test the preferences point the app at the server's port and
 * a fresh activity is built; after each one, Steps.finishWork runs. addAccount and openDocs build
 * the common starting state: a named account, then its docs folder open with three entries.
 */
package com.peltevo.multiexplorador;

import static com.peltevo.multiexplorador.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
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
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import standin.LiveServer;

/** OneDrive accounts against the Live stand-in server (stubs/standin/LiveServer) on this machine. */
@RunWith(RobolectricTestRunner.class)
public class OneDriveTest {
	/**
	 * Shared by every test; searchingWithTheServerDown replaces it with a new instance on the same
	 * port, so the address written into preferences still reaches a server.
	 */
	private static LiveServer server;
	/**
	 * The server's data folder; each account's files sit in a folder directly under it.
	 */
	private static File root;
	private ExploradorActivity activity;

	@BeforeClass
	public static void startServer() throws Exception {
		// Created under target in the working directory, with a unique name starting with "live"
		// on each run.
		root = Files.createTempDirectory(new File("target").getAbsoluteFile().toPath(), "live").toFile();
		// Port 0 leaves the choice of port to the server; tests read the chosen one back through
		// server.port().
		server = LiveServer.start(0, root);
	}

	@AfterClass
	public static void stopServer() {
		// Stops whichever instance is current, including one restarted by
		// searchingWithTheServerDown.
		server.stop();
	}

	@org.junit.After
	public void finishWork() throws Exception {
		// JUnit runs this after every test, also after a failing one.
		Steps.finishWork();
	}

	@Before
	public void start() {
		// Written before the activity is built, so the address is in place from the activity's
		// first lifecycle calls.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("servidorLive", "127.0.0.1:" + server.port()).commit();
		// setup takes the activity through create, start and resume, so its views can be clicked
		// at once.
		activity = Robolectric.buildActivity(ExploradorActivity.class).setup().get();
	}

	private void openAccounts() throws Exception {
		activity.findViewById(R.id.btnUbicaciones).performClick();
		// Runs the main looper's pending tasks so the popup exists before popupItem looks for it.
		ShadowLooper.idleMainLooper();
		popupItem(6).performClick();
		settle(() -> ExploradorActivity.remoteType == 16);
	}

	/** Adds an account under that name (popup item 4, name dialog, sign-in); its folder on the server. */
	private File addAccount(String name) throws Exception {
		openAccounts();
		activity.findViewById(R.id.btnServidor).performClick();
		ShadowLooper.idleMainLooper();
		popupItem(4).performClick();
		ShadowLooper.idleMainLooper();
		type(name);
		// row gives a negative index while no row has that label, so this holds only once sign-in
		// with the server has added the account.
		settle(() -> row(name) >= 0);
		// The account's row holds its refresh token, which names its folder on the server.
		return new File(root, ExploradorActivity.fileItems.get(row(name)).getType());
	}

	/** An account with docs/leeme.txt and docs/sub/cancion.mp3 (and what more is asked for), opened on its docs folder. */
	private File openDocs(String name) throws Exception {
		File home = addAccount(name);
		// The files are written straight into the account's folder once the account exists; the
		// zip holds a single entry, dentro/x.txt.
		new File(home, "docs/sub").mkdirs();
		Files.write(new File(home, "docs/leeme.txt").toPath(), "hola onedrive".getBytes());
		Files.write(new File(home, "docs/sub/cancion.mp3").toPath(), "0123456789ABCDEFGHIJ".getBytes());
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(new File(home, "docs/a.zip").toPath()))) {
			zip.putNextEntry(new ZipEntry("dentro/x.txt"));
			zip.write("x".getBytes());
		}
		tap(name);
		// The account's top folder must list docs before docs can be tapped.
		settle(() -> ExploradorActivity.remoteType == 14 && row("docs") >= 0);
		tap("docs");
		settle(() -> row("leeme.txt") >= 0);
		return home;
	}

	@Test
	public void addAndRenameAnAccount() throws Exception {
		File home = addAccount("personal");
		ExplorerItem account = ExploradorActivity.fileItems.get(row("personal"));
		// getName holds the row's kind, not its label; the label is what row looks up.
		assertEquals("odeserver/*", account.getName());
		assertFalse(account.getType().isEmpty());
		menu("personal", R.string.tEditar);
		type("trabajo");
		settle(() -> row("trabajo") >= 0);
		// Exactly one row remains after the rename, so the old name is replaced rather than kept
		// beside the new one.
		assertEquals(List.of("trabajo"), names());
		// The refresh token stays with the renamed account, and opening it gets an access token with it.
		assertEquals(account.getType(), ExploradorActivity.fileItems.get(0).getType());
		// Emptying liveToken means any value found in it afterwards comes from opening the
		// account; the last check shows it then equals the stored refresh token.
		ExploradorActivity.liveToken = "";
		// mkdirs does nothing if the folder already exists.
		home.mkdirs();
		Files.write(new File(home, "nota.txt").toPath(), "x".getBytes());
		tap("trabajo");
		settle(() -> row("nota.txt") >= 0);
		assertEquals("ode://trabajo/", ExploradorActivity.odePath);
		assertEquals(account.getType(), ExploradorActivity.liveToken);
	}

	@Test
	public void browseUpBackAndRefresh() throws Exception {
		File home = openDocs("cuenta");
		// The first row is the ".." row, labelled with the account's name, then a.zip, leeme.txt
		// and sub.
		assertEquals(List.of("cuenta", "a.zip", "leeme.txt", "sub"), names());
		assertEquals("odefparent/*", ExploradorActivity.fileItems.get(0).getName());
		assertEquals(13, ExploradorActivity.fileItems.get(row("leeme.txt")).getDate());
		tap("sub");
		settle(() -> row("cancion.mp3") >= 0);
		// btnAtras returns to docs from sub; btnSubir below goes one level up per click, from sub
		// to docs and then to the account's top.
		activity.findViewById(R.id.btnAtras).performClick();
		settle(() -> row("leeme.txt") >= 0);
		assertEquals("ode://cuenta/docs/", ExploradorActivity.odePath);
		tap("sub");
		settle(() -> row("cancion.mp3") >= 0);
		activity.findViewById(R.id.btnSubir).performClick();
		settle(() -> row("leeme.txt") >= 0);
		activity.findViewById(R.id.btnSubir).performClick();
		settle(() -> row("docs") >= 0);
		// Back at the account's top: its folders are top folders, with no ".." row.
		assertEquals("oderaiz/*", ExploradorActivity.fileItems.get(row("docs")).getName());
		assertEquals("ode://cuenta/", ExploradorActivity.odePath);
		// A folder made on disk after the listing appears only once btnRefrescar lists the folder
		// again.
		new File(home, "otra").mkdir();
		activity.findViewById(R.id.btnRefrescar).performClick();
		settle(() -> row("otra") >= 0);
		assertEquals(List.of("docs", "otra"), names());

		// Forward after Back, "Volver" after a copy and the home toggle (the account's top).
		tap("docs");
		settle(() -> row("leeme.txt") >= 0);
		// From here the shared Steps routines do the navigation; each odePath check pins where a
		// routine leaves the activity.
		subBackAndForward(activity);
		assertEquals("ode://cuenta/docs/sub/", ExploradorActivity.odePath);
		copyAndReturn(activity, "cancion.mp3");
		settle(() -> ExploradorActivity.remoteType == 14 && row("cancion.mp3") >= 0);
		home(activity);
		settle(() -> row("otra") >= 0);
		assertEquals("ode://cuenta/", ExploradorActivity.odePath);
		backToSub(activity, "ode://cuenta/docs/sub/");
		// sub, opened while the top was on screen, has docs as its ".." row.
		activity.findViewById(R.id.btnSubir).performClick();
		settle(() -> row("leeme.txt") >= 0);
		assertEquals(List.of("cuenta", "a.zip", "leeme.txt", "sub"), names());
	}

	@Test
	public void backUpAndSearchOnResults() throws Exception {
		openDocs("cuenta");
		// 46 is the connectionType of a results list, the value newFolderRenameDeleteAndSearch
		// waits on after its search.
		leaveResultsAndSearchAgain(activity, 46);
	}

	@Test
	public void searchingWithTheServerDown() throws Exception {
		openDocs("cuenta");
		// The port is kept so the restarted server answers at the address already in preferences;
		// the finally block restarts it even when the search steps fail, so later tests still find
		// a server.
		int port = server.port();
		server.stop();
		try {
			searchWithTheServerDown(activity);
		} finally {
			server = LiveServer.start(port, root);
		}
	}

	@Test
	public void newFolderRenameDeleteAndSearch() throws Exception {
		File home = openDocs("cuenta");
		activity.findViewById(R.id.btnNuevaCarpeta).performClick();
		ShadowLooper.idleMainLooper();
		type("nueva carpeta");
		settle(() -> row("nueva carpeta") >= 0);
		// The folder is checked on the server's disk, not only in the list.
		assertTrue(new File(home, "docs/nueva carpeta").isDirectory());

		menu("leeme.txt", R.string.btnRenombrar);
		type("nota.txt");
		settle(() -> row("nota.txt") >= 0);
		// The renamed file keeps its content.
		assertEquals("hola onedrive", text(new File(home, "docs/nota.txt")));

		menu("sub", R.string.btnBorrar);
		press(DialogInterface.BUTTON_POSITIVE);
		// Waiting on both conditions makes sure the listing is the one after the deletion, not the
		// earlier one that also has nota.txt.
		settle(() -> row("nota.txt") >= 0 && row("sub") < 0);
		assertFalse(new File(home, "docs/sub").exists());

		new File(home, "docs/otra/mas").mkdirs();
		Files.write(new File(home, "docs/otra/mas/Notas viejas.txt").toPath(), "v".getBytes());
		activity.findViewById(R.id.btnBuscar).performClick();
		ShadowLooper.idleMainLooper();
		((EditText) ((LinearLayout) Shadows.shadowOf(dialog()).getView()).getChildAt(1)).setText("NOTA");
		press(DialogInterface.BUTTON_POSITIVE);
		// "NOTA" matches nota.txt and "Notas viejas.txt" whatever their case, the second two
		// folders deeper; exactly these two results come back, nota.txt first.
		settle(() -> ExploradorActivity.connectionType == 46 && ExploradorActivity.fileItems.size() == 2);
		assertEquals("ode://cuenta/docs/nota.txt", ExploradorActivity.fileItems.get(0).getPath());
		assertEquals("ode://cuenta/docs/otra/mas/Notas viejas.txt", ExploradorActivity.fileItems.get(1).getPath());
		renameAndDeleteAResult(activity, "Notas viejas.txt", "antiguas.txt", 46, new File(home, "docs/otra/mas/antiguas.txt"));
	}

	@Test
	public void copyAFolderAtTheTopOfTheAccount() throws Exception {
		openDocs("cuenta");
		// At the account's top, docs is a top folder, so the copy starts from that kind of row.
		activity.findViewById(R.id.btnSubir).performClick();
		settle(() -> row("docs") >= 0);
		menu("docs", R.string.btnCopiar);
		pasteAtHome(activity, "docs");
		// The copy takes the folder's contents along, so leeme.txt arrives inside it.
		assertEquals("hola onedrive", text(new File(Environment.getExternalStorageDirectory(), "docs/leeme.txt")));
	}

	@Test
	public void bookmarkAFolder() throws Exception {
		openDocs("cuenta");
		bookmarkAndLeave(activity);
		// With the token emptied, reaching docs through the bookmark cannot rest on the token held
		// from before.
		ExploradorActivity.setOneDriveToken("");
		pickBookmark(activity);
		settle(() -> ExploradorActivity.remoteType == 14 && row("leeme.txt") >= 0);
		assertEquals(14, ExploradorActivity.remoteType);
		assertEquals("ode://cuenta/docs/", ExploradorActivity.odePath);
	}

	/** Goes to local storage, pastes there and waits for the row. */
	@Test
	public void copyAndMoveBetweenOneDriveAndLocalStorage() throws Exception {
		File local = Environment.getExternalStorageDirectory();
		Files.write(new File(local, "mi local.txt").toPath(), "de aqui".getBytes());
		File home = openDocs("cuenta");
		menu("leeme.txt", R.string.btnCopiar);
		pasteAtHome(activity, "leeme.txt");
		assertEquals("hola onedrive", text(new File(local, "leeme.txt")));

		// A move from local storage to OneDrive: the file must land in docs and leave local
		// storage.
		menu("mi local.txt", R.string.btnMover);
		openAccounts();
		tap("cuenta");
		settle(() -> row("docs") >= 0);
		tap("docs");
		settle(() -> row("leeme.txt") >= 0);
		activity.findViewById(R.id.btnPegar).performClick();
		settle(() -> row("mi local.txt") >= 0);
		assertEquals("de aqui", text(new File(home, "docs/mi local.txt")));
		assertFalse(new File(local, "mi local.txt").exists());

		// A folder moved from OneDrive to local storage brings its file along and is removed from
		// the account.
		menu("sub", R.string.btnMover);
		pasteAtHome(activity, "sub");
		assertEquals("0123456789ABCDEFGHIJ", text(new File(local, "sub/cancion.mp3")));
		assertFalse(new File(home, "docs/sub").exists());

		// A folder of that name on OneDrive makes the upload fail: the file moved stays where it was.
		new File(home, "choque.txt").mkdirs();
		// The local file has the same name as the folder just made at the account's top.
		Files.write(new File(local, "choque.txt").toPath(), "x".getBytes());
		// Refreshing lists the new local file so the menu can find its row.
		activity.findViewById(R.id.btnRefrescar).performClick();
		menu("choque.txt", R.string.btnMover);
		openAccounts();
		tap("cuenta");
		settle(() -> row("docs") >= 0);
		activity.findViewById(R.id.btnPegar).performClick();
		String error = activity.getString(R.string.eCopiarFichero);
		// Only the start of the toast is compared, so text after the message does not matter.
		settle(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(error));
		assertTrue(new File(local, "choque.txt").exists());
	}

	@Test
	public void zipExtractAndView() throws Exception {
		File home = openDocs("cuenta");
		String loading = activity.getString(R.string.tCargando);
		viewExtractAndZip(activity, new File(home, "docs"), "hola onedrive");
		// The new archive's row holds its id: it can be viewed at once.
		menu("copia.zip", R.string.btnVerComprimido);
		// Waits until the viewer's message no longer shows the loading text; the listing it then
		// shows names cancion.mp3 from the archived folder.
		settle(() -> !message().equals(loading));
		assertTrue(message(), message().contains("cancion.mp3"));
	}

	@Test
	public void propertiesFolderSizesAndThumbnails() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("tamanoCarpetas", true).commit();
		// The activity built in start did not have the folder-size preference, so a new one is
		// built after setting it.
		activity = Robolectric.buildActivity(ExploradorActivity.class).setup().get();
		File home = addAccount("cuenta");
		new File(home, "docs/sub").mkdirs();
		Files.write(new File(home, "docs/sub/cancion.mp3").toPath(), "0123456789ABCDEFGHIJ".getBytes());
		try (FileOutputStream out = new FileOutputStream(new File(home, "docs/foto.png"))) {
			// A real 40 by 30 PNG, so a thumbnail can be made from it.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		tap("cuenta");
		settle(() -> row("docs") >= 0);
		tap("docs");
		// Both must hold because sub's size and the thumbnail can arrive after the listing itself;
		// sub's size is 1, matching its one file, while its properties below report that file's 20
		// bytes.
		settle(() -> row("sub") >= 0 && ExploradorActivity.fileItems.get(row("sub")).getSize() == 1
				&& ExploradorActivity.fileItems.get(row("foto.png")).getIcon() != null);
		assertEquals(1, ExploradorActivity.fileItems.get(row("sub")).getSize());
		assertTrue(ExploradorActivity.fileItems.get(row("foto.png")).getIcon() instanceof BitmapDrawable);
		thumbnailsLeftClosed(activity);

		menu("sub", R.string.btnPropiedades);
		String calculating = activity.getString(R.string.tCalculando);
		// Waits until the size is no longer being calculated before reading the message.
		settle(() -> !message().contains(calculating));
		assertTrue(message(), message().contains(activity.getString(R.string.tPropUbicacion) + " " + activity.getString(R.string.tOneDrive)));
		assertTrue(message(), message().contains(activity.getString(R.string.tPropRuta) + " /docs/"));
		assertTrue(message(), message().contains(activity.getString(R.string.tPropTamano) + " " + ExploradorActivity.formatValue(20)));
		press(DialogInterface.BUTTON_POSITIVE);
		menu("foto.png", R.string.btnPropiedades);
		settle(() -> message().contains(activity.getString(R.string.tPropTamano)));
		// The PNG's length is read from disk, since its compressed size is not fixed in advance.
		long bytes = new File(home, "docs/foto.png").length();
		assertTrue(message(), message().contains(activity.getString(R.string.tPropTamano) + " " + ExploradorActivity.formatValue(bytes)));
	}

	@Test
	public void openAndShareAFile() throws Exception {
		openDocs("cuenta");
		openAndShare(activity, "hola onedrive");
	}

	@Test
	public void openWithGivesTheDownloadLink() throws Exception {
		openDocs("cuenta");
		openWithAndPlay(activity, "hola onedrive");
		// Opening with another app leaves the activity running.
		assertFalse(activity.isFinishing());
	}
}
