/*
 * Dialog button handler that closes the dialog and undoes the state tied to the abandoned action.
 * For a rename or shortcut in selectionMode 1 it deselects the first selected item and clears the
 * shared selection list and count; for a bookmark it unchecks the tbAMarcador toggle.
 */
package com.peltevo.multiexplorador;

import android.content.DialogInterface;
import android.widget.ToggleButton;

/** Cancela la selección de archivos
 */

class SelectionDialogListener implements DialogInterface.OnClickListener {
	final ExploradorActivity activity;
	private final String action;
	SelectionDialogListener(
			ExploradorActivity ds,String a) {
		activity = ds;
		action = a;
	}

	//Al cancelar la ventana se cancela la selección de archivos
	public void onClick(DialogInterface v, int id) {
		try{
		v.dismiss();
		// Other actions only dismiss the dialog, and so do rename and shortcut when selectionMode
		// is not 1.
		if(ExploradorActivity.selectionMode == 1&&(action.equalsIgnoreCase("crearaccesodirecto")||
				action.equalsIgnoreCase("renombrar"))){
			ExplorerItem archivo = ExploradorActivity.fileItems.get(ExploradorActivity.selectedItems.get(0).getPosition());
			
				archivo.setSelected(false);
				ExploradorActivity.selectedItems.clear();
				ExploradorActivity.selectedCount=0;
		}else if (action.equalsIgnoreCase("marcador")){
    		((ToggleButton) activity.findViewById(R.id.tbAMarcador)).setChecked(false);
    	}
		}catch(Exception e){}
	}
}
