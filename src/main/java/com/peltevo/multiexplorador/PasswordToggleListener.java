package com.peltevo.multiexplorador;

import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/** Muestra o oculta la clave en el cuadro de diálogo de conexión
 */
class PasswordToggleListener implements View.OnClickListener {
	final ExploradorActivity activity;
	private final EditText passField;
	private final Button btn;

	PasswordToggleListener(
			ExploradorActivity ds, EditText e, Button b) {
		activity = ds;
		passField = e;
		btn = b;
	}

	//Cambia el tipo de visualización del campo contraseña, visible/oculta
	public void onClick(View v) {
		// Only the exact visible-password type switches to hidden. Any other input type is treated
		// as hidden and made visible. The button label always names the next action.
		if (passField.getInputType() == (InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD|InputType.TYPE_CLASS_TEXT)) {
			passField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
			btn.setText(activity.getResources().getString(R.string.tMostrarClave));
		} else {
			passField.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD|InputType.TYPE_CLASS_TEXT);
			btn.setText(activity.getResources().getString(R.string.tOcultarClave));
		}
	}
}
