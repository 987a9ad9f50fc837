/*
 * Drives the explorer activity under Robolectric over a small tree on external storage, then reads
 * what it shows through dialogs, toasts, popups and the static listing in ExploradorActivity. The
 * setup writes the folder obras (100 plus 50 bytes in two files), a PNG, an mp3 and an apk before
 * each test, and each test builds a fresh activity with start(). Preferences that must shape the
 * first listing are written before start(). Later changes go through the settings button and a
 * returned result. Background work is awaited with settle() from Steps, and Steps.finishWork()
 * runs after each test.
 */
package com.peltevo.multiexplorador;

import static com.peltevo.multiexplorador.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.os.Environment;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.peltevo.multiexplorador.database.ExplorerDatabase;

import org.junit.Before;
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
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Properties, folder sizes, thumbnails, wallpaper, ringtone, bookmarks and the devices view. */
@RunWith(RobolectricTestRunner.class)
public class DetailsAndMediaTest {
	/**
	 * External storage root under Robolectric; every test file is written under it.
	 */
	private File root;
	private ExploradorActivity activity;

	@org.junit.After
	public void finishWork() throws Exception {
		Steps.finishWork();
	}

	@Before
	public void makeFiles() throws Exception {
		// Layout used for the sizes: obras holds a.txt (100 bytes) and actos/b.txt (50 bytes), so
		// a recursive count gives 3 entries (actos, a.txt, b.txt) and 150 bytes.
		root = Environment.getExternalStorageDirectory();
		new File(root, "obras/actos").mkdirs();
		Files.write(new File(root, "obras/a.txt").toPath(), new byte[100]);
		Files.write(new File(root, "obras/actos/b.txt").toPath(), new byte[50]);
		// A real encoded 40x30 PNG, so it decodes for a thumbnail and is typed as a PNG image in
		// the properties.
		Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		picture.eraseColor(0xFF3366CC);
		try (FileOutputStream out = new FileOutputStream(new File(root, "foto.png"))) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// 300 bytes, which the ringtone test checks on the copy it expects.
		Files.write(new File(root, "cancion.mp3").toPath(), new byte[300]);
		Files.write(new File(root, "app.apk").toPath(), new byte[10]);
	}

	private void start() {
		// setup() takes the activity through create, start and resume, so the first listing has
		// been requested when this returns.
		activity = Robolectric.buildActivity(ExploradorActivity.class).setup().get();
	}


	private static ExplorerItem item(String name) {
		// Index into the shared static listing at the row Steps.row finds for the name.
		return ExploradorActivity.fileItems.get(row(name));
	}



	private static int resourceOf(Drawable d) {
		// Robolectric records which drawable resource a Drawable came from, which tells the fixed
		// kind icons apart from a decoded thumbnail.
		return Shadows.shadowOf(d).getCreatedFromResId();
	}

	@Test
	public void propertiesCountAndSumAFolderAndKeepTheSize() throws Exception {
		start();
		menu("obras", R.string.btnPropiedades);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		String calculating = activity.getString(R.string.tCalculando);
		// The message first shows the calculating text; waiting for it to go and for a newline to
		// appear means the count has filled in the full text.
		settle(() -> !Shadows.shadowOf(dialog).getMessage().toString().contains(calculating)
				&& Shadows.shadowOf(dialog).getMessage().toString().contains("\n"));
		String text = Shadows.shadowOf(dialog).getMessage().toString();
		assertTrue(text, text.contains(activity.getString(R.string.tPropArchivo) + " obras\n"));
		assertTrue(text, text.contains(activity.getString(R.string.tPropUbicacion) + " " + activity.getString(R.string.tLocal)));
		assertTrue(text, text.contains(activity.getString(R.string.tPropTipo) + " " + activity.getString(R.string.tTpmCarpeta)));
		// 3 entries and 150 bytes, the recursive totals of obras traced in makeFiles.
		assertTrue(text, text.contains(activity.getString(R.string.tPropSubArchivos) + " 3\n"));
		assertTrue(text, text.contains(activity.getString(R.string.tPropTamano) + " " + ExploradorActivity.formatValue(150)));
		assertTrue(text, text.contains(activity.getString(R.string.tPropPermisos) + " drwx"));
		// The count also leaves the byte total on the listed item, so the list shows it without
		// counting again.
		assertEquals(150, item("obras").getDate());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());

		menu("foto.png", R.string.btnPropiedades);
		settle(() -> Shadows.shadowOf(ShadowDialog.getLatestDialog()).toString() != null);
		String photo = Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
		assertTrue(photo, photo.contains(activity.getString(R.string.tPropTipo) + " Imagen PNG"));
	}

	/**
	 * Opens the properties and presses OK while the task waits at its first step: it posts to the
	 * screen's queue, which this holds, so OK comes before its count.
	 */
	private void pressOkBeforeTheCount(String name) throws Exception {
		Steps.finishWork();
		// While this thread holds the main queue's lock, the background task's first post to the
		// queue cannot be enqueued. The sleep lets the task reach that post, so OK is handled
		// before any count arrives.
		android.os.MessageQueue queue = android.os.Looper.getMainLooper().getQueue();
		synchronized (queue) {
			menu(name, R.string.btnPropiedades);
			Thread.sleep(300);
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
		}
		// The progress bar going to GONE marks the end of the task that was cut short.
		settle(() -> activity.findViewById(R.id.pbProgreso).getVisibility() == View.GONE);
	}

	@Test
	public void okDuringTheCountKeepsNoSizeAndTheListStillGetsItsSizes() throws Exception {
		start();
		// Values from the first listing, which a cancelled count must leave as they are.
		long bytes = item("obras").getDate(), entries = item("obras").getSize();
		pressOkBeforeTheCount("obras");
		assertEquals(bytes, item("obras").getDate());
		assertEquals(entries, item("obras").getSize());
		// Database name and version 12 as the app opens them; no row for the folder's path in the
		// Tamanos table means the cancelled count kept no size.
		Cursor c = new ExplorerDatabase(activity, "multiexplorador.db", null, 12).findByName("Tamanos", item("obras").getPath());
		assertEquals(0, c.getCount());
		c.close();

		// With folder sizes on, OK leaves the list's sizes counted again, as the end of a count does.
		activity.findViewById(R.id.btnAjustes).performClick();
		Intent settings = Shadows.shadowOf(activity).getNextStartedActivity();
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("tamanoCarpetas", true).commit();
		Shadows.shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_CANCELED, null);
		settle(() -> item("obras").getDate() == 150);
		// Reference to the current size task: after OK, a different reference shows that a new
		// size count was started.
		android.os.AsyncTask<?, ?, ?> sizes = ExploradorActivity.folderSizeTask;
		pressOkBeforeTheCount("foto.png");
		settle(() -> ExploradorActivity.folderSizeTask != sizes);
		assertTrue(ExploradorActivity.folderSizeTask != sizes);
	}

	@Test
	public void folderSizesFollowEachListingAndAreKept() throws Exception {
		// Written before start() so the first listing already counts folder sizes.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("tamanoCarpetas", true).commit();
		start();
		settle(() -> item("obras").getDate() == 150);
		assertEquals(150, item("obras").getDate());
		assertEquals(3, item("obras").getSize());
		// Exactly one kept row for obras after the first count.
		Cursor c = new ExplorerDatabase(activity, "multiexplorador.db", null, 12).findByName("Tamanos", item("obras").getPath());
		assertEquals(1, c.getCount());
		c.close();

		// A change in the folder clears the kept size, so the next listing counts again.
		Files.write(new File(root, "obras/c.txt").toPath(), new byte[10]);
		activity.findViewById(R.id.btnNuevaCarpeta).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) Shadows.shadowOf(dialog).getView()).setText("nueva");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(() -> item("obras").getDate() == 160);
		assertEquals(160, item("obras").getDate());

		// Another way of counting, set in the settings, counts again: here the direct entries alone.
		activity.findViewById(R.id.btnAjustes).performClick();
		Intent settings = Shadows.shadowOf(activity).getNextStartedActivity();
		// In mode "1" obras counts only its direct entries actos, a.txt and c.txt, giving 3, and
		// the byte value reads 0.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("modoTamano", "1").commit();
		Shadows.shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_CANCELED, null);
		settle(() -> item("obras").getSize() == 3);
		assertEquals(3, item("obras").getSize());
		assertEquals(0, item("obras").getDate());
	}

	@Test
	public void iconsAndThumbnailsFollowEachListing() throws Exception {
		start();
		// Icons are set after the listing, so the test waits for both the thumbnail and the apk
		// icon.
		settle(() -> item("foto.png").getIcon() != null && item("app.apk").getIcon() != null);
		assertTrue(item("foto.png").getIcon() instanceof BitmapDrawable);
		assertEquals(R.drawable.ic_musica, resourceOf(item("cancion.mp3").getIcon()));
		assertEquals(R.drawable.ic_aplicacion, resourceOf(item("app.apk").getIcon()));
		// The thumbnail file is stored under thumbnailDir at the image's own path.
		assertTrue(new File(ExploradorActivity.thumbnailDir, item("foto.png").getPath()).exists());
		thumbnailsLeftClosed(activity);
	}

	@Test
	public void withThumbnailsOffImagesGetTheirKindIcon() throws Exception {
		// Thumbnails off before start(), so the first listing gives images the generic image icon.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("miniaturas", false).commit();
		start();
		settle(() -> item("foto.png").getIcon() != null);
		assertEquals(R.drawable.ic_imagen, resourceOf(item("foto.png").getIcon()));
	}

	@Test
	public void setAsWallpaper() throws Exception {
		start();
		menu("foto.png", R.string.btnFondoPantalla);
		settle(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(activity.getString(R.string.tFondoPantalla), ShadowToast.getTextOfLatestToast());
		// Robolectric's wallpaper shadow keeps the bitmap set for the system wallpaper.
		assertNotNull(Shadows.shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM));
		// The image is also expected as a copy under the app folder's fp directory.
		assertTrue(new File(ExploradorActivity.appDir, "fp/foto.png").exists());
	}

	@Test
	public void setAsRingtone() throws Exception {
		// Routes the "media" authority to the test provider, whose rows the test reads afterwards.
		Robolectric.setupContentProvider(MediaStoreDouble.class, "media");
		start();
		menu("cancion.mp3", R.string.btnTonoLlamada);
		settle(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(activity.getString(R.string.tTonoLlamada), ShadowToast.getTextOfLatestToast());
		// The copy must be as long as the 300-byte source.
		assertEquals(300, new File(ExploradorActivity.appDir, "fp/cancion.mp3").length());
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
		assertEquals(true, MediaStoreDouble.rows.get(0).getAsBoolean(android.provider.MediaStore.Audio.AudioColumns.IS_RINGTONE));

		// Set again, the media store takes no second row: an error, and the ringtone stays.
		android.net.Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE);
		ShadowToast.reset();
		menu("cancion.mp3", R.string.btnTonoLlamada);
		settle(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(activity.getString(R.string.eTonoLlamada), ShadowToast.getTextOfLatestToast());
		assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void bookmarkAFolderAndOpenItFromThePopup() {
		start();
		// Opens obras, the folder being bookmarked.
		ExploradorActivity.listView.performItemClick(null, row("obras"), row("obras"));
		ToggleButton toggle = (ToggleButton) activity.findViewById(R.id.tbAMarcador);
		toggle.performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) Shadows.shadowOf(dialog).getView()).setText("Mis obras");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// After a name is saved the toggle is expected unchecked as well.
		assertFalse(toggle.isChecked());

		activity.findViewById(R.id.btnSubir).performClick();
		// A long press on the toggle shows the bookmark popup, whose first row is the bookmark
		// just saved.
		toggle.performLongClick();
		ShadowLooper.idleMainLooper();
		View content = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		ViewGroup tracks = (ViewGroup) content.findViewById(R.id.tracks);
		assertEquals("Mis obras", ((TextView) tracks.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());
		tracks.getChildAt(0).performClick();
		ShadowLooper.idleMainLooper();
		// Picking the bookmark opens its folder as a local path ending in a slash.
		assertEquals(root.getPath() + "/obras/", ExploradorActivity.localPath);

		// Cancelling the name dialog unchecks the toggle and saves nothing.
		toggle.performClick();
		ShadowLooper.idleMainLooper();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(toggle.isChecked());
	}

	private void showDevices() throws Exception {
		// The mode popup's first row opens the devices view, which shows as connectionType 41.
		activity.findViewById(R.id.btnModo).performClick();
		ShadowLooper.idleMainLooper();
		View content = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((ViewGroup) content.findViewById(R.id.tracks)).getChildAt(0).performClick();
		settle(() -> ExploradorActivity.connectionType == 41);
	}

	@Test
	public void backAndASearchFromTheDevicesViewReturnToTheFolderUnderIt() throws Exception {
		start();
		tap("obras");
		showDevices();
		activity.findViewById(R.id.btnAtras).performClick();
		ShadowLooper.idleMainLooper();
		// Back from the devices view shows obras again, not the top folder.
		assertEquals(List.of("actos", "a.txt"), names());
		showDevices();
		// A search started from the devices view. Refresh on its results must go back to the local
		// folder below (connectionType 0), not to the devices view.
		search(activity, "b.txt", 41);
		settle(() -> row("b.txt") >= 0);
		activity.findViewById(R.id.btnRefrescar).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(0, ExploradorActivity.connectionType);
		assertEquals(List.of("actos", "a.txt"), names());
	}

	@Test
	public void devicesViewListsTheMounts() throws Exception {
		start();
		showDevices();
		List<String> expected = new ArrayList<>();
		// Expected rows: every directory directly under /mnt, with a trailing slash, sorted by
		// path. If /mnt cannot be listed, the view is expected empty.
		File[] mounts = new File("/mnt").listFiles();
		if (mounts != null) {
			for (File f : mounts) {
				if (f.isDirectory()) {
					expected.add(f.getPath() + "/");
				}
			}
		}
		expected.sort(null);
		List<String> shown = new ArrayList<>();
		for (ExplorerItem item : ExploradorActivity.fileItems) {
			shown.add(item.getPath());
		}
		assertEquals(41, ExploradorActivity.connectionType);
		assertEquals(expected, shown);
		// Refresh lists the devices again.
		activity.findViewById(R.id.btnRefrescar).performClick();
		settle(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(41, ExploradorActivity.connectionType);
		assertEquals(expected.size(), ExploradorActivity.fileItems.size());
	}
}
