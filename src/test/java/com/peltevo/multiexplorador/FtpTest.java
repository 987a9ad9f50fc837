/*
 * Runs ExploradorActivity under Robolectric against one FtpTestServer, once per protocol parameter
 * ("FTP", "SSL" and "TLS"). The server is static and created on the first @Before. Before each
 * test, its user and anonymous folders are emptied and refilled, and a new activity is built.
 * After each test Steps.finishWork runs, and after the class the server stops. The helpers chain
 * openAccounts, addAccount, logIn and openDocs, and each waits through settle on static
 * ExploradorActivity state such as remoteType, ftpPath and fileItems rows. Tests that clear the
 * static FtpTestServer.mlst or logins flags restore them in finally, so later tests see the
 * defaults.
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
import android.text.InputType;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** The remote location's FTP and FTPS accounts against a real FTP server on this machine; every job runs over FTP and FTPS. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class FtpTest {
	/**
	 * Static, so one server with one port serves every test and every protocol run; stopServer
	 * nulls it after the class.
	 */
	private static FtpTestServer server;
	/**
	 * One of "FTP", "SSL" or "TLS"; it picks the popup item and the radio button in addAccount and
	 * the scheme that the assertions expect.
	 */
	private final String protocol;
	private ExploradorActivity activity;

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> protocols() {
		// Each single-element array is one constructor argument, and the "{0}" name labels each
		// run with its protocol.
		return Arrays.asList(new Object[] { "FTP" }, new Object[] { "SSL" }, new Object[] { "TLS" });
	}

	public FtpTest(String protocol) {
		this.protocol = protocol;
	}

	@org.junit.After
	public void finishWork() throws Exception {
		Steps.finishWork();
	}

	@Before
	public void fillServerAndStart() throws Exception {
		// Lazy creation keeps the keystore generation and server start to once, under a fresh temp
		// folder in target/.
		if (server == null) {
			server = new FtpTestServer(Files.createTempDirectory(new File("target").getAbsoluteFile().toPath(), "ftp").toFile());
		}
		// Both homes are emptied so files written by an earlier test (publico.txt, copia.zip,
		// nueva and so on) never show in the next listing.
		for (File dir : new File[] { server.home, server.anonymous }) {
			for (File f : dir.listFiles()) {
				deleteAll(f);
			}
		}
		// mkdirs makes docs and docs/sub in one call. The 20-byte cancion.mp3 is the size later
		// checked as formatValue(20) and as the ringtone copy's length.
		new File(server.home, "docs/sub").mkdirs();
		Files.write(new File(server.home, "docs/leeme.txt").toPath(), "hola ftp".getBytes());
		Files.write(new File(server.home, "docs/sub/cancion.mp3").toPath(), "0123456789ABCDEFGHIJ".getBytes());
		// The activity is built only after the files exist, so its first listing of the server
		// sees them.
		activity = Robolectric.buildActivity(ExploradorActivity.class).setup().get();
	}

	@AfterClass
	public static void stopServer() {
		// The null check covers a class whose @Before never ran, and nulling lets a later run of
		// the class start a new server.
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	private String scheme() {
		return protocol.equals("FTP") ? "ftp://" : "ftps://";
	}

	private void openAccounts() throws Exception {
		// The locations popup is idled onto the main looper before popupItem reads it, then item 6
		// is picked and the test waits until remoteType reads 16.
		activity.findViewById(R.id.btnUbicaciones).performClick();
		ShadowLooper.idleMainLooper();
		popupItem(6).performClick();
		settle(() -> ExploradorActivity.remoteType == 16);
	}

	/**
	 * Looks the view up in whichever dialog dialog() returns at call time, so it must run while
	 * the intended dialog is the current one.
	 */
	private EditText field(int id) {
		return (EditText) dialog().findViewById(id);
	}

	private void addAccount(String name, boolean anonymous) throws Exception {
		// Uses the running server's port, which was taken from a free socket when the server
		// started.
		addAccount(name, anonymous, String.valueOf(server.port));
	}

	/** Saves the test server as an account of this test's protocol through the "add account" popup. */
	private void addAccount(String name, boolean anonymous, String port) throws Exception {
		// The account list must be open, because btnServidor there offers the "add account" popup.
		openAccounts();
		activity.findViewById(R.id.btnServidor).performClick();
		ShadowLooper.idleMainLooper();
		// Item 0 adds a plain FTP account and item 1 a secured one; the radio group below is set
		// in both cases.
		popupItem(protocol.equals("FTP") ? 0 : 1).performClick();
		ShadowLooper.idleMainLooper();
		field(R.id.etNombre).setText(name);
		field(R.id.etDireccion).setText("127.0.0.1");
		field(R.id.etUsuario).setText("usuario");
		field(R.id.etClave).setText("clave");
		field(R.id.etPuerto).setText(port);
		((CheckBox) dialog().findViewById(R.id.cbAnonimo)).setChecked(anonymous);
		((RadioGroup) dialog().findViewById(R.id.rgProtocolo)).check(protocol.equals("SSL") ? R.id.rSSL : R.id.rTLS);
		// The positive button saves, and the new row is looked up by the name typed into etNombre.
		press(DialogInterface.BUTTON_POSITIVE);
		settle(() -> row(name) >= 0);
	}

	/** Logs in to a saved account and waits for its top folder. */
	private void logIn(String name, String firstRow) throws Exception {
		// Tapping a saved account opens its login dialog; the wait needs both remoteType 11 and
		// the expected first row, so an empty listing would hang rather than pass.
		tap(name);
		press(DialogInterface.BUTTON_POSITIVE);
		settle(() -> ExploradorActivity.remoteType == 11 && row(firstRow) >= 0);
	}

	private void openDocs() throws Exception {
		// Leaves the list inside docs of the "usuario" home, showing sub and leeme.txt.
		addAccount("prueba", false);
		logIn("prueba", "docs");
		tap("docs");
		settle(() -> row("leeme.txt") >= 0);
	}

	@Test
	public void saveEditAndForgetAccounts() throws Exception {
		addAccount("prueba", false);
		ExplorerItem account = ExploradorActivity.fileItems.get(row("prueba"));
		// The account row's info is scheme plus address and its type is the user name; an
		// anonymous account shows "anonymous" instead.
		assertEquals(scheme() + "127.0.0.1", account.getInfo());
		assertEquals("usuario", account.getType());
		addAccount("invitado", true);
		assertEquals("anonymous", ExploradorActivity.fileItems.get(row("invitado")).getType());

		menu("prueba", R.string.tEditar);
		assertEquals(String.valueOf(server.port), field(R.id.etPuerto).getText().toString());
		Button show = (Button) dialog().findViewById(R.id.btnMostrarClave);
		// The button switches etClave to a visible-password text type and relabels itself with
		// tOcultarClave.
		show.performClick();
		assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT, field(R.id.etClave).getInputType());
		assertEquals(activity.getString(R.string.tOcultarClave), show.getText().toString());
		field(R.id.etNombre).setText("otro");
		((RadioGroup) dialog().findViewById(R.id.rgProtocolo)).check(R.id.rSSL);
		press(DialogInterface.BUTTON_POSITIVE);
		settle(() -> row("otro") >= 0);
		// After rSSL is chosen, the owner field is "1;SSL" for secured accounts but stays "1;" for
		// plain FTP, so the choice only counts for ftps.
		assertEquals(protocol.equals("FTP") ? "1;" : "1;SSL", ExploradorActivity.fileItems.get(row("otro")).getOwner());

		// Deleting "otro" leaves only "invitado" out of the two accounts added.
		menu("otro", R.string.btnBorrar);
		settle(() -> row("otro") < 0);
		assertEquals(List.of("invitado"), names());
	}

	/** An account saved with the port field left empty gets port 21, the one the dialog shows at first. */
	@Test
	public void saveAnAccountWithAnEmptyPort() throws Exception {
		// The third argument "" leaves the port field empty when saving.
		addAccount("sinpuerto", false, "");
		menu("sinpuerto", R.string.tEditar);
		assertEquals("21", field(R.id.etPuerto).getText().toString());
	}

	@Test
	public void logInAsTheUserOrAnonymouslyAndBrowse() throws Exception {
		openDocs();
		assertEquals(List.of("sub", "leeme.txt"), names());
		assertEquals("ftpfolder/*", ExploradorActivity.fileItems.get(0).getName());
		// After a single login, countByTab holds exactly one "Pftp" entry for tab 0.
		assertEquals(1, ExploradorActivity.database.countByTab("Pftp", 0));

		// Written before the anonymous account logs in, so its first listing can be awaited by
		// this row.
		Files.write(new File(server.anonymous, "publico.txt").toPath(), "x".getBytes());
		addAccount("invitado", true);
		tap("invitado");
		// Tapping an anonymous account fills the login dialog's user field with "anonymous".
		assertEquals("anonymous", field(R.id.etUsuario).getText().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		settle(() -> row("publico.txt") >= 0);
		// The anonymous session starts at the root of the publico folder, so ftpPath ends in "/".
		assertEquals(scheme() + "127.0.0.1/", ExploradorActivity.ftpPath);
	}

	@Test
	public void upBackRefreshAndReload() throws Exception {
		openDocs();
		tap("sub");
		settle(() -> row("cancion.mp3") >= 0);
		activity.findViewById(R.id.btnSubir).performClick();
		// Up from docs/sub lands on docs, as Back does a few lines below.
		settle(() -> row("leeme.txt") >= 0);
		assertEquals(scheme() + "127.0.0.1/docs/", ExploradorActivity.ftpPath);
		tap("sub");
		settle(() -> row("cancion.mp3") >= 0);
		activity.findViewById(R.id.btnAtras).performClick();
		settle(() -> row("leeme.txt") >= 0);
		assertEquals(scheme() + "127.0.0.1/docs/", ExploradorActivity.ftpPath);

		// The file appears only on disk, so the row can come only from a new listing by the
		// server.
		Files.write(new File(server.home, "docs/nuevo.txt").toPath(), "x".getBytes());
		// A dropped connection is made again (ReconnectServerThread) before listing.
		activity.ftpClient.disconnect();
		activity.findViewById(R.id.btnRefrescar).performClick();
		settle(() -> row("nuevo.txt") >= 0);
		assertTrue(row("nuevo.txt") >= 0);
		Files.write(new File(server.home, "docs/otro.txt").toPath(), "x".getBytes());
		// The view popup's item 1 also lists the folder again, which is why otro.txt, written
		// after the refresh, shows up.
		activity.findViewById(R.id.btnVista).performClick();
		ShadowLooper.idleMainLooper();
		popupItem(1).performClick();
		settle(() -> row("otro.txt") >= 0);
		assertTrue(row("otro.txt") >= 0);

		// Forward after Back, "Volver" after a copy and the home toggle (the login folder).
		subBackAndForward(activity);
		assertEquals(scheme() + "127.0.0.1/docs/sub/", ExploradorActivity.ftpPath);
		// After copyAndReturn the explorer is back on docs/sub of the FTP session (remoteType 11).
		copyAndReturn(activity, "cancion.mp3");
		settle(() -> ExploradorActivity.remoteType == 11 && row("cancion.mp3") >= 0);
		assertEquals(scheme() + "127.0.0.1/docs/sub/", ExploradorActivity.ftpPath);
		// Home goes to the login folder, here the root of usuario's home, where docs is listed.
		home(activity);
		settle(() -> row("docs") >= 0);
		assertEquals(scheme() + "127.0.0.1/", ExploradorActivity.ftpPath);
		backToSub(activity, scheme() + "127.0.0.1/docs/sub/");
	}

	/**
	 * The connection drops and the server refuses to log in again: Refresh, a rename and a paste
	 * into the folder each end on the medium error, the loading dialog closed.
	 */
	@Test
	public void reloadsWhenTheServerRefusesToLogInAgain() throws Exception {
		// A local file is copied first so that the later Paste step has something to paste into
		// the FTP folder.
		Files.write(new File(Environment.getExternalStorageDirectory(), "local.txt").toPath(), "x".getBytes());
		toStart(activity);
		settle(() -> row("local.txt") >= 0);
		menu("local.txt", R.string.btnCopiar);
		openDocs();
		String error = activity.getString(R.string.eMedioNoDisponible);
		// From here every PASS gets 530; the browsing session is disconnected next so the app has
		// to log in again and is refused.
		FtpTestServer.logins = false;
		try {
			activity.ftpClient.disconnect();
			// The three steps are Refresh, a rename of leeme.txt to nota.txt and Paste, each run
			// against the refused login.
			Runnable[] steps = { () -> activity.findViewById(R.id.btnRefrescar).performClick(), () -> {
				menu("leeme.txt", R.string.btnRenombrar);
				type("nota.txt");
			}, () -> activity.findViewById(R.id.btnPegar).performClick() };
			for (int i = 0; i < steps.length; i++) {
				steps[i].run();
				// Waits for a dialog that shows the medium error, then checks that no
				// ProgressDialog is left showing.
				settle(() -> dialog().isShowing() && error.equals(String.valueOf(Shadows.shadowOf(dialog()).getMessage())));
				assertEquals("step " + i, error, message());
				for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
					assertFalse(shown instanceof android.app.ProgressDialog && shown.isShowing());
				}
				// Dismissing the error lets the next step's wait find its own dialog, not this
				// one.
				dialog().dismiss();
			}
		} finally {
			// logins is static, so it is restored even when an assertion fails and the other tests
			// can log in.
			FtpTestServer.logins = true;
		}
	}

	@Test
	public void newFolderRenameAndDelete() throws Exception {
		openDocs();
		// The new-folder dialog is idled onto the looper before type() fills it.
		activity.findViewById(R.id.btnNuevaCarpeta).performClick();
		ShadowLooper.idleMainLooper();
		type("nueva");
		settle(() -> row("nueva") >= 0);
		assertTrue(new File(server.home, "docs/nueva").isDirectory());

		menu("leeme.txt", R.string.btnRenombrar);
		type("nota.txt");
		settle(() -> row("nota.txt") >= 0);
		assertTrue(new File(server.home, "docs/nota.txt").exists());

		// Deletes on a server without MLST (listed with LIST after logging in again): a folder whose
		// first entry is a file, an empty one and a file.
		FtpTestServer.mlst = false;
		try {
			activity.ftpClient.disconnect();
			activity.findViewById(R.id.btnRefrescar).performClick();
			settle(() -> !dialog().isShowing());
			assertFalse(ExploradorActivity.useMlst);
			// sub holds a file, nueva is empty and nota.txt is a file; each delete needs its
			// confirmation and waits for both the row and the dialog to go.
			for (String name : new String[] { "sub", "nueva", "nota.txt" }) {
				menu(name, R.string.btnBorrar);
				press(DialogInterface.BUTTON_POSITIVE);
				settle(() -> row(name) < 0 && !dialog().isShowing());
				assertFalse(new File(server.home, "docs/" + name).exists());
			}
		} finally {
			FtpTestServer.mlst = true;
		}
	}

	@Test
	public void backUpAndSearchOnResults() throws Exception {
		openDocs();
		// 43 is the connectionType that an FTP search reaches, as searchUnderAFolder waits for.
		leaveResultsAndSearchAgain(activity, 43);
	}

	@Test
	public void searchUnderAFolder() throws Exception {
		openDocs();
		activity.findViewById(R.id.btnBuscar).performClick();
		ShadowLooper.idleMainLooper();
		LinearLayout fields = (LinearLayout) Shadows.shadowOf(dialog()).getView();
		assertEquals("127.0.0.1/docs/", ((EditText) fields.getChildAt(0)).getText().toString());
		((EditText) fields.getChildAt(1)).setText("CANC");
		press(DialogInterface.BUTTON_POSITIVE);
		settle(() -> ExploradorActivity.connectionType == 43);
		assertEquals(scheme() + "127.0.0.1/docs/sub/cancion.mp3", ExploradorActivity.fileItems.get(0).getPath());
		assertEquals(1, ExploradorActivity.fileItems.size());
		renameAndDeleteAResult(activity, "cancion.mp3", "tema.mp3", 43, new File(server.home, "docs/sub/tema.mp3"));
	}

	@Test
	public void bookmarkAFolder() throws Exception {
		openDocs();
		bookmarkAndLeave(activity);
		// The session is dropped before the bookmark is picked, so opening it must connect and log
		// in again.
		activity.ftpClient.disconnect();
		pickBookmark(activity);
		settle(() -> ExploradorActivity.remoteType == 11 && row("leeme.txt") >= 0);
		assertEquals(11, ExploradorActivity.remoteType);
		assertEquals(scheme() + "127.0.0.1/docs/", ExploradorActivity.ftpPath);
	}

	/** Goes to local storage, pastes there and waits for the row. */
	@Test
	public void copyAndMoveBetweenTheServerAndLocalStorage() throws Exception {
		File local = Environment.getExternalStorageDirectory();
		Files.write(new File(local, "local.txt").toPath(), "de aqui".getBytes());
		openDocs();
		menu("leeme.txt", R.string.btnCopiar);
		// Copy from the server to local storage; pasteAtHome waits for the pasted row.
		pasteAtHome(activity, "leeme.txt");
		assertEquals("hola ftp", new String(Files.readAllBytes(new File(local, "leeme.txt").toPath())));

		// The move goes the other way: the file reaches docs on the server and is gone from local
		// storage.
		menu("local.txt", R.string.btnMover);
		openDocs();
		activity.findViewById(R.id.btnPegar).performClick();
		settle(() -> new File(server.home, "docs/local.txt").exists() && row("local.txt") >= 0);
		assertEquals("de aqui", new String(Files.readAllBytes(new File(server.home, "docs/local.txt").toPath())));
		assertFalse(new File(local, "local.txt").exists());

		// Moving the folder brings its file along and removes docs/sub from the server.
		menu("sub", R.string.btnMover);
		pasteAtHome(activity, "sub");
		assertEquals("0123456789ABCDEFGHIJ", new String(Files.readAllBytes(new File(local, "sub/cancion.mp3").toPath())));
		assertFalse(new File(server.home, "docs/sub").exists());
	}

	@Test
	public void copyBetweenTwoAccounts() throws Exception {
		openDocs();
		menu("leeme.txt", R.string.btnCopiar);
		// publico.txt gives logIn a row to wait for in the anonymous account's folder.
		Files.write(new File(server.anonymous, "publico.txt").toPath(), "x".getBytes());
		addAccount("invitado", true);
		logIn("invitado", "publico.txt");
		// The paste reads from the first account's connection and writes through the anonymous
		// one.
		activity.findViewById(R.id.btnPegar).performClick();
		settle(() -> row("leeme.txt") >= 0);
		assertEquals("hola ftp", new String(Files.readAllBytes(new File(server.anonymous, "leeme.txt").toPath())));
		// CloseSourceAndReloadThread closed the second connection before listing again.
		assertEquals("none", ExploradorActivity.mountedDevice);
		assertFalse(activity.sourceFtpClient.isConnected());
	}

	@Test
	public void zipExtractAndViewOnTheServer() throws Exception {
		// A one-entry archive, dentro/x.txt, for viewExtractAndZip to list and extract.
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(new File(server.home, "docs/a.zip").toPath()))) {
			zip.putNextEntry(new ZipEntry("dentro/x.txt"));
			zip.write("x".getBytes());
		}
		openDocs();
		viewExtractAndZip(activity, new File(server.home, "docs"), "hola ftp");
	}

	@Test
	public void zipAnEmptyFolderOnAServerWithoutMlst() throws Exception {
		new File(server.home, "docs/vacia").mkdir();
		// Set before openDocs so the very first login already reads a FEAT without MLST and lists
		// with LIST.
		FtpTestServer.mlst = false;
		try {
			openDocs();
			// Selection mode lets two taps pick the empty folder and the file for one ZIP named
			// "copia".
			activity.findViewById(R.id.tbSeleccion).performClick();
			tap("vacia");
			tap("leeme.txt");
			activity.findViewById(R.id.btnZip).performClick();
			ShadowLooper.idleMainLooper();
			type("copia");
			settle(() -> row("copia.zip") >= 0);
			try (ZipFile zip = new ZipFile(new File(server.home, "docs/copia.zip"))) {
				// The empty folder survives as a "vacia/" directory entry next to leeme.txt.
				assertTrue(zip.getEntry("vacia/").isDirectory());
				assertEquals("hola ftp", new String(zip.getInputStream(zip.getEntry("leeme.txt")).readAllBytes()));
			}
		} finally {
			FtpTestServer.mlst = true;
		}
	}

	/** A ZIP written to the server, cancelled while a file is read, ends at once with the error. */
	@Test
	public void cancelAZipWrittenToTheServer() throws Exception {
		// 32 chunks of 1 MiB (1 << 20) make a 32 MiB file; each seeded Random fills its chunk
		// differently, giving data that hardly compresses.
		byte[] chunk = new byte[1 << 20];
		try (FileOutputStream out = new FileOutputStream(new File(server.home, "docs/grande.bin"))) {
			for (int i = 0; i < 32; i++) {
				new java.util.Random(i).nextBytes(chunk);
				out.write(chunk);
			}
		}
		openDocs();
		activity.findViewById(R.id.tbSeleccion).performClick();
		tap("grande.bin");
		activity.findViewById(R.id.btnZip).performClick();
		ShadowLooper.idleMainLooper();
		type("copia");
		// Taken right after typing the name, while the progress dialog with its cancel button is
		// the latest one.
		android.app.Dialog progress = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// Cancel is pressed only once copia.zip has bytes, that is, while grande.bin is being read
		// into it.
		settle(() -> new File(server.home, "docs/copia.zip").length() > 0);
		// Resetting first makes the awaited toast one raised by the cancel.
		ShadowToast.reset();
		progress.findViewById(R.id.btnCancelarSp).performClick();
		settle(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(activity.getString(R.string.eZip), ShadowToast.getTextOfLatestToast());
		// The partial archive stays under 32 << 20 = 33,554,432 bytes, the size of the whole
		// input.
		assertTrue(new File(server.home, "docs/copia.zip").length() < 32 << 20);
	}

	@Test
	public void propertiesFolderSizesAndThumbnails() throws Exception {
		// A 40x30 PNG, so the listing has an image to make a thumbnail of.
		Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(new File(server.home, "docs/foto.png"))) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Folder sizes are switched on before a new activity is built, so that activity lists with
		// them.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("tamanoCarpetas", true).commit();
		activity = Robolectric.buildActivity(ExploradorActivity.class).setup().get();
		// Sessions open before this test's login, so connectionsSince counts only those opened
		// afterwards.
		java.util.Set<java.util.UUID> before = server.connections();
		openDocs();
		// sub holds only cancion.mp3, so its size reads 1; the wait also needs the thumbnail and
		// exactly one new connection left open.
		settle(() -> ExploradorActivity.fileItems.get(row("sub")).getSize() == 1 && row("foto.png") >= 0
				&& ExploradorActivity.fileItems.get(row("foto.png")).getIcon() != null && server.connectionsSince(before) == 1);
		assertEquals(1, ExploradorActivity.fileItems.get(row("sub")).getSize());
		assertTrue(ExploradorActivity.fileItems.get(row("foto.png")).getIcon() instanceof BitmapDrawable);
		// The thumbnail and folder-size connections are closed again: only the browsing one stays.
		assertEquals(1, server.connectionsSince(before));
		thumbnailsLeftClosed(activity);

		menu("sub", R.string.btnPropiedades);
		String calculating = activity.getString(R.string.tCalculando);
		// Waits until the message is neither the loading text nor still calculating, then expects
		// sub's 20 bytes.
		settle(() -> !Shadows.shadowOf(dialog()).getMessage().toString().contains(calculating)
				&& !Shadows.shadowOf(dialog()).getMessage().toString().equals(activity.getString(R.string.tCargando)));
		String text = Shadows.shadowOf(dialog()).getMessage().toString();
		assertTrue(text, text.contains(activity.getString(R.string.tPropUbicacion) + " " + activity.getString(R.string.tFtp)));
		assertTrue(text, text.contains(activity.getString(R.string.tPropTamano) + " " + ExploradorActivity.formatValue(20)));
	}

	/** Folder sizes while the server refuses their connection's login: none is kept, so a later listing sizes the folder. */
	@Test
	public void folderSizesWhenTheServerRefusesTheirLogin() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("tamanoCarpetas", true).commit();
		activity = Robolectric.buildActivity(ExploradorActivity.class).setup().get();
		// Sizes are on before this activity is built, so the first listing sizes sub.
		openDocs();
		settle(() -> ExploradorActivity.fileItems.get(row("sub")).getSize() == 1);
		// otra, with one file, is made after that listing, so only the refresh done while logins
		// are refused can size it.
		new File(server.home, "docs/otra").mkdir();
		Files.write(new File(server.home, "docs/otra/x.txt").toPath(), "x".getBytes());
		FtpTestServer.logins = false;
		try {
			activity.findViewById(R.id.btnRefrescar).performClick();
			settle(() -> row("otra") >= 0);
			// Called while logins are still off, so the size work started by that refresh meets
			// the refusal.
			Steps.finishWork();
		} finally {
			FtpTestServer.logins = true;
		}
		// With logins back, a new refresh gives otra its size of 1.
		activity.findViewById(R.id.btnRefrescar).performClick();
		settle(() -> row("otra") >= 0 && ExploradorActivity.fileItems.get(row("otra")).getSize() == 1);
		assertEquals(1, ExploradorActivity.fileItems.get(row("otra")).getSize());
	}

	@Test
	public void openShareAndUseAFile() throws Exception {
		try (FileOutputStream out = new FileOutputStream(new File(server.home, "docs/foto.png"))) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		openDocs();
		openAndShare(activity, "hola ftp");

		// "Abrir con" hands the chooser the downloaded copy.
		menu("leeme.txt", R.string.btnAbrirCon);
		// "Abrir con" starts a chooser whose EXTRA_INTENT is the ACTION_VIEW on a local file
		// holding "hola ftp".
		settle(() -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
		Intent with = Shadows.shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, with.getAction());
		assertEquals("hola ftp", text(new File(with.getData().getPath())));

		// Wallpaper and ringtone are read from the server.
		menu("foto.png", R.string.btnFondoPantalla);
		settle(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(activity.getString(R.string.tFondoPantalla), ShadowToast.getTextOfLatestToast());
		// A content provider is registered under the "media" authority before the ringtone is set.
		Robolectric.setupContentProvider(MediaStoreDouble.class, "media");
		tap("sub");
		settle(() -> row("cancion.mp3") >= 0);
		menu("cancion.mp3", R.string.btnTonoLlamada);
		settle(() -> activity.getString(R.string.tTonoLlamada).equals(ShadowToast.getTextOfLatestToast()));
		// The ringtone is copied to appDir/fp with all 20 bytes of cancion.mp3.
		assertEquals(20, new File(ExploradorActivity.appDir, "fp/cancion.mp3").length());
	}
}
