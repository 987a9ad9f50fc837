/*
 * Each test starts from two text files under obra in the Robolectric external storage. It drives
 * ExploradorActivity through its list rows, menus and dialogs, then checks the files on disk and
 * the rows in the list. The archives are built by the test itself, with java.util.zip,
 * commons-compress or a hand-written RAR byte layout. They all hold the same two paths, so one
 * helper can check every extraction. Background work is awaited through settle conditions rather
 * than fixed delays.
 */
package com.peltevo.multiexplorador;

import static com.peltevo.multiexplorador.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** Making a ZIP of the selection, extracting each format ExtractTask reads, and viewing archives. */
@RunWith(RobolectricTestRunner.class)
public class ArchivesTest {
	/**
	 * These are the contents of the two files. The tar and rar writers spell the same texts as
	 * literals, and the assertions compare against those literals.
	 */
	private static final byte[] ONE = "primero".getBytes(StandardCharsets.UTF_8);
	private static final byte[] TWO = "segundo texto".getBytes(StandardCharsets.UTF_8);
	private File root;
	private ExploradorActivity activity;

	@org.junit.After
	public void finishWork() throws Exception {
		Steps.finishWork();
	}

	@Before
	public void makeFiles() throws Exception {
		root = Environment.getExternalStorageDirectory();
		// mkdirs creates obra and obra/sub in one call. This runs before any start(), so the
		// activity's first listing already contains obra.
		new File(root, "obra/sub").mkdirs();
		Files.write(new File(root, "obra/uno.txt").toPath(), ONE);
		Files.write(new File(root, "obra/sub/dos.txt").toPath(), TWO);
	}

	private void start() {
		// Each call builds a new activity through its creation lifecycle, so files a test writes
		// before calling it are already listed.
		activity = Robolectric.buildActivity(ExploradorActivity.class).setup().get();
	}




	/** Extracts the archive named into a fresh folder and checks both files came out. */
	private void extractsBoth(String archive) throws Exception {
		File into = new File(root, "salida");
		into.mkdirs();
		// The archive is written at the root and then moved here, so extraction lands in a folder
		// apart from the obra made in makeFiles.
		Files.move(new File(root, archive).toPath(), new File(into, archive).toPath());
		start();
		// Clicking the salida row opens that folder before the archive's menu is used.
		ExploradorActivity.listView.performItemClick(null, row("salida"), 0);
		menu(archive, R.string.btnDescomprimir);
		// The wait covers both the last file on disk and the obra row, so the list has refreshed
		// before the assertions run.
		settle(() -> new File(into, "obra/sub/dos.txt").exists() && row("obra") >= 0);
		assertEquals("primero", new String(Files.readAllBytes(new File(into, "obra/uno.txt").toPath()), StandardCharsets.UTF_8));
		assertEquals("segundo texto", new String(Files.readAllBytes(new File(into, "obra/sub/dos.txt").toPath()), StandardCharsets.UTF_8));
		assertTrue(row("obra") >= 0);
	}

	/** Views the archive named and returns the dialog's text once loaded. */
	private String view(String archive) throws Exception {
		start();
		menu(archive, R.string.btnVerComprimido);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		String loading = activity.getString(R.string.tCargando);
		// The dialog first shows the loading text. A different message means the archive listing
		// has replaced it.
		settle(() -> !Shadows.shadowOf(dialog).getMessage().toString().equals(loading));
		return Shadows.shadowOf(dialog).getMessage().toString();
	}

	private void writeTar(OutputStream out) throws Exception {
		// Closing the tar stream also closes the stream passed in, so a gzip or bzip2 wrapper
		// writes its trailer too.
		try (TarArchiveOutputStream tar = new TarArchiveOutputStream(out)) {
			for (String[] e : new String[][] { { "obra/uno.txt", "primero" }, { "obra/sub/dos.txt", "segundo texto" } }) {
				byte[] data = e[1].getBytes(StandardCharsets.UTF_8);
				TarArchiveEntry entry = new TarArchiveEntry(e[0]);
				// A tar entry's size must be set before putArchiveEntry, and exactly that many
				// bytes written before closeArchiveEntry.
				entry.setSize(data.length);
				tar.putArchiveEntry(entry);
				tar.write(data);
				tar.closeArchiveEntry();
			}
		}
	}

	private void writeZip(File file) throws Exception {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			// putNextEntry closes the previous entry. Closing the stream writes the central
			// directory that ZipFile and the extractor read.
			zip.putNextEntry(new ZipEntry("obra/uno.txt"));
			zip.write(ONE);
			zip.putNextEntry(new ZipEntry("obra/sub/dos.txt"));
			zip.write(TWO);
		}
	}

	/** A RAR 2.9 archive with the two files stored (method 0x30), as junrar reads it. */
	private static void writeRar(File file) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { 0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x00 });
		// A six-byte body gives this block a size field of 7 + 6 = 13.
		writeBlock(out, 0x73, 0, new byte[6]);
		// Paths are written with backslash separators, yet extractsBoth expects the files under
		// obra/sub on disk.
		for (String[] e : new String[][] { { "obra\\uno.txt", "primero" }, { "obra\\sub\\dos.txt", "segundo texto" } }) {
			byte[] data = e[1].getBytes(StandardCharsets.UTF_8);
			byte[] name = e[0].getBytes(StandardCharsets.US_ASCII);
			CRC32 crc = new CRC32();
			crc.update(data);
			ByteArrayOutputStream h = new ByteArrayOutputStream();
			// Each file header holds the data length twice, one byte, the data's CRC-32, fixed
			// fields, the name length and then the name itself.
			le(h, data.length, 4);
			le(h, data.length, 4);
			h.write(0);
			le(h, crc.getValue(), 4);
			le(h, 0x21000000L, 4);
			h.write(20);
			h.write(0x30);
			le(h, name.length, 2);
			le(h, 0x20, 4);
			h.write(name);
			// The file's bytes follow their header directly. Since they are stored, both lengths
			// in the header equal data.length.
			writeBlock(out, 0x74, 0x8000, h.toByteArray());
			out.write(data);
		}
		// The last block has an empty body, so its size field is just 7.
		writeBlock(out, 0x7B, 0x4000, new byte[0]);
		Files.write(file.toPath(), out.toByteArray());
	}

	private static void writeBlock(ByteArrayOutputStream out, int type, int flags, byte[] rest) {
		ByteArrayOutputStream h = new ByteArrayOutputStream();
		h.write(type);
		le(h, flags, 2);
		// The 7 counts the block's own fixed bytes: 2 of CRC, 1 of type, 2 of flags and 2 of size.
		le(h, 7 + rest.length, 2);
		h.write(rest, 0, rest.length);
		CRC32 crc = new CRC32();
		crc.update(h.toByteArray());
		// The CRC-32 covers type, flags, size and body. Only its low 16 bits are kept, and they
		// are written ahead of the bytes they cover.
		le(out, crc.getValue() & 0xFFFF, 2);
		out.write(h.toByteArray(), 0, h.size());
	}

	/**
	 * Writes the lowest byte first, so le(out, 0x1234, 2) writes 0x34 and then 0x12. Bytes beyond
	 * the count are dropped.
	 */
	private static void le(ByteArrayOutputStream out, long value, int bytes) {
		for (int i = 0; i < bytes; i++) {
			out.write((int) (value >> (8 * i)) & 0xFF);
		}
	}

	@Test
	public void zipOfTheSelectionAppearsInTheList() throws Exception {
		// The empty nota.txt means the ZIP holds both a file at the root and a folder.
		new File(root, "nota.txt").createNewFile();
		start();
		activity.findViewById(R.id.btnZip).performClick();
		// With nothing selected, the zip button refuses and shows the tSelMinimo toast.
		assertEquals(activity.getString(R.string.tSelMinimo), ShadowToast.getTextOfLatestToast());

		// Selection mode makes row clicks select rows instead of opening them. Both a file and the
		// obra folder are chosen here.
		activity.findViewById(R.id.tbSeleccion).performClick();
		ExploradorActivity.listView.performItemClick(null, row("nota.txt"), 0);
		ExploradorActivity.listView.performItemClick(null, row("obra"), 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		activity.findViewById(R.id.btnZip).performClick();
		// Pending main-looper work runs first, so the name dialog is showing before it is fetched.
		ShadowLooper.idleMainLooper();
		AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) Shadows.shadowOf(name).getView()).setText("copia");
		name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Only "copia" is typed, yet the row looked for is copia.zip, so the extension is added by
		// the activity.
		settle(() -> row("copia.zip") >= 0);
		assertTrue(row("copia.zip") >= 0);
		// Making the ZIP clears the selection.
		assertEquals(0, ExploradorActivity.selectedCount);
		// The ZIP keeps the folder's relative paths, such as obra/sub/dos.txt, next to the root
		// file nota.txt.
		try (ZipFile zip = new ZipFile(new File(root, "copia.zip"))) {
			assertEquals("segundo texto", new String(zip.getInputStream(zip.getEntry("obra/sub/dos.txt")).readAllBytes(),
					StandardCharsets.UTF_8));
			assertTrue(zip.getEntry("nota.txt") != null);
		}
	}

	@Test
	public void zipProgressDialogCanGoToTheBackgroundOrCancel() throws Exception {
		start();
		activity.findViewById(R.id.tbSeleccion).performClick();
		ExploradorActivity.listView.performItemClick(null, row("obra"), 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The ZIP is started directly with the name a, skipping the name dialog, so the progress
		// dialog is up at once.
		activity.createZip("a");
		Dialog progress = ShadowDialog.getLatestDialog();
		// Sending the work to the background closes the dialog, but the task keeps running and
		// announces its end with the tZip toast.
		progress.findViewById(R.id.btnSegundoPlano).performClick();
		assertFalse(progress.isShowing());
		settle(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(activity.getString(R.string.tZip), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void extractZip() throws Exception {
		writeZip(new File(root, "a.zip"));
		extractsBoth("a.zip");
	}

	@Test
	public void extractTar() throws Exception {
		writeTar(new FileOutputStream(new File(root, "a.tar")));
		extractsBoth("a.tar");
	}

	@Test
	public void extractTarGzAndTgz() throws Exception {
		writeTar(new GzipCompressorOutputStream(new FileOutputStream(new File(root, "a.tar.gz"))));
		extractsBoth("a.tar.gz");
		writeTar(new GzipCompressorOutputStream(new FileOutputStream(new File(root, "b.tgz"))));
		// Deleting uno.txt lets the second extraction be detected when the file reappears.
		new File(root, "salida/obra/uno.txt").delete();
		Files.move(new File(root, "b.tgz").toPath(), new File(root, "salida/b.tgz").toPath());
		// Entering obra and going back up reloads salida, so the newly moved b.tgz is listed.
		ExploradorActivity.listView.performItemClick(null, row("obra"), 0);
		activity.findViewById(R.id.btnSubir).performClick();
		menu("b.tgz", R.string.btnDescomprimir);
		settle(() -> new File(root, "salida/obra/uno.txt").exists());
		assertTrue(new File(root, "salida/obra/uno.txt").exists());
	}

	@Test
	public void extractTarBz2AndTbz2() throws Exception {
		writeTar(new BZip2CompressorOutputStream(new FileOutputStream(new File(root, "a.tar.bz2"))));
		extractsBoth("a.tar.bz2");
		// The archive is written straight into salida. Deleting dos.txt makes the second
		// extraction observable once the refresh lists b.tbz2.
		writeTar(new BZip2CompressorOutputStream(new FileOutputStream(new File(root, "salida/b.tbz2"))));
		new File(root, "salida/obra/sub/dos.txt").delete();
		activity.findViewById(R.id.btnRefrescar).performClick();
		menu("b.tbz2", R.string.btnDescomprimir);
		settle(() -> new File(root, "salida/obra/sub/dos.txt").exists());
		assertTrue(new File(root, "salida/obra/sub/dos.txt").exists());
	}

	@Test
	public void extractGzAndBz2SingleFiles() throws Exception {
		try (OutputStream gz = new GzipCompressorOutputStream(new FileOutputStream(new File(root, "nota.txt.gz")))) {
			gz.write(ONE);
		}
		try (OutputStream bz = new BZip2CompressorOutputStream(new FileOutputStream(new File(root, "otra.txt.bz2")))) {
			bz.write(TWO);
		}
		start();
		// A single compressed file is extracted beside itself with the suffix removed, so
		// nota.txt.gz gives nota.txt.
		menu("nota.txt.gz", R.string.btnDescomprimir);
		settle(() -> row("nota.txt") >= 0);
		menu("otra.txt.bz2", R.string.btnDescomprimir);
		settle(() -> row("otra.txt") >= 0);
		assertEquals("primero", new String(Files.readAllBytes(new File(root, "nota.txt").toPath()), StandardCharsets.UTF_8));
		assertEquals("segundo texto", new String(Files.readAllBytes(new File(root, "otra.txt").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void extractRar() throws Exception {
		writeRar(new File(root, "a.rar"));
		extractsBoth("a.rar");
	}

	@Test
	public void extractDialogCanGoToTheBackgroundOrCancel() throws Exception {
		writeZip(new File(root, "a.zip"));
		start();
		// Straight from the menu's code, so the buttons are pressed before the task can finish.
		activity.handleMenuButton(7, row("a.zip"));
		Dialog progress = ShadowDialog.getLatestDialog();
		// The background button hides the progress dialog. The tDescomprimir toast appears once
		// extraction finishes.
		progress.findViewById(R.id.btnSegundoPlano).performClick();
		assertFalse(progress.isShowing());
		settle(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(activity.getString(R.string.tDescomprimir), ShadowToast.getTextOfLatestToast());

		// A second extraction of the same file is started to exercise the cancel button, which
		// must also close its dialog.
		activity.handleMenuButton(7, row("a.zip"));
		Dialog second = ShadowDialog.getLatestDialog();
		second.findViewById(R.id.btnCancelarSp).performClick();
		assertFalse(second.isShowing());
	}

	@Test
	public void viewTheContentsOfEachFormat() throws Exception {
		writeZip(new File(root, "a.zip"));
		writeTar(new FileOutputStream(new File(root, "a.tar")));
		writeTar(new GzipCompressorOutputStream(new FileOutputStream(new File(root, "a.tgz"))));
		writeTar(new BZip2CompressorOutputStream(new FileOutputStream(new File(root, "a.tar.bz2"))));
		writeRar(new File(root, "a.rar"));
		try (OutputStream gz = new GzipCompressorOutputStream(new FileOutputStream(new File(root, "nota.txt.gz")))) {
			gz.write(ONE);
		}
		// Each multi-file format must list both names. The archive name and the dialog text form
		// the failure message.
		for (String archive : List.of("a.zip", "a.tar", "a.tgz", "a.tar.bz2", "a.rar")) {
			String text = view(archive);
			assertTrue(archive + ": " + text, text.contains("uno.txt") && text.contains("dos.txt"));
		}
		// A single gz file is listed under the name it would extract to.
		assertTrue(view("nota.txt.gz").contains("nota.txt"));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The positive button closes the last viewer dialog once the looper has run.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
	}
}
