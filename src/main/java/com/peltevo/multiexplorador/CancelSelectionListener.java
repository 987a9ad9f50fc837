package com.peltevo.multiexplorador;

import android.content.DialogInterface;

/** Cancela la selección de archivos
 */
class CancelSelectionListener implements DialogInterface.OnClickListener {
	final ExploradorActivity activity;
	CancelSelectionListener(
			ExploradorActivity ds) {
		activity = ds;
	}

	//Al cancelar la ventana se cancela la selección de archivos
	public void onClick(DialogInterface v, int id) {
		try{
		// Dismissed first, so the dialog closes even if clearing the selection fails.
		v.dismiss();
		// Only single selection mode is reset; an empty selectedItems list throws, and that is
		// swallowed.
		if(ExploradorActivity.selectionMode == 1){
			ExplorerItem archivo = ExploradorActivity.fileItems.get(ExploradorActivity.selectedItems.get(0).getPosition());
			
				archivo.setSelected(false);
				ExploradorActivity.selectedItems.clear();
				ExploradorActivity.selectedCount=0;
		}
		}catch(Exception e){}
	}
}
