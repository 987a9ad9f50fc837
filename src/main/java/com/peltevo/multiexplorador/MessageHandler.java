/*
 * Shows the string stored under the "MENSAJE" key of each message's data through displayMessage.
 * The asserts run only when assertions are enabled, and any exception is swallowed.
 */
package com.peltevo.multiexplorador;

import android.os.Handler;
import android.os.Message;

class MessageHandler extends Handler
{

	@Override
    public void handleMessage(Message msg)
	{
		try
		{
			assert (msg.getData() != null);
			assert (msg.getData().getString("MENSAJE") != null);
			ExploradorActivity.displayMessage(msg.getData().getString("MENSAJE"));
		}
		catch(Exception e)
		{
			//No controlado
		}
	}
}
