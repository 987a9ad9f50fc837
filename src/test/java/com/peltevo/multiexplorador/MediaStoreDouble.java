package com.peltevo.multiexplorador;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's media provider as an app targeting SDK 28 sees it: it takes rows that name their
 * file (Robolectric's own one refuses the _data column whatever the target).
 */
public class MediaStoreDouble extends ContentProvider {
	static final List<ContentValues> rows = new ArrayList<>();

	@Override
	public boolean onCreate() {
		rows.clear();
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// One row a file, as the device's provider keeps: a second row naming the same file is refused.
		for (ContentValues row : rows) {
			if (row.getAsString("_data").equals(values.getAsString("_data"))) {
				return null;
			}
		}
		rows.add(values);
		return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
