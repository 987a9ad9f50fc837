/*
 * Closes the popup's window when a touch lands outside it and consumes that event; other touches
 * are left unhandled.
 */
package com.peltevo.multiexplorador.popup;

import android.view.MotionEvent;
import android.view.View;

class OutsideTouchListener implements View.OnTouchListener {
	final BasePopup popup;

	OutsideTouchListener(BasePopup popup) {
		this.popup=popup;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
			popup.window.dismiss();
			return true;
		}
		return false;
	}
}
