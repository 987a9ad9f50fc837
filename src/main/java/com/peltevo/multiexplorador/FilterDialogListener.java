/*
 * Collects the state of twelve filter checkboxes into a list of booleans, passes it to the
 * activity's applyFilter and then cancels the dialog.
 */
package com.peltevo.multiexplorador;

import android.content.DialogInterface;
import android.widget.CheckBox;

import java.util.ArrayList;

/** Filtra la lista en función de los botones seleccionados
 */
class FilterDialogListener implements DialogInterface.OnClickListener {
	final ExploradorActivity activity;
	/**
	 * option1 to option12 map in order to positions 0 to 11 of the list given to applyFilter, so
	 * the order of the constructor arguments fixes which filter each box controls.
	 */
	private final CheckBox option1;
	private final CheckBox option2;
	private final CheckBox option3;
	private final CheckBox option4;
	private final CheckBox option5;
	private final CheckBox option6;
	private final CheckBox option7;
	private final CheckBox option8;
	private final CheckBox option9;
	private final CheckBox option10;
	private final CheckBox option11;
	private final CheckBox option12;
	
	FilterDialogListener(
			ExploradorActivity ds, CheckBox c1, CheckBox c2, CheckBox c3, CheckBox c4,
			CheckBox c5, CheckBox c6, CheckBox c7, CheckBox c8, CheckBox c9, CheckBox c10,
			CheckBox c11, CheckBox c12) {
		activity = ds;
		option1 = c1;
		option2 = c2;
		option3 = c3;
		option4 = c4;
		option5 = c5;
		option6 = c6;
		option7 = c7;
		option8 = c8;
		option9 = c9;
		option10 = c10;
		option11 = c11;
		option12 = c12;
	}

	//Al aceptar los filtrados seleccionados se hace una llamada para filtrar los mostrados
	public void onClick(DialogInterface v, int id) {
		try{
			// Index i of mostrar is true exactly when option(i+1) is checked. For example, with
			// only c3 and c12 checked, the list is true at indexes 2 and 11 and false at the other
			// ten.
			ArrayList<Boolean> mostrar = new ArrayList<Boolean>();
			if(this.option1.isChecked()){
				mostrar.add(true);
			}else{
				mostrar.add(false);
			}
			if(this.option2.isChecked()){
				mostrar.add(true);
			}else{
				mostrar.add(false);
			}
			if(this.option3.isChecked()){
				mostrar.add(true);
			}else{
				mostrar.add(false);
			}
			if(this.option4.isChecked()){
				mostrar.add(true);
			}else{
				mostrar.add(false);
			}
			if(this.option5.isChecked()){
				mostrar.add(true);
			}else{
				mostrar.add(false);
			}
			if(this.option6.isChecked()){
				mostrar.add(true);
			}else{
				mostrar.add(false);
			}
			if(this.option7.isChecked()){
				mostrar.add(true);
			}else{
				mostrar.add(false);
			}
			if(this.option8.isChecked()){
				mostrar.add(true);
			}else{
				mostrar.add(false);
			}
			if(this.option9.isChecked()){
				mostrar.add(true);
			}else{
				mostrar.add(false);
			}
			if(this.option10.isChecked()){
				mostrar.add(true);
			}else{
				mostrar.add(false);
			}
			if(this.option11.isChecked()){
				mostrar.add(true);
			}else{
				mostrar.add(false);
			}
			if(this.option12.isChecked()){
				mostrar.add(true);
			}else{
				mostrar.add(false);
			}
			// applyFilter always receives exactly twelve entries, one for each checkbox, in
			// checkbox order.
			activity.applyFilter(mostrar);
			v.cancel();
		}catch(Exception e){
			
		}
	}

}
