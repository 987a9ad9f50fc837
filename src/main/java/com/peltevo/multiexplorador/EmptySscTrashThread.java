/*
 * Deletes the contents of the collection at getCollectionUrl on a background thread, using the
 * shared authToken. It fetches the collection's contents as XML, deletes each file reference
 * directly and each folder reference through the activity's deleteFolder, then dismisses the
 * progress dialog and posts afterSscDeleteRunnable to the handler. On an exception it shows an
 * error built from two strings and still posts the same runnable.
 */
package com.peltevo.multiexplorador;

import android.app.ProgressDialog;

import com.peltevo.multiexplorador.api.CollectionClient;
import com.peltevo.multiexplorador.api.ApiResponse;
import com.peltevo.multiexplorador.api.XmlQuery;

import java.util.List;

class EmptySscTrashThread extends Thread
{

	final ExploradorActivity	activity;
	private final ProgressDialog dialog;

	EmptySscTrashThread(final ExploradorActivity activity,
			final ProgressDialog dialog)
	{
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public void run()
	{
		try
		{
			final ApiResponse collectionContents = ExploradorActivity
					.getCollectionContents(
							ExploradorActivity.getCollectionUrl(ExploradorActivity.authToken),
							ExploradorActivity.authToken);
			// A null response skips deletion but still dismisses the dialog and posts the
			// runnable.
			if (collectionContents != null)
			{
				final String contentsXml = collectionContents.getBody();

				// Folder refs are read before any deletion, and all files are deleted before the
				// folders.
				final List<String> subFolders = XmlQuery.query(contentsXml,
						"/collectionContents/collection[@type=\"folder\"]/ref/text()");
				for (final String file : XmlQuery.query(contentsXml,
						"/collectionContents/file/ref/text()"))
				{
					CollectionClient.deleteResource(file,
							ExploradorActivity.authToken);
				}
				for (final String folder : subFolders)
				{
					activity.deleteFolder(folder,
							ExploradorActivity.authToken);
				}
			}
			// If any earlier step throws, the remaining deletions are skipped and the error is shown.
			this.dialog.dismiss();
			ExploradorActivity.handler.post(activity.afterSscDeleteRunnable);
		}
		catch (final Exception e)
		{
			this.dialog.dismiss();
			activity.showMessage(activity.getResources().getString(R.string.eBorrar) + activity.getResources().getString(R.string.tPapeleraSSC));
			ExploradorActivity.handler.post(activity.afterSscDeleteRunnable);
		}
	}
}
