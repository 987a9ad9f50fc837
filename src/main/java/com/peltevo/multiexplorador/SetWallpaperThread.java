package com.peltevo.multiexplorador;

import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.util.DisplayMetrics;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;

class SetWallpaperThread extends Thread
{

	final ExploradorActivity	activity;
	private final String		path, name;
	private final ProgressDialog dialog;

	SetWallpaperThread(final ExploradorActivity activity, final String path,
			final String name, final ProgressDialog dialog)
	{
		this.activity = activity;
		this.path = path;
		this.name = name;
		this.dialog = dialog;
	}

	@Override
	public void run()
	{
		try
		{
			// Obtengo el flujo de bytes del fichero a establecer de fondo en
			// pantalla
			BufferedInputStream in = activity.openInputStream(this.path,
					this.name);
			BitmapFactory.Options options = null;

			// Cojo los datos de la resolucion del movil
			DisplayMetrics metrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay()
					.getMetrics(metrics);

			// Creo una variable que contendra el ancho de la imagen
			int wBitmap = 0;

			// Averiguo el ancho de la imagen escalada al alto del movil
			options = new BitmapFactory.Options();
			// The first pass reads only the size and mime type and decodes no pixels. It consumes
			// the stream, which is why the stream is opened again below.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(in, null, options);
			// This is the width scaled to the screen height with the aspect ratio kept. A
			// 4000x3000 image on a 1920-pixel-tall screen gives 4000*1920/3000 = 2560.
			wBitmap = ((int) ((float) (options.outWidth * metrics.heightPixels)
					/ options.outHeight));
			in.close();

			// Obtengo de nuevo el flujo de bytes del fichero a establecer de
			// fondo en pantalla
			in = activity.openInputStream(this.path,
					this.name);

			// Compruebo si el archivo a establecer de fondo en pantalla es un
			// JPEG para obtener su orientacion
			int orientacion = 0;
			// EXIF orientation is read through this.path. This happens only for storage types 0
			// and 41 and JPEG mime types. In every other case it stays 0 and no rotation happens.
			if (((ExploradorActivity.storageType == 0) || (ExploradorActivity.storageType == 41))
					&& (options.outMimeType.contains("jpeg") || options.outMimeType
							.contains("jpg")))
			{
				ExifInterface foto;

				foto = new ExifInterface(this.path);
				orientacion = foto.getAttributeInt(ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_NORMAL);
			}
			// The sample size is chosen for the target width and screen height before the full
			// decode.
			options.inSampleSize = ExploradorActivity.calculateInSampleSize(options, wBitmap,
					metrics.heightPixels);
			options.inPurgeable = true;
			options.inJustDecodeBounds = false;
			// decodeStream returns null when the data cannot be decoded, and that branch shows the
			// error message.
			Bitmap wallpaper = BitmapFactory.decodeStream(in, null, options);

			if (wallpaper != null)
			{

				// Escalo el bitmap a las dimensiones de la imagen escalada al
				// alto del movil
				wallpaper = Bitmap.createScaledBitmap(wallpaper, wBitmap,
						metrics.heightPixels, false);

				// Cierro el InputStream
				in.close();

				final File root = new File(ExploradorActivity.appDir, "fp/");
				final File imageFile = new File(root,
						ExploradorActivity.getFileName(this.path));
				final FileOutputStream outImage = new FileOutputStream(
						imageFile);
				// The copy under fp/ is written before rotation, so it holds the unrotated scaled
				// image.
				wallpaper.compress(Bitmap.CompressFormat.JPEG, 80, outImage);
				outImage.close();

				// Giro la imagen de fondo de pantalla para que se vea
				// correctamente
				if (orientacion != 0)
				{
					wallpaper = ExploradorActivity.rotateBitmap(wallpaper,
							orientacion);
				}

				// Establezco la imagen como fondo de pantalla
				final WallpaperManager myWallpaperManager = WallpaperManager
						.getInstance(ExploradorActivity.appContext);

				myWallpaperManager.setBitmap(wallpaper);

				activity.showMessage(activity.getResources().getString(
						R.string.tFondoPantalla));

			}
			else
			{

				in.close();
				activity.showMessage(activity.getResources().getString(
						R.string.eFondoPantalla));

			}
		}
		catch (final Exception e)
		{

			activity.showMessage(activity.getResources().getString(
					R.string.eFondoPantalla));

		}
		catch (final OutOfMemoryError e)
		{

			// OutOfMemoryError is an Error, not an Exception, so it needs its own catch. It
			// requests a collection and reports failure.
			System.gc();
			activity.showMessage(activity.getResources().getString(
					R.string.eFondoPantalla));

		}

		// This runs after success and after either catch, so the dialog closes on all of these
		// paths.
		this.dialog.dismiss();
	}
}
