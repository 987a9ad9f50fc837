/*
 * Robolectric tests of the local explorer screen. Before each test, external storage gets two
 * folders, two empty text files that differ in extension case, and a 2048-byte file. Each test
 * then builds ExploradorActivity and drives its buttons, popups and dialogs. Results are read from
 * ExploradorActivity's static fields (fileItems, localPath, viewType, selection counters and
 * views) rather than from the instance. Steps.finishWork runs after each test.
 */
package com.peltevo.multiexplorador;

import static com.peltevo.multiexplorador.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.peltevo.multiexplorador.preferencias.PreferenciasActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The local explorer screen, driven through its own buttons, popups and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class ExploradorActivityTest {
	private File root;
	private ExploradorActivity activity;

	@org.junit.After
	public void finishWork() throws Exception {
		Steps.finishWork();
	}

	@Before
	public void makeFolders() throws Exception {
		// The same folder the activity lists on start. Every path assertion is built from it with
		// a trailing slash.
		root = Environment.getExternalStorageDirectory();
		new File(root, "musica").mkdirs();
		new File(root, "fotos/viaje").mkdirs();
		new File(root, "leeme.txt").createNewFile();
		new File(root, "nota.TXT").createNewFile();
		// 2048 zero bytes give a known size for the bold size check, which expects
		// formatValue(2048).
		java.nio.file.Files.write(new File(root, "datos.bin").toPath(), new byte[2048]);
	}

	private ExploradorActivity start() {
		// setup() runs the lifecycle up to resume, so the start folder is already listed when
		// start returns.
		ActivityController<ExploradorActivity> c = Robolectric.buildActivity(ExploradorActivity.class).setup();
		activity = c.get();
		return activity;
	}


	private void click(int id) {
		activity.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Clicks entry pos of the quick-action popup that the last click opened. */
	private void choosePopupItem(int pos) {
		// The popup is found as the latest popup window known to the application shadow. Its
		// entries are the children of R.id.tracks, counted from 0.
		View content = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((ViewGroup) content.findViewById(R.id.tracks)).getChildAt(pos).performClick();
		ShadowLooper.idleMainLooper();
	}

	private void tapRow(int pos) {
		// A null view is passed. The position doubles as the id.
		ExploradorActivity.listView.performItemClick(null, pos, pos);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void startListsTheStartFolderFoldersFirst() {
		start();
		// Folders come first, then files, each group in name order.
		assertEquals(List.of("fotos", "musica", "datos.bin", "leeme.txt", "nota.TXT"), names());
		ExplorerItem folder = ExploradorActivity.fileItems.get(0);
		assertEquals("folder/*", folder.getName());
		assertTrue(folder.getOwner().startsWith("d") && folder.getOwner().endsWith("d"));
		assertEquals("text/plain", ExploradorActivity.fileItems.get(3).getName());
	}

	@Test
	public void rowShowsDetailsWithTheSizeInBold() {
		start();
		// Row 2 is datos.bin, the first file after the two folders.
		Spanned row = (Spanned) ((TextView) ExploradorActivity.adapter.getView(2, null, ExploradorActivity.listView))
				.getText();
		assertTrue(row.toString().startsWith("datos.bin\n-rw"));
		// The first StyleSpan covers exactly the size text, here formatValue(2048), which is 2.00
		// KB with the local decimal separator.
		StyleSpan bold = row.getSpans(0, row.length(), StyleSpan.class)[0];
		assertEquals(activity.formatValue(2048), row.subSequence(row.getSpanStart(bold), row.getSpanEnd(bold)).toString());
	}

	@Test
	public void tappingAFolderOpensIt() {
		start();
		// Row 0 is fotos because folders sort first.
		tapRow(0);
		assertEquals(List.of("viaje"), names());
		assertEquals(root.getPath() + "/fotos/", ExploradorActivity.localPath);
	}

	@Test
	public void upBackForwardAndRefresh() throws Exception {
		start();
		tapRow(0);
		// The second tap opens viaje, the only row inside fotos.
		tapRow(0);
		assertEquals(root.getPath() + "/fotos/viaje/", ExploradorActivity.localPath);
		click(R.id.btnSubir);
		assertEquals(root.getPath() + "/fotos/", ExploradorActivity.localPath);
		click(R.id.btnAtras);
		assertEquals(root.getPath() + "/fotos/viaje/", ExploradorActivity.localPath);
		click(R.id.btnAtras);
		assertEquals(root.getPath() + "/fotos/", ExploradorActivity.localPath);
		click(R.id.btnAdelante);
		assertEquals(root.getPath() + "/fotos/viaje/", ExploradorActivity.localPath);
		// A new visit empties the forward history.
		click(R.id.btnAtras);
		// Back lands on fotos, then Up visits the start folder. Forward therefore has no step
		// left, and localPath stays at the start folder.
		click(R.id.btnSubir);
		click(R.id.btnAdelante);
		assertEquals(root.getPath() + "/", ExploradorActivity.localPath);
		new File(root, "nuevo.txt").createNewFile();
		click(R.id.btnRefrescar);
		assertTrue(names().contains("nuevo.txt"));
	}

	@Test
	public void storageNotAvailableAtStartShowsANoticeThenTheStartFolder() throws Exception {
		// fileItems is static and may still hold rows from an earlier test. Clearing it makes the
		// empty-list check depend on this start only.
		ExploradorActivity.fileItems.clear();
		// With the storage root deleted, the activity starts without its start folder and shows
		// the eMedioNoDisponible notice.
		deleteAll(root);
		start();
		assertEquals(activity.getString(R.string.eMedioNoDisponible), message());
		assertTrue(names().isEmpty());
		// The folders are recreated before OK is pressed, so pressing OK can list them.
		makeFolders();
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(List.of("fotos", "musica", "datos.bin", "leeme.txt", "nota.TXT"), names());
	}

	@Test
	public void homeToggleGoesBackToTheStartFolder() {
		start();
		tapRow(0);
		click(R.id.tbInicio);
		// The toggle is clicked twice. Only the final localPath, the start folder, is checked.
		click(R.id.tbInicio);
		assertEquals(root.getPath() + "/", ExploradorActivity.localPath);
	}

	@Test
	public void locationsPopupOpensTheMusicFolder() {
		start();
		click(R.id.btnUbicaciones);
		// Entry 1 of the locations popup opens the public Music folder.
		choosePopupItem(1);
		assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath() + "/",
				ExploradorActivity.localPath);
	}

	@Test
	public void viewTypePopupSwitchesToTheGrid() {
		start();
		click(R.id.btnVista);
		choosePopupItem(1);
		assertEquals(51, ExploradorActivity.viewType);
		assertEquals(View.VISIBLE, ExploradorActivity.gridView.getVisibility());
		assertEquals(View.GONE, ExploradorActivity.listView.getVisibility());
		// The grid shows the same five rows as the list did.
		assertEquals(5, ExploradorActivity.gridView.getAdapter().getCount());
	}

	@Test
	public void filterHidesUntickedKinds() {
		start();
		click(R.id.btnFiltro);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		LinearLayout boxes = (LinearLayout) ((ScrollView) Shadows.shadowOf(dialog).getView()).getChildAt(0);
		((CheckBox) boxes.getChildAt(0)).setChecked(false);
		((CheckBox) boxes.getChildAt(4)).setChecked(false);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("datos.bin"), names());
	}

	@Test
	public void selectionModeSelectsClearsByPatternAndLeaves() {
		start();
		click(R.id.tbSeleccion);
		// selectionMode is 2 while selecting and 1 after leaving, as checked further down.
		assertEquals(2, ExploradorActivity.selectionMode);
		tapRow(2);
		assertEquals(1, ExploradorActivity.selectedCount);
		assertTrue(ExploradorActivity.fileItems.get(2).isSelected());

		click(R.id.tbSeleccion);
		// Entry 0 selects all five rows, entry 1 clears them, entry 2 asks for a pattern and entry
		// 3 leaves selection mode.
		choosePopupItem(0);
		assertEquals(5, ExploradorActivity.selectedCount);

		click(R.id.tbSeleccion);
		choosePopupItem(1);
		assertEquals(0, ExploradorActivity.selectedCount);

		click(R.id.tbSeleccion);
		choosePopupItem(2);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) Shadows.shadowOf(dialog).getView()).setText("*.TxT");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("leeme.txt", "nota.TXT"),
				List.of(ExploradorActivity.selectedItems.get(0).getFileName(),
						ExploradorActivity.selectedItems.get(1).getFileName()));

		click(R.id.tbSeleccion);
		choosePopupItem(3);
		assertEquals(1, ExploradorActivity.selectionMode);
		assertEquals(0, ExploradorActivity.selectedCount);
		// After leaving selection mode, a tap on a folder opens it again instead of selecting it.
		tapRow(0);
		assertEquals(List.of("viaje"), names());
	}

	@Test
	public void exitAsksAndFinishes() {
		start();
		click(R.id.btnSalir);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(!activity.isFinishing());
		click(R.id.btnSalir);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void settingsAreReadBackAfterTheSettingsScreen() {
		start();
		click(R.id.btnAjustes);
		Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(PreferenciasActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("luzHolo", intent.getStringExtra("TEMA"));
		Robolectric.buildActivity(PreferenciasActivity.class, intent).setup();

		// The preferences are written while the settings screen is open. The result is then
		// delivered as RESULT_CANCELED, so the activity rereads them whatever the result code.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("vista", "51")
				.putBoolean("infoFecha", false).putBoolean("tamanoCarpetas", true).commit();
		Shadows.shadowOf(activity).receiveResult(intent, android.app.Activity.RESULT_CANCELED, null);
		assertEquals(51, ExploradorActivity.viewType);
		assertEquals(0, ExploradorActivity.showDateInfo);
		assertEquals(1, ExploradorActivity.folderSizeSetting);
		assertEquals(View.VISIBLE, ExploradorActivity.gridView.getVisibility());
	}

	@Test
	public void sizesAreShownInTheLargestWholeUnit() {
		start();
		assertEquals("1023 B", activity.formatValue(1023));
		// 1536 is 1.5 times 1024. String.format is used so the expected decimal separator follows
		// the same locale as formatValue.
		assertEquals(String.format("%.2f KB", 1.5), activity.formatValue(1536));
		assertEquals(String.format("%.2f MB", 1.0), activity.formatValue(1024 * 1024));
	}
}
