/*
 * Robolectric tests drive ExploradorActivity against a DropboxServer that runs in the test process
 * and keeps each account as a plain folder under a temp directory. Tests can write files straight
 * into an account folder and check what the screen lists, or act on the screen and check the disk.
 * The server starts once per class, and its port goes into the servidorDropbox preference before
 * each activity is built. addAccount, openDocs and openDocsOf build the usual starting point, and
 * the Steps helpers do the clicking and the waiting. Tests that stop the server restart it in
 * finally on the same port and root.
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

import standin.DropboxServer;

/** Dropbox accounts against the Dropbox stand-in server (stubs/standin/DropboxServer) on this machine. */
@RunWith(RobolectricTestRunner.class)
public class DropboxTest {
	/**
	 * Shared by every test in the class and replaced whenever a test restarts the server, so
	 * stopServer stops whichever instance is current.
	 */
	private static DropboxServer server;
	/**
	 * Server-side parent of all account folders. Each account gets a subfolder named by its token
	 * key, so tests read and write account files through this folder directly.
	 */
	private static File root;
	/**
	 * Built again in start before each test. propertiesFolderSizesAndThumbnails builds it once
	 * more so the activity reads a preference written afterwards.
	 */
	private ExploradorActivity activity;

	@BeforeClass
	public static void startServer() throws Exception {
		// The temp folder is made under target in the working directory rather than the system
		// temp directory.
		root = Files.createTempDirectory(new File("target").getAbsoluteFile().toPath(), "dropbox").toFile();
		// The real port is read back later through port(), both for the preference and for
		// restarts on the same port.
		server = DropboxServer.start(0, root);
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
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("servidorDropbox", "127.0.0.1:" + server.port()).commit();
		// setup() runs the lifecycle up to resume, so the first local listing exists when the
		// helpers start clicking.
		activity = Robolectric.buildActivity(ExploradorActivity.class).setup().get();
	}

	/** Adds an account under that name (popup item 2, name dialog, sign-in); its folder on the server. */
	private File addAccount(String name) throws Exception {
		activity.findViewById(R.id.btnUbicaciones).performClick();
		ShadowLooper.idleMainLooper();
		// Item 6 of the locations popup opens the accounts list. The wait on remoteType 16 lets
		// that screen finish loading before its server button is used.
		popupItem(6).performClick();
		settle(() -> ExploradorActivity.remoteType == 16);
		activity.findViewById(R.id.btnServidor).performClick();
		ShadowLooper.idleMainLooper();
		// Item 2 of the server button's popup opens the name dialog.
		popupItem(2).performClick();
		ShadowLooper.idleMainLooper();
		type(name);
		// The account row appears only after sign-in against the server has finished, so waiting
		// for the row also waits for sign-in.
		settle(() -> row(name) >= 0);
		// The account's row holds its token key, which names its folder on the server.
		return new File(root, ExploradorActivity.fileItems.get(row(name)).getType());
	}

	/** An account with docs/leeme.txt and docs/sub/cancion.mp3, opened on its docs folder. */
	private File openDocs(String name) throws Exception {
		File home = addAccount(name);
		// The files are written on the server side before the account is opened, so the first
		// listing of docs already contains them.
		new File(home, "docs/sub").mkdirs();
		Files.write(new File(home, "docs/leeme.txt").toPath(), "hola dropbox".getBytes());
		Files.write(new File(home, "docs/sub/cancion.mp3").toPath(), "0123456789ABCDEFGHIJ".getBytes());
		tap(name);
		// Tapping an account loads its top folder in the background. The wait needs both the
		// remoteType change and the docs row before docs can be tapped.
		settle(() -> ExploradorActivity.remoteType == 12 && row("docs") >= 0);
		tap("docs");
		settle(() -> row("leeme.txt") >= 0);
		return home;
	}

	@Test
	public void addAndRenameAnAccount() throws Exception {
		addAccount("personal");
		ExplorerItem account = ExploradorActivity.fileItems.get(row("personal"));
		assertEquals("dbxserver/*", account.getName());
		// The uid the account's sign-in gave is stored with its token pair.
		assertFalse(account.getInfo().isEmpty());
		assertFalse(account.getExtra().isEmpty());
		// Edit on an account row reopens the name dialog. The new text replaces the label.
		menu("personal", R.string.tEditar);
		type("trabajo");
		settle(() -> row("trabajo") >= 0);
		assertEquals(List.of("trabajo"), names());
		// The token key is unchanged after the rename, so the account keeps its server folder and
		// only its label differs.
		assertEquals(account.getType(), ExploradorActivity.fileItems.get(0).getType());
		tap("trabajo");
		settle(() -> ExploradorActivity.remoteType == 12);
		assertEquals("dbx://trabajo/", ExploradorActivity.dropboxPath);
	}

	@Test
	public void anAccountWhoseInfoTheServerCannotGiveShowsTheError() throws Exception {
		activity.findViewById(R.id.btnUbicaciones).performClick();
		ShadowLooper.idleMainLooper();
		popupItem(6).performClick();
		settle(() -> ExploradorActivity.remoteType == 16);
		activity.findViewById(R.id.btnServidor).performClick();
		ShadowLooper.idleMainLooper();
		popupItem(2).performClick();
		ShadowLooper.idleMainLooper();
		// The port is kept before stopping, so the restart in finally reuses it together with the
		// same root, and accounts made by later tests still work.
		int port = server.port();
		server.stop();
		try {
			// Confirming the name starts sign-in while the server is down.
			type("personal");
			String error = activity.getString(R.string.eMedioNoDisponible);
			// The message check alone could match while the progress dialog is still up. The
			// condition therefore also requires that dialog to have been replaced.
			settle(() -> !(dialog() instanceof android.app.ProgressDialog) && message().equals(error));
			noWaitShowing();
			assertEquals(error, message());
		} finally {
			server = DropboxServer.start(port, root);
		}
	}

	@Test
	public void searchingWithTheServerDown() throws Exception {
		openDocs("cuenta");
		// Same stop-and-restart pattern as the account error test. The restart keeps later tests
		// working even if the shared search steps fail.
		int port = server.port();
		server.stop();
		try {
			searchWithTheServerDown(activity);
		} finally {
			server = DropboxServer.start(port, root);
		}
	}

	@Test
	public void renamingOntoATakenNameShowsTheError() throws Exception {
		File home = openDocs("cuenta");
		// Cleared so the toast awaited next can only come from this rename.
		ShadowToast.reset();
		menu("leeme.txt", R.string.btnRenombrar);
		// sub already exists in docs, so renaming leeme.txt to sub must fail.
		type("sub");
		settle(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(activity.getString(R.string.eRenombrar), ShadowToast.getTextOfLatestToast());
		// The original file is still there with its content, which shows the failed rename changed
		// nothing on the server.
		assertEquals("hola dropbox", text(new File(home, "docs/leeme.txt")));
	}

	@Test
	public void browseUpBackAndRefresh() throws Exception {
		File home = openDocs("cuenta");
		// Folders are listed before files.
		assertEquals(List.of("sub", "leeme.txt"), names());
		assertEquals("dbxfolder/*", ExploradorActivity.fileItems.get(0).getName());
		assertEquals(12, ExploradorActivity.fileItems.get(1).getDate());
		tap("sub");
		settle(() -> row("cancion.mp3") >= 0);
		// Up from docs/sub leads to docs. Tapping sub again then gives Back a step to undo.
		activity.findViewById(R.id.btnSubir).performClick();
		settle(() -> row("leeme.txt") >= 0);
		assertEquals("dbx://cuenta/docs/", ExploradorActivity.dropboxPath);
		tap("sub");
		settle(() -> row("cancion.mp3") >= 0);
		// Back undoes the last visit, from sub to docs.
		activity.findViewById(R.id.btnAtras).performClick();
		settle(() -> row("leeme.txt") >= 0);
		assertEquals("dbx://cuenta/docs/", ExploradorActivity.dropboxPath);
		// The new file is written on the server side behind the screen's back. It shows up only
		// after Refresh asks the server again.
		Files.write(new File(home, "docs/nuevo.txt").toPath(), "x".getBytes());
		activity.findViewById(R.id.btnRefrescar).performClick();
		settle(() -> row("nuevo.txt") >= 0);
		assertTrue(row("nuevo.txt") >= 0);

		// Forward after Back, "Volver" after a copy and the home toggle (the account's top).
		activity.findViewById(R.id.btnAdelante).performClick();
		settle(() -> row("cancion.mp3") >= 0);
		assertEquals("dbx://cuenta/docs/sub/", ExploradorActivity.dropboxPath);
		copyAndReturn(activity, "cancion.mp3");
		settle(() -> ExploradorActivity.remoteType == 12 && row("cancion.mp3") >= 0);
		// The home toggle goes to the account's top, not to local storage.
		home(activity);
		settle(() -> row("docs") >= 0);
		assertEquals("dbx://cuenta/", ExploradorActivity.dropboxPath);
		backToSub(activity, "dbx://cuenta/docs/sub/");
	}

	@Test
	public void newFolderRenameAndDelete() throws Exception {
		File home = openDocs("cuenta");
		activity.findViewById(R.id.btnNuevaCarpeta).performClick();
		ShadowLooper.idleMainLooper();
		type("nueva");
		settle(() -> row("nueva") >= 0);
		// The new folder is checked on the server folder, not only in the list.
		assertTrue(new File(home, "docs/nueva").isDirectory());

		menu("leeme.txt", R.string.btnRenombrar);
		type("nota.txt");
		settle(() -> row("nota.txt") >= 0);
		assertEquals("hola dropbox", text(new File(home, "docs/nota.txt")));

		menu("sub", R.string.btnBorrar);
		// Delete asks for confirmation first. The positive button carries it out.
		press(DialogInterface.BUTTON_POSITIVE);
		// Both conditions are awaited because the list is redrawn after the server delete.
		// Checking only that sub has gone could match an empty list caught mid-reload.
		settle(() -> row("nota.txt") >= 0 && row("sub") < 0);
		assertFalse(new File(home, "docs/sub").exists());
		// The remaining folder nueva comes before the renamed file.
		assertEquals(List.of("nueva", "nota.txt"), names());
	}

	private void search(String text) {
		activity.findViewById(R.id.btnBuscar).performClick();
		ShadowLooper.idleMainLooper();
		LinearLayout fields = (LinearLayout) Shadows.shadowOf(dialog()).getView();
		assertEquals("/docs/", ((EditText) fields.getChildAt(0)).getText().toString());
		((EditText) fields.getChildAt(1)).setText(text);
		press(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void backUpAndSearchOnResults() throws Exception {
		openDocs("cuenta");
		leaveResultsAndSearchAgain(activity, 44);
	}

	@Test
	public void searchUnderAFolder() throws Exception {
		File home = openDocs("cuenta");
		// The query ca is answered with the tSelDbx toast instead of results. CANC then finds
		// cancion.mp3, so matching ignores case.
		search("ca");
		settle(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(activity.getString(R.string.tSelDbx), ShadowToast.getTextOfLatestToast());
		search("CANC");
		settle(() -> ExploradorActivity.connectionType == 44);
		assertEquals(1, ExploradorActivity.fileItems.size());
		assertEquals("dbx://cuenta/docs/sub/cancion.mp3", ExploradorActivity.fileItems.get(0).getPath());
		renameAndDeleteAResult(activity, "cancion.mp3", "tema.mp3", 44, new File(home, "docs/sub/tema.mp3"));
	}

	@Test
	public void bookmarkAFolder() throws Exception {
		openDocs("cuenta");
		bookmarkAndLeave(activity);
		// Switches the current account away from cuenta. Picking the bookmark must then restore
		// both the account and the folder.
		ExploradorActivity.setDropboxAccount("otra", null);
		pickBookmark(activity);
		settle(() -> ExploradorActivity.remoteType == 12 && row("leeme.txt") >= 0);
		assertEquals(12, ExploradorActivity.remoteType);
		assertEquals("dbx://cuenta/docs/", ExploradorActivity.dropboxPath);
	}

	/** Goes to local storage, pastes there and waits for the row. */
	@Test
	public void copyAndMoveBetweenDropboxAndLocalStorage() throws Exception {
		// Robolectric's external storage is the local home that pasteAtHome goes to.
		File local = Environment.getExternalStorageDirectory();
		Files.write(new File(local, "local.txt").toPath(), "de aqui".getBytes());
		File home = openDocs("cuenta");
		menu("leeme.txt", R.string.btnCopiar);
		pasteAtHome(activity, "leeme.txt");
		assertEquals("hola dropbox", text(new File(local, "leeme.txt")));

		// local.txt can be found here because pasteAtHome leaves the screen on the local home
		// folder.
		menu("local.txt", R.string.btnMover);
		activity.findViewById(R.id.btnUbicaciones).performClick();
		ShadowLooper.idleMainLooper();
		// The move stays pending while the screen goes to the account and down to docs, where
		// Paste carries it out.
		popupItem(6).performClick();
		settle(() -> row("cuenta") >= 0);
		tap("cuenta");
		settle(() -> row("docs") >= 0);
		tap("docs");
		settle(() -> row("leeme.txt") >= 0);
		activity.findViewById(R.id.btnPegar).performClick();
		settle(() -> row("local.txt") >= 0);
		assertEquals("de aqui", text(new File(home, "docs/local.txt")));
		assertFalse(new File(local, "local.txt").exists());

		// Moving a folder from the account to local storage brings its content with it, here
		// sub/cancion.mp3 with 20 bytes, and removes the folder on the server.
		menu("sub", R.string.btnMover);
		pasteAtHome(activity, "sub");
		assertEquals("0123456789ABCDEFGHIJ", text(new File(local, "sub/cancion.mp3")));
		assertFalse(new File(home, "docs/sub").exists());
	}

	@Test
	public void copyAndMoveBetweenTwoAccounts() throws Exception {
		File one = openDocs("una");
		menu("leeme.txt", R.string.btnCopiar);
		// The copy of leeme.txt from una stays pending while the other account is added and
		// opened. openDocs also writes a leeme.txt there.
		File other = openDocs("otra");
		// That leeme.txt is deleted and the list refreshed, so the pasted file is the only one
		// with that name.
		new File(other, "docs/leeme.txt").delete();
		activity.findViewById(R.id.btnRefrescar).performClick();
		settle(() -> row("leeme.txt") < 0);
		activity.findViewById(R.id.btnPegar).performClick();
		settle(() -> row("leeme.txt") >= 0);
		assertEquals("hola dropbox", text(new File(other, "docs/leeme.txt")));

		// A move: each file leaves its account once the other has it, with no error.
		List<String> moved = List.of("a.txt", "b.txt", "c.txt");
		for (String name : moved) {
			Files.write(new File(one, "docs/" + name).toPath(), name.getBytes());
		}
		// Both accounts already exist, so they are reopened from the accounts list instead of
		// being added again.
		openDocsOf("una");
		activity.findViewById(R.id.tbSeleccion).performClick();
		moved.forEach(Steps::tap);
		activity.findViewById(R.id.btnMover).performClick();
		ShadowLooper.idleMainLooper();
		openDocsOf("otra");
		// Cleared so a null toast at the end means this paste raised no error message.
		ShadowToast.reset();
		activity.findViewById(R.id.btnPegar).performClick();
		// Waits for all three rows, because the files arrive one by one.
		settle(() -> moved.stream().allMatch(name -> row(name) >= 0));
		for (String name : moved) {
			assertEquals(name, text(new File(other, "docs/" + name)));
			assertFalse(new File(one, "docs/" + name).exists());
		}
		assertEquals(null, ShadowToast.getTextOfLatestToast());
	}

	/** The docs folder of a saved account, from the accounts list. */
	private void openDocsOf(String name) throws Exception {
		activity.findViewById(R.id.btnUbicaciones).performClick();
		ShadowLooper.idleMainLooper();
		popupItem(6).performClick();
		settle(() -> row(name) >= 0);
		tap(name);
		settle(() -> row("docs") >= 0);
		tap("docs");
		settle(() -> row("leeme.txt") >= 0);
	}

	@Test
	public void zipExtractAndView() throws Exception {
		File home = addAccount("cuenta");
		new File(home, "docs/sub").mkdirs();
		Files.write(new File(home, "docs/leeme.txt").toPath(), "hola dropbox".getBytes());
		Files.write(new File(home, "docs/sub/cancion.mp3").toPath(), "0123456789ABCDEFGHIJ".getBytes());
		// a.zip holds a single entry, dentro/x.txt, for the shared view, extract and zip steps.
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(new File(home, "docs/a.zip").toPath()))) {
			zip.putNextEntry(new ZipEntry("dentro/x.txt"));
			zip.write("x".getBytes());
		}
		tap("cuenta");
		settle(() -> row("docs") >= 0);
		tap("docs");
		settle(() -> row("a.zip") >= 0);
		viewExtractAndZip(activity, new File(home, "docs"), "hola dropbox");
	}

	@Test
	public void propertiesFolderSizesAndThumbnails() throws Exception {
		// folder sizes are only loaded with this preference on. It is written before the activity
		// is rebuilt, so the new activity reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("tamanoCarpetas", true).commit();
		activity = Robolectric.buildActivity(ExploradorActivity.class).setup().get();
		File home = addAccount("cuenta");
		new File(home, "docs/sub").mkdirs();
		// sub holds one 20-byte file. Its row size is expected to become 1, while the properties
		// dialog below reports 20 bytes.
		Files.write(new File(home, "docs/sub/cancion.mp3").toPath(), "0123456789ABCDEFGHIJ".getBytes());
		try (FileOutputStream out = new FileOutputStream(new File(home, "docs/foto.png"))) {
			// A real 40 by 30 PNG gives the thumbnail loader an image it can decode into a
			// BitmapDrawable.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		tap("cuenta");
		settle(() -> row("docs") >= 0);
		tap("docs");
		// Folder sizes and thumbnails arrive after the listing itself, so the wait needs both.
		settle(() -> row("sub") >= 0 && ExploradorActivity.fileItems.get(row("sub")).getSize() == 1
				&& ExploradorActivity.fileItems.get(row("foto.png")).getIcon() != null);
		assertEquals(1, ExploradorActivity.fileItems.get(row("sub")).getSize());
		assertTrue(ExploradorActivity.fileItems.get(row("foto.png")).getIcon() instanceof BitmapDrawable);
		thumbnailsLeftClosed(activity);

		menu("sub", R.string.btnPropiedades);
		String calculating = activity.getString(R.string.tCalculando);
		// The properties message first shows tCargando and then tCalculando. The wait passes both
		// before the final text is read.
		settle(() -> !Shadows.shadowOf(dialog()).getMessage().toString().contains(calculating)
				&& !Shadows.shadowOf(dialog()).getMessage().toString().equals(activity.getString(R.string.tCargando)));
		String message = Shadows.shadowOf(dialog()).getMessage().toString();
		assertTrue(message, message.contains(activity.getString(R.string.tPropUbicacion) + " " + activity.getString(R.string.tDropbox)));
		// 20 is the byte length of 0123456789ABCDEFGHIJ, the only file under sub.
		assertTrue(message, message.contains(activity.getString(R.string.tPropTamano) + " " + ExploradorActivity.formatValue(20)));
	}

	@Test
	public void openAndShareAFile() throws Exception {
		openDocs("cuenta");
		openAndShare(activity, "hola dropbox");
	}

	@Test
	public void openWithGivesTheMediaUrl() throws Exception {
		openDocs("cuenta");
		openWithAndPlay(activity, "hola dropbox");
	}
}
