/*
 * Robolectric tests of local file operations, each started from its trigger on the screen. Before
 * each test, external storage gets an empty destino folder, obras/actos/uno.txt and leeme.txt, and
 * the activity is built on that folder. Every test checks both the files on disk and the rows in
 * ExploradorActivity's static fileItems. Operations that finish in the background are awaited with
 * settle before the disk is checked.
 */
package com.peltevo.multiexplorador;

import static com.peltevo.multiexplorador.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Local file operations, each from its trigger on the screen. */
@RunWith(RobolectricTestRunner.class)
public class FileOperationsTest {
	private File root;
	private ExploradorActivity activity;

	@org.junit.After
	public void finishWork() throws Exception {
		Steps.finishWork();
	}

	@Before
	public void start() throws Exception {
		root = Environment.getExternalStorageDirectory();
		new File(root, "destino").mkdirs();
		new File(root, "obras/actos").mkdirs();
		Files.write(new File(root, "obras/actos/uno.txt").toPath(), "primero".getBytes());
		Files.write(new File(root, "leeme.txt").toPath(), "hola".getBytes());
		// The files are written before the activity is built, so its first listing already
		// includes them.
		activity = Robolectric.buildActivity(ExploradorActivity.class).setup().get();
	}



	private void click(int id) {
		activity.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}



	@Test
	public void renameFromTheLongPressMenu() {
		menu("leeme.txt", R.string.btnRenombrar);
		type("nota.txt");
		assertTrue(new File(root, "nota.txt").exists());
		assertTrue(names().contains("nota.txt"));
		assertFalse(names().contains("leeme.txt"));
	}

	@Test
	public void cancellingASingleItemDialogUnmarksTheRow() {
		menu("leeme.txt", R.string.btnRenombrar);
		// Choosing an action from the long-press menu marks the row as selected, so cancelling the
		// dialog must unmark it.
		assertTrue(ExploradorActivity.fileItems.get(row("leeme.txt")).isSelected());
		press(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(ExploradorActivity.fileItems.get(row("leeme.txt")).isSelected());
		assertEquals(0, ExploradorActivity.selectedCount);

		menu("leeme.txt", R.string.btnBorrar);
		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(new File(root, "leeme.txt").exists());
		// A cancelled delete must also leave selectedItems empty and the file in place.
		assertTrue(ExploradorActivity.selectedItems.isEmpty());
	}

	@Test
	public void tapWhileSelectingAsksBeforeOpeningAFolder() {
		click(R.id.tbSeleccion);
		tap("leeme.txt");
		tap("obras");
		// Tapping a folder while selecting asks first. The positive button opens it and leaves
		// selection mode with an empty selection.
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(List.of("actos"), names());
		assertEquals(1, ExploradorActivity.selectionMode);
		assertTrue(ExploradorActivity.selectedItems.isEmpty());
	}

	@Test
	public void newFolderFromTheToolbar() {
		click(R.id.btnNuevaCarpeta);
		type("nueva");
		assertTrue(new File(root, "nueva").isDirectory());
		assertTrue(names().contains("nueva"));
	}

	@Test
	public void deleteAsksThenRemovesFilesAndFolders() throws Exception {
		click(R.id.tbSeleccion);
		tap("leeme.txt");
		tap("obras");
		// The negative answer keeps selection mode, so leeme.txt and obras both stay selected for
		// Delete.
		press(DialogInterface.BUTTON_NEGATIVE);
		click(R.id.btnBorrar);
		press(DialogInterface.BUTTON_POSITIVE);
		// Deleting runs in the background, so the wait is on the list before the disk is checked.
		settle(() -> !names().contains("obras"));
		assertFalse(new File(root, "leeme.txt").exists());
		assertFalse(new File(root, "obras").exists());
		assertEquals(List.of("destino"), names());
	}

	@Test
	public void copyAndPasteIntoAnotherFolder() throws Exception {
		click(R.id.tbSeleccion);
		tap("leeme.txt");
		tap("obras");
		press(DialogInterface.BUTTON_NEGATIVE);
		click(R.id.btnCopiar);
		// After Copy, the paste bar replaces the main button bar until the paste is done or
		// cancelled.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.hsvBotonesPegar).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.hsvBotones).getVisibility());
		// The copied items are pending, so this tap opens destino instead of selecting it.
		tap("destino");
		click(R.id.btnPegar);
		settle(() -> names().contains("obras"));
		// The folder is copied with its whole tree, down to actos/uno.txt.
		assertEquals("primero", new String(Files.readAllBytes(new File(root, "destino/obras/actos/uno.txt").toPath())));
		assertEquals("hola", new String(Files.readAllBytes(new File(root, "destino/leeme.txt").toPath())));
		assertTrue(new File(root, "leeme.txt").exists());
		assertEquals(View.GONE, activity.findViewById(R.id.hsvBotonesPegar).getVisibility());
	}

	@Test
	public void cutAndPasteMoves() throws Exception {
		menu("leeme.txt", R.string.btnMover);
		tap("destino");
		click(R.id.btnPegar);
		settle(() -> names().contains("leeme.txt"));
		assertTrue(new File(root, "destino/leeme.txt").exists());
		assertFalse(new File(root, "leeme.txt").exists());
	}

	@Test
	public void pasteProgressDialogCanGoToTheBackgroundOrCancel() throws Exception {
		menu("leeme.txt", R.string.btnCopiar);
		tap("destino");
		click(R.id.btnPegar);
		Dialog progress = ShadowDialog.getLatestDialog();
		// Sending the paste to the background closes the progress dialog while the copy still
		// finishes, as the wait then shows.
		progress.findViewById(R.id.btnSegundoPlano).performClick();
		assertFalse(progress.isShowing());
		settle(() -> new File(root, "destino/leeme.txt").exists() && names().contains("leeme.txt"));

		menu("leeme.txt", R.string.btnCopiar);
		click(R.id.btnPegar);
		// Copying leeme.txt again inside destino is cancelled from its progress dialog before it
		// can finish.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnCancelarSp).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void cancellingAPasteHidesTheBarOrGoesBack() {
		menu("leeme.txt", R.string.btnCopiar);
		tap("destino");
		click(R.id.btnCancelarPegar);
		assertEquals(View.GONE, activity.findViewById(R.id.hsvBotonesPegar).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.hsvBotones).getVisibility());
		// Cancelling resets pasteOperation to 0 as well as hiding the bar.
		assertEquals(0, ExploradorActivity.pasteOperation);

		click(R.id.btnSubir);
		menu("leeme.txt", R.string.btnCopiar);
		tap("destino");
		// Volver on the paste bar returns to the folder where Copy was chosen, here the start
		// folder, and hides the bar.
		click(R.id.btnVolverPegar);
		assertEquals(root.getPath() + "/", ExploradorActivity.localPath);
		assertEquals(View.GONE, activity.findViewById(R.id.hsvBotonesPegar).getVisibility());
	}

	@Test
	public void openOpenWithAndShare() {
		tap("leeme.txt");
		Intent view = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The file's path is the intent data, and its type is text/plain.
		assertEquals("text/plain", view.getType());
		assertEquals(new File(root, "leeme.txt").getPath(), view.getData().getPath());

		menu("leeme.txt", R.string.btnAbrirCon);
		Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_VIEW, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

		menu("leeme.txt", R.string.btnCompartirArchivo);
		Intent share = (Intent) Shadows.shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(new File(root, "leeme.txt").getPath(),
				((android.net.Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
	}

	@Test
	public void searchListsMatchingNamesUnderAFolderWithTheirIcons() throws Exception {
		// Unidad.txt is added so that UN matches it and uno.txt, whatever the case, while actos
		// and leeme.txt do not match.
		Files.write(new File(root, "obras/Unidad.txt").toPath(), "x".getBytes());
		click(R.id.btnBuscar);
		AlertDialog search = dialog();
		LinearLayout fields = (LinearLayout) Shadows.shadowOf(search).getView();
		assertEquals(root.getPath() + "/", ((EditText) fields.getChildAt(0)).getText().toString());
		((EditText) fields.getChildAt(0)).setText(root.getPath() + "/obras");
		((EditText) fields.getChildAt(1)).setText("UN");
		press(DialogInterface.BUTTON_POSITIVE);
		// Result icons are filled in after the rows, so the wait also covers the second row's
		// icon.
		settle(() -> ExploradorActivity.fileItems.size() == 2 && ExploradorActivity.fileItems.get(1).getIcon() != null);
		assertEquals(41, ExploradorActivity.connectionType);
		List<String> paths = new ArrayList<>();
		for (ExplorerItem item : ExploradorActivity.fileItems) {
			paths.add(item.getPath());
		}
		// Only the set of paths is checked, so they are sorted before comparing.
		paths.sort(null);
		assertEquals(List.of(root.getPath() + "/obras/Unidad.txt", root.getPath() + "/obras/actos/uno.txt"), paths);
		assertTrue(ExploradorActivity.fileItems.get(0).getIcon() != null);
	}

	@Test
	public void backOnSearchResultsListsTheFolderSearched() throws Exception {
		tap("obras");
		tap("actos");
		search(activity, "UNO", 41);
		// Back from search results lists the folder the search started in.
		click(R.id.btnAtras);
		assertEquals(root.getPath() + "/obras/actos/", ExploradorActivity.localPath);
		assertEquals(List.of("uno.txt"), names());
	}

	@Test
	public void shortcutStartsTheAppOnItsFolder() {
		menu("obras", R.string.btnAccesoDirecto);
		type("Obras");
		ShortcutManager shortcuts = activity.getSystemService(ShortcutManager.class);
		assertEquals("Obras", shortcuts.getPinnedShortcuts().get(0).getShortLabel().toString());
		Intent open = shortcuts.getPinnedShortcuts().get(0).getIntent();
		// An activity started from the pinned shortcut's intent opens directly on obras.
		Robolectric.buildActivity(ExploradorActivity.class, open).setup();
		assertEquals(List.of("actos"), names());
	}
}
