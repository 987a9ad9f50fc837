/*
 * Sets a file as the phone's ringtone on a background thread. It copies the source stream into the
 * fp folder under the app directory, registers the copy in MediaStore as a ringtone with the given
 * MIME type, and makes the new entry the default ringtone. A null stream, any exception or an
 * out-of-memory error shows the ringtone error message. The progress dialog is dismissed after
 * success or any of these failures.
 */
package com.peltevo.multiexplorador;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

class SetRingtoneThread extends Thread
{

	final ExploradorActivity	activity;
	private final String		path, name, mimetype;
	private final ProgressDialog dialog;

	SetRingtoneThread(final ExploradorActivity activity, final String path,
			final String name, final String mimetype, final ProgressDialog dialog)
	{
		this.activity = activity;
		this.path = path;
		this.name = name;
		this.mimetype = mimetype;
		this.dialog = dialog;
	}

	@Override
	public void run()
	{
		try
		{
			// A single 2048-byte buffer carries the copy, and each write uses only the count
			// actually read, so a final 500-byte chunk writes 500 bytes.
			final int BUFFER = 2048;
			final byte[] data = new byte[BUFFER];

			int count;

			// Obtengo el flujo de bytes del fichero a establecer de
			// fondo en pantalla
			final BufferedInputStream in = activity.openInputStream(
					this.path, this.name);

			if (in != null)
			{
				// The fp folder must already exist, because FileOutputStream does not create
				// parent directories; if it is missing, the result is the error message.
				final File root = new File(ExploradorActivity.appDir, "fp/");
				final File ringFile = new File(root,
						ExploradorActivity.getFileName(this.path));

				// Contenido del fichero a copiar
				final BufferedOutputStream out = new BufferedOutputStream(
						new FileOutputStream(ringFile), BUFFER);

				try
				{
					// read returns -1 at end of stream, and the loop also stops on 0.
					while ((count = in.read(data)) > 0)
					{
						out.write(data, 0, count);
					}
					out.flush();
				}
				finally
				{
					// Both streams are closed when the copy fails too.
					out.close();
					in.close();
				}

				// Configuro el archivo como tono de llamada del movil

				final ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.DATA,
						ringFile.getAbsolutePath());
				values.put(MediaStore.MediaColumns.TITLE,
						ExploradorActivity.getFileName(this.path));
				// The size is read after both streams are closed, so it is the full copied length.
				values.put(MediaStore.MediaColumns.SIZE,
						ringFile.length());
				values.put(MediaStore.MediaColumns.MIME_TYPE,
						this.mimetype);
				values.put(MediaStore.Audio.AudioColumns.ARTIST, " ");
				values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE,
						true);

				final Uri uri = MediaStore.Audio.Media
						.getContentUriForPath(ringFile.getAbsolutePath());
				final Uri newUri = activity.getContentResolver().insert(
						uri, values);

				// insert can return null; that is reported as an error instead of clearing the ringtone.
				if (newUri == null) throw new IllegalStateException();
				RingtoneManager.setActualDefaultRingtoneUri(activity,
						RingtoneManager.TYPE_RINGTONE, newUri);

				activity.showMessage(activity
						.getResources().getString(R.string.tTonoLlamada));

			}
			else
			{
				activity.showMessage(activity.getResources().getString(
						R.string.eTonoLlamada));
			}

		}
		catch (final Exception e)
		{
			activity.showMessage(activity.getResources().getString(R.string.eTonoLlamada));
		}
		catch (final OutOfMemoryError e)
		{
			// The collector is asked to reclaim memory before the error message is shown.
			System.gc();
			activity.showMessage(activity.getResources().getString(R.string.eTonoLlamada));
		}

		this.dialog.dismiss();
	}
}
