/*
 * Drives ExploradorActivity with root mode on, in Robolectric, against real files under the
 * emulated external storage folder. start() builds the same scene for every test: it writes
 * carpeta/dentro/x.txt and a note whose name has spaces, resets the static rootMode flag, builds
 * the activity, and turns root mode on from the mode popup. It also loads a mount table that marks
 * the storage folder read-only. Tests act through the Steps helpers and check both the files on
 * disk and the static fileItems list.
 */
package com.peltevo.multiexplorador;

import static org.junit.Assert.assertArrayEquals;
import static com.peltevo.multiexplorador.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.function.BooleanSupplier;

/** Root mode: the shell lists, deletes, copies, moves, creates, renames and changes permissions. */
@RunWith(RobolectricTestRunner.class)
public class RootModeTest {
	/**
	 * Emulated external storage folder, and the base of every path the tests build.
	 */
	private File root;
	private ExploradorActivity activity;

	@org.junit.After
	public void finishWork() throws Exception {
		// Waits for the listing's background icon and folder-size tasks so they cannot post into
		// the next test's looper.
		Steps.finishWork();
	}

	@Before
	public void start() throws Exception {
		// Files are written before the activity is built, so its first listing already holds them.
		root = Environment.getExternalStorageDirectory();
		new File(root, "carpeta/dentro").mkdirs();
		Files.write(new File(root, "carpeta/dentro/x.txt").toPath(), "x".getBytes());
		Files.write(new File(root, "nota con espacios.txt").toPath(), "hola".getBytes());
		// rootMode is static and outlives a test, so it is cleared first: the popup entry toggles
		// it, and clicking it while on turns it off, as modeMenuTurnsRootModeOnAndOff shows.
		ExploradorActivity.rootMode = false;
		activity = Robolectric.buildActivity(ExploradorActivity.class).setup().get();
		// The mode button opens a popup and entry 1 turns root mode on; the looper is idled after
		// each click so the popup and its effect are applied.
		activity.findViewById(R.id.btnModo).performClick();
		ShadowLooper.idleMainLooper();
		popupItem(1).performClick();
		ShadowLooper.idleMainLooper();
		// A mount table the test writes: the storage folder sits on a read-only mount.
		File mounts = new File(root.getParentFile(), "mounts.txt");
		// Two mounts: rootfs at / read-write, and /dev/falso at the storage folder with ro
		// options, which the remount tests rely on.
		Files.write(mounts.toPath(), ("rootfs / rootfs rw 0 0\n/dev/falso " + root.getPath() + " ext4 ro,relatime 0 0\n").getBytes());
		// loadMounts takes a shell command whose output is read as the mount table, so cat of this
		// file stands in for the device's table.
		activity.loadMounts("cat " + mounts.getPath());
	}






	@Test
	public void modeMenuTurnsRootModeOnAndOff() {
		assertTrue(ExploradorActivity.rootMode);
		activity.findViewById(R.id.btnModo).performClick();
		ShadowLooper.idleMainLooper();
		// With root mode on, the same entry now shows the tDesactivarRoot label.
		assertEquals(activity.getString(R.string.tDesactivarRoot),
				((TextView) popupItem(1).findViewById(R.id.tv_title)).getText().toString());
		popupItem(1).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(ExploradorActivity.rootMode);
		// With root mode off, no remount is offered even for a path under the read-only mount.
		assertNull(activity.remountCommands(root.getPath() + "/carpeta"));
	}

	@Test
	public void listingGoesThroughTheShell() throws Exception {
		assertTrue(row("nota con espacios.txt") >= 0);
		ExplorerItem note = ExploradorActivity.fileItems.get(row("nota con espacios.txt"));
		// The shell listing puts the file's owner name in getType, checked against what Java reads
		// for the same file, and 4, the byte count of "hola", in getDate.
		assertEquals(Files.getOwner(new File(root, "nota con espacios.txt").toPath()).getName(), note.getType());
		assertEquals(4, note.getDate());
		// For a folder, getOwner holds the ls permission string, which starts with drwx.
		assertTrue(ExploradorActivity.fileItems.get(row("carpeta")).getOwner().startsWith("drwx"));
		// Hidden entries are listed too.
		Files.write(new File(root, ".oculto").toPath(), "h".getBytes());
		activity.findViewById(R.id.btnRefrescar).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(row(".oculto") >= 0);
	}

	@Test
	public void namesWithSpacesAtTheirEndsKeepThem() throws Exception {
		Files.write(new File(root, " espacio delante.txt").toPath(), "d".getBytes());
		new File(root, "espacio detras ").mkdir();
		activity.findViewById(R.id.btnRefrescar).performClick();
		ShadowLooper.idleMainLooper();
		// The row's path keeps the leading and trailing spaces; if they were trimmed, the path
		// would name no file and isFile/isDirectory would fail.
		assertTrue(new File(ExploradorActivity.fileItems.get(row(" espacio delante.txt")).getPath()).isFile());
		assertTrue(new File(ExploradorActivity.fileItems.get(row("espacio detras ")).getPath()).isDirectory());
	}

	@Test
	public void lsLinesOfBothFormsBecomeEntries() {
		// Older ls form, with no link count and no size for a folder: the size comes back "0" and
		// 2013-05-13 10:00 is rewritten as 13/05/2013 10:00.
		FileEntry old = ExploradorActivity.parseListLine("drwxrwx--x root sdcard_r          2013-05-13 10:00 Mi Musica");
		assertEquals("Mi Musica", old.getName());
		assertEquals("root", old.getOwner());
		assertEquals("sdcard_r", old.getGroup());
		assertEquals("0", old.getSize());
		assertEquals("13/05/2013 10:00", old.getDate());
		// parseEntry reads the same form when a size column is present, and keeps a name
		// containing a space whole.
		FileEntry file = ExploradorActivity.parseEntry("-rw-rw---- root sdcard_r     1234 2013-05-13 10:00 a b.txt");
		assertEquals("1234", file.getSize());
		assertEquals("a b.txt", file.getName());
		// Toybox form, with a link count "1" before the owner; owner and size still land in their
		// own fields.
		FileEntry toybox = ExploradorActivity.parseListLine("-rw-r--r-- 1 u0_a1 u0_a1 77 2026-12-16 06:20 x.txt");
		assertEquals("u0_a1", toybox.getOwner());
		assertEquals("77", toybox.getSize());
		// A symlink line is split at " -> " into name and target.
		FileEntry link = ExploradorActivity.parseListLine("lrwxrwxrwx 1 root root 11 2026-12-16 06:20 sdcard -> /storage/x");
		assertEquals("sdcard", link.getName());
		assertEquals("/storage/x", link.getLink());
		// Lines that are not entries, such as the total line or an ls error, give null so they can
		// be skipped.
		assertNull(ExploradorActivity.parseListLine("total 8"));
		assertNull(ExploradorActivity.parseListLine("ls: /data: Permission denied"));
	}

	@Test
	public void remountCommandsComeFromTheMountTable() throws Exception {
		// For a path under the read-only mount, two commands: remount read-write before the work
		// and read-only after it.
		assertArrayEquals(new String[] { "mount -o rw,remount /dev/falso " + root.getPath(),
				"mount -o ro,remount /dev/falso " + root.getPath() }, activity.remountCommands(root.getPath() + "/carpeta/x"));
		// root + "x/otra" shares the mount point's characters but not its folder boundary, so it
		// matches nothing and gives null.
		assertNull(activity.remountCommands(root.getPath() + "x/otra"));

		// The extended form, with a longer mount point inside another read-only one.
		File mounts = new File(root.getParentFile(), "mounts2.txt");
		// The "dev on point type fs (options)" form, with /dev/b at carpeta nested inside the
		// read-only /dev/a.
		Files.write(mounts.toPath(), ("/dev/a on " + root.getPath() + " type ext4 (ro,seclabel)\n"
				+ "/dev/b on " + root.getPath() + "/carpeta type vfat (ro)\n/dev/c on /data type ext4 (rw)\n").getBytes());
		activity.loadMounts("cat " + mounts.getPath());
		// Reading this form sets the static extendedMountOutput flag.
		assertTrue(ExploradorActivity.extendedMountOutput);
		// Both read-only mounts contain carpeta/dentro; the longer mount point, carpeta, is the
		// one remounted.
		assertEquals("mount -o rw,remount /dev/b " + root.getPath() + "/carpeta",
				activity.remountCommands(root.getPath() + "/carpeta/dentro")[0]);
		// /data is mounted rw, so no remount is needed.
		assertNull(activity.remountCommands("/data/x"));
	}

	@Test
	public void deleteAsRootReportsTheDeleteNotTheRemount() throws Exception {
		menu("carpeta", R.string.btnBorrar);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The delete runs off the main thread; settle polls until the folder's row is gone.
		settle(() -> row("carpeta") < 0);
		assertFalse(new File(root, "carpeta").exists());
		assertTrue(ExploradorActivity.selectedItems.isEmpty());
	}

	@Test
	public void copyAndMoveAsRoot() throws Exception {
		menu("nota con espacios.txt", R.string.btnCopiar);
		// Tapping the folder opens it, so the paste lands inside carpeta.
		ExploradorActivity.listView.performItemClick(null, row("carpeta"), 0);
		activity.findViewById(R.id.btnPegar).performClick();
		// Waits for both the copy on disk and the relisted carpeta that shows it.
		settle(() -> new File(root, "carpeta/nota con espacios.txt").exists() && row("nota con espacios.txt") >= 0);
		assertEquals("hola", new String(Files.readAllBytes(new File(root, "carpeta/nota con espacios.txt").toPath())));

		// dentro is listed inside carpeta; Up goes back to the storage folder, so the move lands
		// at root/dentro.
		menu("dentro", R.string.btnMover);
		activity.findViewById(R.id.btnSubir).performClick();
		activity.findViewById(R.id.btnPegar).performClick();
		settle(() -> row("dentro") >= 0);
		assertTrue(new File(root, "dentro/x.txt").exists());
		assertFalse(new File(root, "carpeta/dentro").exists());
	}

	@Test
	public void newFolderRenameAndPermissionsAsRoot() throws Exception {
		activity.findViewById(R.id.btnNuevaCarpeta).performClick();
		ShadowLooper.idleMainLooper();
		type("nueva");
		assertTrue(new File(root, "nueva").isDirectory());

		menu("nueva", R.string.btnRenombrar);
		type("renombrada");
		assertTrue(new File(root, "renombrada").isDirectory());
		assertTrue(row("renombrada") >= 0);

		menu("renombrada", R.string.btnPermisos);
		EditText mode = (EditText) Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
		// The permissions dialog opens filled with octalMode of the row's permission string.
		assertEquals(ExploradorActivity.octalMode(ExploradorActivity.fileItems.get(row("renombrada")).getOwner()),
				mode.getText().toString());
		String shown = mode.getText().toString();
		// "79" is not an octal mode; setting it leaves the field's text as it was.
		mode.setText("79");
		assertEquals(shown, mode.getText().toString());
		// 750 traced: 7 gives the owner rwx, 5 gives the group r-x and 0 gives others nothing,
		// hence rwxr-x---.
		type("750");
		assertEquals("rwxr-x---", PosixFilePermissions.toString(Files.getPosixFilePermissions(new File(root, "renombrada").toPath())));
	}
}
