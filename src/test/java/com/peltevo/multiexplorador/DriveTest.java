/*
 * Runs the explorer's Google Drive features against a local HTTP Drive server over a temporary
 * folder, with the device account and the Play-services sign-in replaced by Robolectric doubles.
 * The server starts once per class. Before each test the account's folder is rebuilt with
 * docs/leeme.txt (10 bytes) and docs/sub/cancion.mp3 (20 bytes), the server URL is stored in the
 * preferences and a fresh activity is built. Helpers open the accounts list, run the account
 * chooser and open docs. Tests then check browsing, trash, search, copy and move, properties,
 * bookmarks and streaming by reading the server's folder on disk and the activity's static state.
 */
package com.peltevo.multiexplorador;

import static com.peltevo.multiexplorador.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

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
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import standin.DriveServer;

/** Google Drive against the Drive stand-in server on this machine, signed in with the Play-services stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DriveTest {
	/**
	 * Account name, used both as the device account and as the folder under the server root that
	 * holds its Drive.
	 */
	private static final String ACCOUNT = "ana@gmail.com";
	/**
	 * Shared by every test in the class; started once and stopped after the last test.
	 */
	private static DriveServer server;
	private static File root;
	private File home;
	private ExploradorActivity activity;

	@BeforeClass
	public static void startServer() throws Exception {
		root = Files.createTempDirectory(new File("target").getAbsoluteFile().toPath(), "drive").toFile();
		// Port 0 is passed here, and the real port is read back through port() when the server URL
		// is stored.
		server = DriveServer.start(0, root);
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
	public void fillDriveAndStart() throws Exception {
		home = new File(root, ACCOUNT);
		// Cleared and refilled for each test, so files one test adds or trashes do not reach the
		// next.
		deleteAll(home);
		new File(home, "docs/sub").mkdirs();
		Files.write(new File(home, "docs/leeme.txt").toPath(), "hola drive".getBytes());
		Files.write(new File(home, "docs/sub/cancion.mp3").toPath(), "0123456789ABCDEFGHIJ".getBytes());
		// Points the app at the local server; the path ends in a slash.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("servidorDrive", "http://127.0.0.1:" + server.port() + "/").commit();
		// A com.google account in the account-manager shadow, which the chooser's result names.
		Shadows.shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(ACCOUNT, "com.google"));
		activity = Robolectric.buildActivity(ExploradorActivity.class).setup().get();
	}

	/** The files (not folders) under f. */
	private static int files(File f) {
		// Counts recursively: 1 for a file plus the files of every child. A path that cannot be
		// listed (missing, or a file) adds no children, so a missing trash folder counts 0.
		File[] children = f.listFiles();
		int n = f.isFile() ? 1 : 0;
		for (int i = 0; children != null && i < children.length; i++) {
			n += files(children[i]);
		}
		return n;
	}

	private void openAccounts() throws Exception {
		activity.findViewById(R.id.btnUbicaciones).performClick();
		ShadowLooper.idleMainLooper();
		// The sixth row of the locations popup opens the accounts list, which this waits for as
		// remoteType 16.
		popupItem(6).performClick();
		settle(() -> ExploradorActivity.remoteType == 16);
	}

	/** The "add account" popup's Google Drive item: the account chooser, whose request is returned. */
	private Intent chooseAccount() throws Exception {
		openAccounts();
		activity.findViewById(R.id.btnServidor).performClick();
		ShadowLooper.idleMainLooper();
		// The add-account popup's Drive row starts the chooser. Its request is captured and the
		// started list cleared, so later checks see only new requests.
		popupItem(5).performClick();
		ShadowLooper.idleMainLooper();
		Intent chooser = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
		Shadows.shadowOf(activity).clearNextStartedActivities();
		return chooser;
	}

	/** Picks the account in the chooser and waits for the top of its Drive. */
	private void addAccount() throws Exception {
		Shadows.shadowOf(activity).receiveResult(chooseAccount(), Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
		// A remoteType of 15 with docs listed means the account's top folder is showing.
		settle(() -> ExploradorActivity.remoteType == 15 && row("docs") >= 0);
	}

	private void openDocs() throws Exception {
		addAccount();
		tap("docs");
		settle(() -> row("leeme.txt") >= 0);
	}

	/** A sign-in that wants the user's consent first. */
	static class ConsentFirst extends GoogleAccountCredential {
		ConsentFirst() {
			super(RuntimeEnvironment.getApplication(), "oauth2:https://www.googleapis.com/auth/drive");
		}

		@Override
		public String getToken() throws UserRecoverableAuthException {
			// Every token request fails with a recoverable error carrying an intent with action
			// "consent", which the app must start and await before opening the Drive.
			throw new UserRecoverableAuthException("consent", new Intent("consent"));
		}
	}

	@Test
	public void addAnAccountThroughTheChooserOrTheConsentAndRenameIt() throws Exception {
		addAccount();
		assertEquals(List.of("Papelera", "docs"), names());
		openAccounts();
		assertEquals("gdv://" + ACCOUNT, ExploradorActivity.fileItems.get(row(ACCOUNT)).getInfo());

		menu(ACCOUNT, R.string.tEditar);
		type("Mi Drive");
		settle(() -> row("Mi Drive") >= 0);
		tap("Mi Drive");
		settle(() -> row("docs") >= 0);
		// The renamed row still opens the same account; its top path ends with a slash.
		assertEquals("gdv://" + ACCOUNT + "/", ExploradorActivity.drivePath);

		// The consent screen (request 23) comes first; allowing it opens the Drive (DriveAccountRunnable).
		Intent chooser = chooseAccount();
		// Replaced only after the chooser was captured, so this second sign-in meets the consent
		// step.
		ExploradorActivity.googleCredential = new ConsentFirst();
		Shadows.shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
		settle(() -> Shadows.shadowOf(activity).peekNextStartedActivityForResult() != null);
		Intent consent = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("consent", consent.getAction());
		Shadows.shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
		settle(() -> ExploradorActivity.remoteType == 15 && row("docs") >= 0);
		openAccounts();
		// After consent the same account is not added twice: only the renamed row is listed.
		assertEquals(List.of("Mi Drive"), names());
	}

	@Test
	public void browseUpBackAndRefreshPastAGoogleDocument() throws Exception {
		// An empty .gdoc file on the server, listed with no size.
		Files.write(new File(home, "docs/Informe.gdoc").toPath(), new byte[0]);
		openDocs();
		// The document has no size, and the rows after it are listed all the same.
		assertEquals(List.of(ACCOUNT, "sub", "Informe.gdoc", "leeme.txt"), names().subList(0, 4));
		// 10 is the byte length of "hola drive".
		assertEquals(10, ExploradorActivity.fileItems.get(row("leeme.txt")).getDate());
		tap("sub");
		settle(() -> row("cancion.mp3") >= 0);
		activity.findViewById(R.id.btnSubir).performClick();
		settle(() -> row("leeme.txt") >= 0);
		// Up from sub lands on docs, ending with a slash.
		assertEquals("gdv://" + ACCOUNT + "/docs/", ExploradorActivity.drivePath);
		tap("sub");
		settle(() -> row("cancion.mp3") >= 0);
		activity.findViewById(R.id.btnAtras).performClick();
		settle(() -> row("leeme.txt") >= 0);
		assertEquals("gdv://" + ACCOUNT + "/docs/", ExploradorActivity.currentPath);
		// Written straight to the server's folder, so only a refresh can show it.
		Files.write(new File(home, "docs/nuevo.txt").toPath(), "x".getBytes());
		activity.findViewById(R.id.btnRefrescar).performClick();
		settle(() -> row("nuevo.txt") >= 0);
		assertTrue(row("nuevo.txt") >= 0);

		// Forward after Back, "Volver" after a copy and the home toggle (the account's top).
		activity.findViewById(R.id.btnAdelante).performClick();
		settle(() -> row("cancion.mp3") >= 0);
		assertEquals("gdv://" + ACCOUNT + "/docs/sub/", ExploradorActivity.drivePath);
		copyAndReturn(activity, "cancion.mp3");
		settle(() -> ExploradorActivity.remoteType == 15 && row("cancion.mp3") >= 0);
		// The home toggle goes to the account's top, listing the trash entry and docs.
		home(activity);
		settle(() -> row("docs") >= 0);
		assertEquals(List.of("Papelera", "docs"), names());
		backToSub(activity, "gdv://" + ACCOUNT + "/docs/sub/");
	}

	@Test
	public void newFolderAndRename() throws Exception {
		openDocs();
		activity.findViewById(R.id.btnNuevaCarpeta).performClick();
		ShadowLooper.idleMainLooper();
		type("nueva");
		settle(() -> row("nueva") >= 0);
		// Checks the server's folder, not just the listing.
		assertTrue(new File(home, "docs/nueva").isDirectory());

		menu("leeme.txt", R.string.btnRenombrar);
		type("nota.txt");
		settle(() -> row("nota.txt") >= 0);
		// Renaming keeps the contents: the renamed file still reads "hola drive".
		assertEquals("hola drive", new String(Files.readAllBytes(new File(home, "docs/nota.txt").toPath())));
	}

	@Test
	public void trashSeeTheTrashDeleteFromItAndEmptyIt() throws Exception {
		Files.createDirectories(new File(home, "docs/Papelera vieja").toPath());
		Files.write(new File(home, "docs/Papelera vieja/viejo.txt").toPath(), "v".getBytes());
		openDocs();
		menu("leeme.txt", R.string.btnBorrar);
		press(DialogInterface.BUTTON_POSITIVE);
		settle(() -> row("sub") >= 0 && row("leeme.txt") < 0);
		// A folder whose name holds the trash's is an ordinary one: its files go to the trash too.
		tap("Papelera vieja");
		settle(() -> row("viejo.txt") >= 0);
		menu("viejo.txt", R.string.btnBorrar);
		press(DialogInterface.BUTTON_POSITIVE);
		settle(() -> row("docs") >= 0 && row("viejo.txt") < 0);
		File trash = new File(home, ".drive-trash");
		// leeme.txt and viejo.txt both sit in the server's trash folder: 2 files.
		assertEquals(2, files(trash));

		activity.findViewById(R.id.btnSubir).performClick();
		settle(() -> row("sub") >= 0);
		activity.findViewById(R.id.btnSubir).performClick();
		settle(() -> row("Papelera") >= 0);
		// The trash entry at the account's top lists both deleted files.
		tap("Papelera");
		settle(() -> row("viejo.txt") >= 0 && row("leeme.txt") >= 0);
		menu("leeme.txt", R.string.btnBorrar);
		press(DialogInterface.BUTTON_POSITIVE);
		settle(() -> row("viejo.txt") >= 0 && row("leeme.txt") < 0);
		// Deleting inside the trash removes the file for good, leaving 1 file.
		assertEquals(1, files(trash));

		activity.findViewById(R.id.btnSubir).performClick();
		settle(() -> row("Papelera") >= 0);
		// Emptying removes every trashed file (0 left) but leaves the live cancion.mp3.
		menu("Papelera", R.string.tVaciarPapelera);
		settle(() -> files(trash) == 0 && row("docs") >= 0);
		assertEquals(0, files(trash));
		assertTrue(new File(home, "docs/sub/cancion.mp3").exists());
	}

	@Test
	public void backUpAndSearchOnResults() throws Exception {
		openDocs();
		// 47 is the connectionType this class checks for Drive search results.
		leaveResultsAndSearchAgain(activity, 47);
	}

	@Test
	public void searchTheAccount() throws Exception {
		openDocs();
		activity.findViewById(R.id.btnBuscar).performClick();
		ShadowLooper.idleMainLooper();
		((EditText) ((LinearLayout) Shadows.shadowOf(dialog()).getView()).getChildAt(1)).setText("CANC");
		press(DialogInterface.BUTTON_POSITIVE);
		settle(() -> ExploradorActivity.connectionType == 47 && !ExploradorActivity.fileItems.isEmpty());
		assertEquals(1, ExploradorActivity.fileItems.size());
		assertEquals("gdv://" + ACCOUNT + "/docs/sub/cancion.mp3", ExploradorActivity.fileItems.get(0).getPath());
		// The result is renamed to tema.mp3 on the server and then deleted through the shared
		// helper.
		renameAndDeleteAResult(activity, "cancion.mp3", "tema.mp3", 47, new File(home, "docs/sub/tema.mp3"));
	}

	@Test
	public void copyAFolderAtTheTopOfTheAccount() throws Exception {
		addAccount();
		menu("docs", R.string.btnCopiar);
		pasteAtHome(activity, "docs");
		// Copying the folder from the account's top brings its files to local storage with their
		// contents.
		assertEquals("hola drive", text(new File(Environment.getExternalStorageDirectory(), "docs/leeme.txt")));
	}

	@Test
	public void bookmarkAFolder() throws Exception {
		openDocs();
		bookmarkAndLeave(activity);
		// Cleared so that opening the bookmark must set up the Drive service again.
		ExploradorActivity.driveService = null;
		pickBookmark(activity);
		settle(() -> ExploradorActivity.remoteType == 15 && row("leeme.txt") >= 0);
		assertEquals(15, ExploradorActivity.remoteType);
		assertEquals("gdv://" + ACCOUNT + "/docs/", ExploradorActivity.drivePath);
	}

	@Test
	public void copyAndMoveBetweenDriveAndLocalStorage() throws Exception {
		File local = Environment.getExternalStorageDirectory();
		Files.write(new File(local, "local.txt").toPath(), "de aqui".getBytes());
		openDocs();
		menu("leeme.txt", R.string.btnCopiar);
		pasteAtHome(activity, "leeme.txt");
		// Copy from Drive to local storage; the file text "hola drive" arrives intact.
		assertEquals("hola drive", new String(Files.readAllBytes(new File(local, "leeme.txt").toPath())));

		// The move is chosen in the local listing; docs is opened afterwards to paste into.
		menu("local.txt", R.string.btnMover);
		openDocs();
		activity.findViewById(R.id.btnPegar).performClick();
		settle(() -> new File(home, "docs/local.txt").exists() && row("local.txt") >= 0);
		assertEquals("de aqui", new String(Files.readAllBytes(new File(home, "docs/local.txt").toPath())));
		// A move removes the local source once the upload succeeds.
		assertFalse(new File(local, "local.txt").exists());

		menu("sub", R.string.btnMover);
		pasteAtHome(activity, "sub");
		// Moving the folder down brings its 20-byte file and deletes the folder on the server.
		assertEquals("0123456789ABCDEFGHIJ", new String(Files.readAllBytes(new File(local, "sub/cancion.mp3").toPath())));
		assertFalse(new File(home, "docs/sub").exists());

		// A folder of that name on Drive makes the upload fail: the file moved stays where it was.
		new File(home, "docs/choque.txt").mkdirs();
		Files.write(new File(local, "choque.txt").toPath(), "x".getBytes());
		activity.findViewById(R.id.btnRefrescar).performClick();
		menu("choque.txt", R.string.btnMover);
		openDocs();
		activity.findViewById(R.id.btnPegar).performClick();
		String error = activity.getString(R.string.eCopiarFichero);
		settle(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(error));
		assertTrue(new File(local, "choque.txt").exists());
	}

	@Test
	public void zipExtractAndViewOnDrive() throws Exception {
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(new File(home, "docs/a.zip").toPath()))) {
			// One entry in a subfolder, for the view, extract and zip helper to work on.
			zip.putNextEntry(new ZipEntry("dentro/x.txt"));
			zip.write("x".getBytes());
		}
		openDocs();
		viewExtractAndZip(activity, new File(home, "docs"), "hola drive");
	}

	@Test
	public void propertiesFolderSizesAndThumbnails() throws Exception {
		Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(new File(home, "docs/foto.png"))) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("tamanoCarpetas", true).commit();
		activity = Robolectric.buildActivity(ExploradorActivity.class).setup().get();
		// A foto.png the user downloaded earlier stays where it is when the thumbnail is made.
		File downloaded = new File(ExploradorActivity.downloadFolder, "foto.png");
		downloaded.getParentFile().mkdirs();
		Files.write(downloaded.toPath(), "mia".getBytes());
		openDocs();
		// sub holds one file, so its entry count is 1. The thumbnail arrives after the listing.
		settle(() -> ExploradorActivity.fileItems.get(row("sub")).getSize() == 1 && row("foto.png") >= 0
				&& ExploradorActivity.fileItems.get(row("foto.png")).getIcon() != null);
		assertEquals(1, ExploradorActivity.fileItems.get(row("sub")).getSize());
		assertTrue(ExploradorActivity.fileItems.get(row("foto.png")).getIcon() instanceof BitmapDrawable);
		assertEquals("mia", new String(Files.readAllBytes(downloaded.toPath())));
		thumbnailsLeftClosed(activity);

		menu("sub", R.string.btnPropiedades);
		String calculating = activity.getString(R.string.tCalculando);
		// The message passes through a loading text and a calculating text before the final
		// properties.
		settle(() -> !Shadows.shadowOf(dialog()).getMessage().toString().contains(calculating)
				&& !Shadows.shadowOf(dialog()).getMessage().toString().equals(activity.getString(R.string.tCargando)));
		String text = Shadows.shadowOf(dialog()).getMessage().toString();
		assertTrue(text, text.contains(activity.getString(R.string.tPropUbicacion) + " " + activity.getString(R.string.tGoogleDrive)));
		assertTrue(text, text.contains(activity.getString(R.string.tPropRuta) + " /docs/"));
		// 20 bytes, the size of the one file under sub.
		assertTrue(text, text.contains(activity.getString(R.string.tPropTamano) + " " + ExploradorActivity.formatValue(20)));
		press(DialogInterface.BUTTON_POSITIVE);
		menu("leeme.txt", R.string.btnPropiedades);
		settle(() -> Shadows.shadowOf(dialog()).getMessage().toString().contains(activity.getString(R.string.tPropTamano)));
		text = Shadows.shadowOf(dialog()).getMessage().toString();
		// 10 bytes, the length of "hola drive".
		assertTrue(text, text.contains(activity.getString(R.string.tPropTamano) + " " + ExploradorActivity.formatValue(10)));
	}

	@Test
	public void openAndShareAFile() throws Exception {
		openDocs();
		openAndShare(activity, "hola drive");
	}

	@Test
	public void playAMediaFileThroughTheStreamServer() throws Exception {
		openDocs();
		tap("sub");
		settle(() -> row("cancion.mp3") >= 0);
		tap("cancion.mp3");
		// Tapping a media file starts a viewer whose data is an http URL served by the app.
		settle(() -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
		Intent play = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals("audio/mpeg", play.getType());
		URL url = new URL(play.getData().toString());
		try (InputStream in = url.openStream()) {
			assertEquals("0123456789ABCDEFGHIJ", new String(in.readAllBytes()));
		}
		HttpURLConnection part = (HttpURLConnection) url.openConnection();
		// A range request for bytes 5 to 9 of the 20-byte file must answer 206 with "bytes 5-9/20"
		// and the five characters "56789".
		part.setRequestProperty("Range", "bytes=5-9");
		assertEquals(206, part.getResponseCode());
		assertEquals("bytes 5-9/20", part.getHeaderField("Content-Range"));
		try (InputStream in = part.getInputStream()) {
			assertEquals("56789", new String(in.readAllBytes()));
		}
	}
}
