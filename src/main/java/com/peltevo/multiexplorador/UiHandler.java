package com.peltevo.multiexplorador;

import android.os.Handler;
import android.os.Message;

class UiHandler extends Handler {
	
	//Pasa a la actividad el código recibido en el mensaje
	@Override
    public void handleMessage(Message msg) {
		// Only msg.arg1 is read; msg.what and msg.obj are ignored.
		ExploradorActivity.updateView(msg.arg1);
	}
}
