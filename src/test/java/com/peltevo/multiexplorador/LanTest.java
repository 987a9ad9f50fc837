/*
 * Runs ExploradorActivity under Robolectric against one SambaServer started for the class in a
 * temp folder under target and stopped after it. Before each test, both shares are emptied, the
 * public one is refilled with docs/leeme.txt ("hola samba") and docs/sub/cancion.mp3 (20 bytes),
 * the static smbServers list is cleared, the SMB port and network preferences are set, and a new
 * activity is built. The helpers chain openLan, addServer, openDocs, openShares, openPrivate and
 * logInAsRoot, each waiting through settle on static ExploradorActivity state such as
 * connectionType, remoteType, smbPath and fileItems rows.
 */
package com.peltevo.multiexplorador;

import static com.peltevo.multiexplorador.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** The LAN (SMB) location against a real smbd on this machine. */
@RunWith(RobolectricTestRunner.class)
public class LanTest {
	/**
	 * Static for the class. Its share is the public folder and privateShare is a folder whose
	 * share refuses guests.
	 */
	private static SambaServer samba;
	private File share;
	private ExploradorActivity activity;

	@BeforeClass
	public static void startSamba() throws Exception {
		// The temp folder under target/ holds the shares, so every class run starts with an empty
		// one.
		File base = Files.createTempDirectory(new File("target").getAbsoluteFile().toPath(), "samba").toFile();
		samba = new SambaServer(base);
	}

	@AfterClass
	public static void stopSamba() throws Exception {
		samba.stop();
	}

	@org.junit.After
	public void finishWork() throws Exception {
		Steps.finishWork();
	}

	@Before
	public void fillShareAndStart() throws Exception {
		// Read again per test from the shared server; the tests write into it and check files on
		// disk.
		share = samba.share;
		for (File f : share.listFiles()) {
			deleteAll(f);
		}
		for (File f : samba.privateShare.listFiles()) {
			deleteAll(f);
		}
		new File(share, "docs/sub").mkdirs();
		Files.write(new File(share, "docs/leeme.txt").toPath(), "hola samba".getBytes());
		Files.write(new File(share, "docs/sub/cancion.mp3").toPath(), "0123456789ABCDEFGHIJ".getBytes());
		// smbServers is static, so without this, servers added or found by an earlier test would
		// stay listed.
		ExploradorActivity.smbServers.clear();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("puertoSmb", String.valueOf(samba.port)).putString("redWifi", "127.0.0.1").commit();
		// Built after the preferences are committed, so the new activity uses this port.
		activity = Robolectric.buildActivity(ExploradorActivity.class).setup().get();
	}









	/** The LAN list from the locations popup. */
	private void openLan() throws Exception {
		activity.findViewById(R.id.btnUbicaciones).performClick();
		ShadowLooper.idleMainLooper();
		// Item 5 of the locations popup opens the LAN list, which is awaited as connectionType 4
		// and remoteType 10.
		popupItem(5).performClick();
		settle(() -> ExploradorActivity.connectionType == 4 && ExploradorActivity.remoteType == 10);
	}

	/** Saves the test server under a name through the "add server" popup. */
	private void addServer(String name) throws Exception {
		openLan();
		activity.findViewById(R.id.btnServidor).performClick();
		ShadowLooper.idleMainLooper();
		// Item 0 of the server popup is "add server"; items 1 to 3 are used by the scan and
		// workgroup tests.
		popupItem(0).performClick();
		ShadowLooper.idleMainLooper();
		((EditText) dialog().findViewById(R.id.etNombre)).setText(name);
		((EditText) dialog().findViewById(R.id.etDireccion)).setText("127.0.0.1:" + samba.port);
		((EditText) dialog().findViewById(R.id.etUsuario)).setText("root");
		((EditText) dialog().findViewById(R.id.etClave)).setText("clave");
		press(DialogInterface.BUTTON_POSITIVE);
		settle(() -> row("127.0.0.1:" + samba.port) >= 0);
	}

	/** Logs in to the saved server (as the saved user, or as a guest) and opens the share's docs folder. */
	private void openDocs(boolean guest) throws Exception {
		addServer("prueba");
		// Tapping the server opens its login dialog, prefilled with the saved user; a guest checks
		// cbAnonimo instead.
		tap("127.0.0.1:" + samba.port);
		if (guest) {
			((CheckBox) dialog().findViewById(R.id.cbAnonimo)).setChecked(true);
		}
		press(DialogInterface.BUTTON_POSITIVE);
		// The guest or user must see the "publico" share before docs can be opened inside it.
		settle(() -> row("publico") >= 0);
		tap("publico");
		settle(() -> row("docs") >= 0);
		tap("docs");
		settle(() -> row("leeme.txt") >= 0);
	}

	/** The login dialog that a refused guest gets, answered as root; then waits for done. */
	private void logInAsRoot(BooleanSupplier done) throws Exception {
		// Waits for a showing dialog that has a user field, so another dialog still showing is not
		// mistaken for the login.
		settle(() -> dialog().findViewById(R.id.etUsuario) != null && dialog().isShowing());
		((EditText) dialog().findViewById(R.id.etUsuario)).setText("root");
		((EditText) dialog().findViewById(R.id.etClave)).setText("clave");
		press(DialogInterface.BUTTON_POSITIVE);
		settle(done);
	}

	/** Logs in to the saved server as a guest: its shares. */
	private void openShares() throws Exception {
		addServer("prueba");
		tap("127.0.0.1:" + samba.port);
		((CheckBox) dialog().findViewById(R.id.cbAnonimo)).setChecked(true);
		press(DialogInterface.BUTTON_POSITIVE);
		// "privado" is listed to the guest even though opening it asks for a login.
		settle(() -> row("privado") >= 0);
	}

	/** Then opens the share that refuses guests, as root. */
	private void openPrivate() throws Exception {
		openShares();
		tap("privado");
		// Done once smbPath ends with /privado/ and the share's entries are listed.
		logInAsRoot(() -> ExploradorActivity.smbPath.endsWith("/privado/") && !ExploradorActivity.fileItems.isEmpty());
	}

	@Test
	public void addEditAndForgetAServer() throws Exception {
		addServer("prueba");
		ExplorerItem server = ExploradorActivity.fileItems.get(row("127.0.0.1:" + samba.port));
		assertEquals("smb://prueba", server.getInfo());
		assertEquals("root", server.getType());

		int pos = row("127.0.0.1:" + samba.port);
		// A long press opens the context menu, where entry 0 edits the server and entry 1 forgets
		// it.
		ExploradorActivity.listView.getOnItemLongClickListener().onItemLongClick(ExploradorActivity.listView, null, pos, pos);
		ShadowLooper.idleMainLooper();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvMenuContextual)).performItemClick(null, 0, 0);
		ShadowLooper.idleMainLooper();
		assertEquals("prueba", ((EditText) dialog().findViewById(R.id.etNombre)).getText().toString());
		((EditText) dialog().findViewById(R.id.etNombre)).setText("otro");
		press(DialogInterface.BUTTON_POSITIVE);
		settle(() -> "smb://otro".equals(ExploradorActivity.fileItems.get(0).getInfo()));
		assertEquals("smb://otro", ExploradorActivity.fileItems.get(0).getInfo());

		ExploradorActivity.listView.getOnItemLongClickListener().onItemLongClick(ExploradorActivity.listView, null, 0, 0);
		ShadowLooper.idleMainLooper();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvMenuContextual)).performItemClick(null, 1, 1);
		// Forgetting the only saved server leaves the LAN list empty.
		settle(() -> ExploradorActivity.fileItems.isEmpty());
		assertTrue(ExploradorActivity.fileItems.isEmpty());
	}

	@Test
	public void rangeAndWifiScansFindTheServer() throws Exception {
		openLan();
		activity.findViewById(R.id.btnServidor).performClick();
		ShadowLooper.idleMainLooper();
		popupItem(3).performClick();
		ShadowLooper.idleMainLooper();
		((EditText) Shadows.shadowOf(dialog()).getView()).setText("127.0.0.300/24");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.eRedErronea) + "127.0.0.300/24", ShadowToast.getTextOfLatestToast());
		((EditText) Shadows.shadowOf(dialog()).getView()).setText("127.0.0.1/24");
		press(DialogInterface.BUTTON_POSITIVE);
		settle(() -> row("127.0.0.1:" + samba.port) >= 0);
		assertEquals("smbserver/*", ExploradorActivity.fileItems.get(row("127.0.0.1:" + samba.port)).getName());

		// Cleared so the row can only come back from the Wi-Fi scan of popup item 2.
		ExploradorActivity.smbServers.clear();
		activity.findViewById(R.id.btnServidor).performClick();
		ShadowLooper.idleMainLooper();
		popupItem(2).performClick();
		settle(() -> row("127.0.0.1:" + samba.port) >= 0);
		assertTrue(row("127.0.0.1:" + samba.port) >= 0);
	}

	@Test
	public void workgroupListAsksTheSubnetsMasterBrowser() throws Exception {
		// The test machine's smbd keeps NetBIOS off, so the name query on 127.0.0.255 finds no
		// master browser: the medium error shows, and its button takes the explorer back to its start.
		openLan();
		activity.findViewById(R.id.btnServidor).performClick();
		ShadowLooper.idleMainLooper();
		popupItem(1).performClick();
		String error = activity.getString(R.string.eMedioNoDisponible);
		settle(() -> Shadows.shadowOf(dialog()).getMessage() != null && error.equals(message()));
		assertEquals("127.0.0.255", jcifs.Config.getProperty("jcifs.netbios.baddr"));
		assertEquals(error, message());
		// The error's button returns to the start: connectionType 0 and the external storage root
		// with a trailing slash.
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, ExploradorActivity.connectionType);
		assertEquals(Environment.getExternalStorageDirectory().getPath() + "/", ExploradorActivity.localPath);
	}

	@Test
	public void logInAsGuestOrUserAndBrowse() throws Exception {
		openDocs(true);
		assertEquals(List.of("sub", "leeme.txt"), names());
		assertEquals("smbfolder/*", ExploradorActivity.fileItems.get(0).getName());

		// Cleared so the waits in the second openDocs cannot match rows left from the guest
		// session.
		ExploradorActivity.fileItems.clear();
		openDocs(false);
		// After the user login, smbAuth carries the saved user "root".
		assertEquals("root", ExploradorActivity.smbAuth.getUsername());
		assertEquals(List.of("sub", "leeme.txt"), names());
	}

	@Test
	public void upBackAndRefreshOnTheShare() throws Exception {
		openDocs(true);
		tap("sub");
		settle(() -> row("cancion.mp3") >= 0);
		activity.findViewById(R.id.btnSubir).performClick();
		settle(() -> row("leeme.txt") >= 0);
		assertEquals(samba.url() + "publico/docs/", ExploradorActivity.smbPath);
		tap("sub");
		settle(() -> row("cancion.mp3") >= 0);
		activity.findViewById(R.id.btnAtras).performClick();
		settle(() -> row("leeme.txt") >= 0);
		assertEquals(samba.url() + "publico/docs/", ExploradorActivity.smbPath);
		// Written straight to the share's folder, so only a new listing shows it.
		Files.write(new File(share, "docs/nuevo.txt").toPath(), "x".getBytes());
		activity.findViewById(R.id.btnRefrescar).performClick();
		settle(() -> row("nuevo.txt") >= 0);
		assertTrue(row("nuevo.txt") >= 0);

		// Forward after Back, "Volver" after a copy, the home toggle (the server logged in to), then
		// Up and Refresh to and on the LAN list.
		subBackAndForward(activity);
		assertEquals(samba.url() + "publico/docs/sub/", ExploradorActivity.smbPath);
		// copyAndReturn comes back to docs/sub inside the share (remoteType 10).
		copyAndReturn(activity, "cancion.mp3");
		settle(() -> ExploradorActivity.remoteType == 10 && row("cancion.mp3") >= 0);
		// Home here is the server logged in to, whose URL lists the shares.
		home(activity);
		settle(() -> row("publico") >= 0);
		assertEquals(samba.url(), ExploradorActivity.smbPath);
		backToSub(activity, samba.url() + "publico/docs/sub/");
		home(activity);
		settle(() -> row("publico") >= 0);
		// Up from the server's share list goes to the LAN list with the saved server.
		activity.findViewById(R.id.btnSubir).performClick();
		settle(() -> row("127.0.0.1:" + samba.port) >= 0);
		// The added address shows after Refresh, after the saved server.
		ExploradorActivity.smbServers.add("127.0.0.2");
		activity.findViewById(R.id.btnRefrescar).performClick();
		settle(() -> row("127.0.0.2") >= 0);
		assertEquals(List.of("127.0.0.1:" + samba.port, "127.0.0.2"), names());
	}

	@Test
	public void newFolderRenameAndDeleteOnTheShare() throws Exception {
		openDocs(true);
		activity.findViewById(R.id.btnNuevaCarpeta).performClick();
		ShadowLooper.idleMainLooper();
		((EditText) Shadows.shadowOf(dialog()).getView()).setText("nueva");
		press(DialogInterface.BUTTON_POSITIVE);
		settle(() -> row("nueva") >= 0);
		assertTrue(new File(share, "docs/nueva").isDirectory());

		menu("leeme.txt", R.string.btnRenombrar);
		((EditText) Shadows.shadowOf(dialog()).getView()).setText("nota.txt");
		press(DialogInterface.BUTTON_POSITIVE);
		settle(() -> row("nota.txt") >= 0);
		assertTrue(new File(share, "docs/nota.txt").exists());

		// sub still holds cancion.mp3, so the delete removes a non-empty folder from the share.
		menu("sub", R.string.btnBorrar);
		press(DialogInterface.BUTTON_POSITIVE);
		settle(() -> row("sub") < 0);
		assertFalse(new File(share, "docs/sub").exists());
	}

	@Test
	public void backUpAndSearchOnResults() throws Exception {
		openDocs(true);
		// 42 is the connectionType that an SMB search reaches, as searchUnderAFolderOfTheShare
		// waits for.
		leaveResultsAndSearchAgain(activity, 42);
	}

	@Test
	public void searchUnderAFolderOfTheShare() throws Exception {
		openDocs(true);
		activity.findViewById(R.id.btnBuscar).performClick();
		ShadowLooper.idleMainLooper();
		LinearLayout fields = (LinearLayout) Shadows.shadowOf(dialog()).getView();
		((EditText) fields.getChildAt(1)).setText("CANC");
		press(DialogInterface.BUTTON_POSITIVE);
		settle(() -> ExploradorActivity.connectionType == 42);
		assertEquals(List.of(samba.url() + "publico/docs/sub/cancion.mp3"), List.of(ExploradorActivity.fileItems.get(0).getPath()));
		renameAndDeleteAResult(activity, "cancion.mp3", "tema.mp3", 42, new File(share, "docs/sub/tema.mp3"));
	}

	@Test
	public void aShareHasItsPropertiesAlone() throws Exception {
		openShares();
		int pos = row("publico");
		// A share's context menu has a single entry, which opens its properties.
		ExploradorActivity.listView.getOnItemLongClickListener().onItemLongClick(ExploradorActivity.listView, null, pos, pos);
		ShadowLooper.idleMainLooper();
		ListView entries = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvMenuContextual);
		assertEquals(1, entries.getAdapter().getCount());
		entries.performItemClick(entries.getAdapter().getView(0, null, entries), 0, 0);
		ShadowLooper.idleMainLooper();
		// Waits until the message is neither loading nor calculating before reading the location
		// and space lines.
		settle(() -> !message().equals(activity.getString(R.string.tCargando)) && !message().contains(activity.getString(R.string.tCalculando)));
		assertTrue(message(), message().contains(activity.getString(R.string.tPropUbicacion) + " " + activity.getString(R.string.tRedLocal)));
		// Its used and total space, as the server reports them.
		assertFalse(message(), message().contains(activity.getString(R.string.tPropUsado) + " " + ExploradorActivity.formatValue(0)));
		// The share's size is the total space of the host file store under its folder.
		assertTrue(message(), message().contains(activity.getString(R.string.tPropTamano) + " "
				+ ExploradorActivity.formatValue(Files.getFileStore(share.toPath()).getTotalSpace())));
	}

	@Test
	public void logInToAShareThatRefusesGuestsAndCopyAFolderFromIt() throws Exception {
		// Files go straight into the private share's folder, reachable only after logging in as
		// root.
		new File(samba.privateShare, "carpeta").mkdirs();
		Files.write(new File(samba.privateShare, "carpeta/x.txt").toPath(), "secreto".getBytes());
		openPrivate();
		assertEquals(samba.url() + "privado/", ExploradorActivity.smbPath);
		menu("carpeta", R.string.btnCopiar);
		// The copied folder arrives in local storage with its file's content.
		pasteAtHome(activity, "carpeta");
		assertEquals("secreto", text(new File(Environment.getExternalStorageDirectory(), "carpeta/x.txt")));
	}

	@Test
	public void bookmarkAShareThatRefusesGuests() throws Exception {
		Files.write(new File(samba.privateShare, "secreto.txt").toPath(), "s".getBytes());
		openPrivate();
		bookmarkAndLeave(activity);
		// Both credentials are set back to a guest, so opening the bookmark must ask for the login
		// again.
		ExploradorActivity.smbAuth = ExploradorActivity.networkAuth = new jcifs.smb.NtlmPasswordAuthentication(null, "guest", "");
		pickBookmark(activity);
		// The share asks for the login, as on the LAN list.
		logInAsRoot(() -> ExploradorActivity.remoteType == 10 && row("secreto.txt") >= 0);
		assertEquals(10, ExploradorActivity.remoteType);
		assertEquals(samba.url() + "privado/", ExploradorActivity.smbPath);
	}

	@Test
	public void copyAndMoveBetweenTheShareAndLocalStorage() throws Exception {
		File local = Environment.getExternalStorageDirectory();
		Files.write(new File(local, "local.txt").toPath(), "de aqui".getBytes());
		openDocs(true);
		menu("leeme.txt", R.string.btnCopiar);
		activity.findViewById(R.id.btnUbicaciones).performClick();
		ShadowLooper.idleMainLooper();
		// Item 0 of the locations popup is local storage, where the copied file is pasted.
		popupItem(0).performClick();
		ShadowLooper.idleMainLooper();
		activity.findViewById(R.id.btnPegar).performClick();
		settle(() -> row("leeme.txt") >= 0);
		assertEquals("hola samba", new String(Files.readAllBytes(new File(local, "leeme.txt").toPath())));

		menu("local.txt", R.string.btnMover);
		openDocs(true);
		// The move puts local.txt into docs on the share and removes it from local storage.
		activity.findViewById(R.id.btnPegar).performClick();
		settle(() -> new File(share, "docs/local.txt").exists() && row("local.txt") >= 0);
		assertEquals("de aqui", new String(Files.readAllBytes(new File(share, "docs/local.txt").toPath())));
		assertFalse(new File(local, "local.txt").exists());
	}

	/** A move to the share, cancelled while a file is written, keeps that file, and the folder holding it, in local storage. */
	@Test
	public void aCancelledMoveToTheShareKeepsTheSource() throws Exception {
		File local = Environment.getExternalStorageDirectory();
		new File(local, "carpeta").mkdirs();
		// 24 << 20 bytes (24 MiB) of zeros, as a lone file and inside carpeta, so the write lasts
		// long enough to cancel.
		byte[] big = new byte[24 << 20];
		Files.write(new File(local, "grande.bin").toPath(), big);
		Files.write(new File(local, "carpeta/grande.bin").toPath(), big);
		for (String name : new String[] { "grande.bin", "carpeta" }) {
			// For the folder case the file awaited and checked is the one inside it.
			String file = name.equals("carpeta") ? "carpeta/grande.bin" : name;
			toStart(activity);
			menu(name, R.string.btnMover);
			openDocs(true);
			activity.findViewById(R.id.btnPegar).performClick();
			ShadowLooper.idleMainLooper();
			android.app.Dialog progress = ShadowDialog.getLatestDialog();
			// Cancel is pressed only once the target file has bytes on the share, that is,
			// mid-write.
			settle(() -> new File(share, "docs/" + file).length() > 0);
			ShadowToast.reset();
			progress.findViewById(R.id.btnCancelarSp).performClick();
			// The cancel ends with the tCopia toast, and the partial target is smaller than the
			// source, which keeps all its bytes.
			settle(() -> activity.getString(R.string.tCopia).equals(ShadowToast.getTextOfLatestToast()));
			assertTrue(new File(share, "docs/" + file).length() < big.length);
			assertEquals(big.length, new File(local, file).length());
		}

		// A file that the share cannot take (a folder there has its name) keeps the folder moved with it.
		new File(local, "otra").mkdirs();
		Files.write(new File(local, "otra/x.txt").toPath(), "x".getBytes());
		// A folder named x.txt already on the share blocks otra/x.txt from being written there.
		new File(share, "docs/otra/x.txt").mkdirs();
		toStart(activity);
		menu("otra", R.string.btnMover);
		openDocs(true);
		activity.findViewById(R.id.btnPegar).performClick();
		ShadowLooper.idleMainLooper();
		android.app.Dialog progress = ShadowDialog.getLatestDialog();
		// Once the progress dialog closes, the local file, and with it otra, still holds "x".
		settle(() -> !progress.isShowing());
		assertEquals("x", text(new File(local, "otra/x.txt")));
	}

	@Test
	public void copyALocalFolderIntoTheSharesTop() throws Exception {
		new File(Environment.getExternalStorageDirectory(), "carpeta").mkdirs();
		Files.write(new File(Environment.getExternalStorageDirectory(), "carpeta/x.txt").toPath(), "de aqui".getBytes());
		toStart(activity);
		menu("carpeta", R.string.btnCopiar);
		openDocs(true);
		// Up from docs reaches the share's top, where carpeta is pasted.
		activity.findViewById(R.id.btnSubir).performClick();
		settle(() -> row("docs") >= 0);
		activity.findViewById(R.id.btnPegar).performClick();
		settle(() -> row("carpeta") >= 0);
		assertEquals("de aqui", text(new File(share, "carpeta/x.txt")));
	}

	@Test
	public void zipExtractAndViewOnTheShare() throws Exception {
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(new File(share, "docs/a.zip").toPath()))) {
			zip.putNextEntry(new ZipEntry("dentro/x.txt"));
			zip.write("x".getBytes());
		}
		openDocs(true);
		menu("a.zip", R.string.btnVerComprimido);
		String loading = activity.getString(R.string.tCargando);
		// The viewer's message lists the archive's entries once loading ends.
		settle(() -> !Shadows.shadowOf(dialog()).getMessage().toString().equals(loading));
		assertTrue(Shadows.shadowOf(dialog()).getMessage().toString().contains("x.txt"));
		press(DialogInterface.BUTTON_POSITIVE);

		menu("a.zip", R.string.btnDescomprimir);
		// Extracting writes dentro/x.txt next to a.zip on the share.
		settle(() -> new File(share, "docs/dentro/x.txt").exists() && row("dentro") >= 0);
		assertTrue(new File(share, "docs/dentro/x.txt").exists());

		activity.findViewById(R.id.tbSeleccion).performClick();
		tap("leeme.txt");
		activity.findViewById(R.id.btnZip).performClick();
		ShadowLooper.idleMainLooper();
		((EditText) Shadows.shadowOf(dialog()).getView()).setText("copia");
		press(DialogInterface.BUTTON_POSITIVE);
		// && binds before ||, so this ends on either the archive plus a toast, or a copia.zip row.
		settle(() -> new File(share, "docs/copia.zip").exists() && ShadowToast.getTextOfLatestToast() != null
				|| row("copia.zip") >= 0);
		try (ZipFile zip = new ZipFile(new File(share, "docs/copia.zip"))) {
			assertEquals("hola samba", new String(zip.getInputStream(zip.getEntry("leeme.txt")).readAllBytes()));
		}
	}

	@Test
	public void propertiesAndFolderSizesOnTheShare() throws Exception {
		// Folder sizes are on before the activity is built, so sub shows its one entry.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("tamanoCarpetas", true).commit();
		activity = Robolectric.buildActivity(ExploradorActivity.class).setup().get();
		openDocs(true);
		settle(() -> ExploradorActivity.fileItems.get(row("sub")).getSize() == 1);
		assertEquals(1, ExploradorActivity.fileItems.get(row("sub")).getSize());
		menu("sub", R.string.btnPropiedades);
		String calculating = activity.getString(R.string.tCalculando);
		settle(() -> !Shadows.shadowOf(dialog()).getMessage().toString().contains(calculating)
				&& !Shadows.shadowOf(dialog()).getMessage().toString().equals(activity.getString(R.string.tCargando)));
		String text = Shadows.shadowOf(dialog()).getMessage().toString();
		assertTrue(text, text.contains(activity.getString(R.string.tPropUbicacion) + " " + activity.getString(R.string.tRedLocal)));
		// The properties size of sub is cancion.mp3's 20 bytes.
		assertTrue(text, text.contains(activity.getString(R.string.tPropTamano) + " " + ExploradorActivity.formatValue(20)));
	}

	@Test
	public void openAndShareAFileOfTheShare() throws Exception {
		openDocs(true);
		openAndShare(activity, "hola samba");
	}

	@Test
	public void playAMediaFileThroughTheStreamServer() throws Exception {
		openDocs(true);
		tap("sub");
		settle(() -> row("cancion.mp3") >= 0);
		tap("cancion.mp3");
		// Tapping the media file starts an audio/mpeg viewer whose data is an HTTP URL served from
		// the share.
		Intent play = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals("audio/mpeg", play.getType());
		URL url = new URL(play.getData().toString());
		try (InputStream in = url.openStream()) {
			assertEquals("0123456789ABCDEFGHIJ", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		HttpURLConnection part = (HttpURLConnection) url.openConnection();
		// A Range of 5 to 9 gets 206, "bytes 5-9/20" and the five bytes "56789".
		part.setRequestProperty("Range", "bytes=5-9");
		assertEquals(206, part.getResponseCode());
		assertEquals("bytes 5-9/20", part.getHeaderField("Content-Range"));
		try (InputStream in = part.getInputStream()) {
			assertEquals("56789", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		HttpURLConnection tail = (HttpURLConnection) url.openConnection();
		// A range ending past the 20 bytes is cut to 15-19, the last five bytes "FGHIJ".
		tail.setRequestProperty("Range", "bytes=15-99");
		assertEquals("bytes 15-19/20", tail.getHeaderField("Content-Range"));
		try (InputStream in = tail.getInputStream()) {
			assertEquals("FGHIJ", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
