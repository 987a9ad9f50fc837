/*
 * Appends each message's obj, cast to ExplorerItem, to the shared listItems; a payload of another
 * type is silently dropped.
 */
package com.peltevo.multiexplorador;

import android.os.Handler;
import android.os.Message;

class ItemCollectHandler extends Handler
{

	@Override
	public void handleMessage(Message msg)
	{
		try
		{
			ExploradorActivity.listItems.add((ExplorerItem) msg.obj);
		}
		catch(Exception e)
		{
			//No controlado
		}
	}

}
