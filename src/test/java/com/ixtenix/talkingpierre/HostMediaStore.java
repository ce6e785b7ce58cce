/*
 * Serves the media store authority from an in-memory map. insert and the scan_file call add rows
 * under increasing ids, while query, getType and openFile look a row up by the id at the end of
 * the URI. install must run in a test before the game touches the media store, since it empties
 * the shared static map and registers the provider.
 */
package com.ixtenix.talkingpierre;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Map;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

/**
 * The device's media store (authority "media"), as far as the game uses it: the media scanner's
 * scan_file call and inserts make rows, queries and opens read them back.
 */
public class HostMediaStore extends ContentProvider {

	/** Every row by id: scanned files and inserted entries, in order. */
	public static final Map<Long, ContentValues> rows = new LinkedHashMap<>();

	/** Registers the store for the running test. */
	public static void install() {
		rows.clear();
		Robolectric.setupContentProvider(HostMediaStore.class, MediaStore.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		// Ids run 1, 2, 3 in insertion order; nothing here removes single rows, so size plus one
		// is always a free id.
		long id = rows.size() + 1;
		rows.put(id, new ContentValues(values));
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Bundle result = new Bundle();
		if ("scan_file".equals(method)) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, arg);
			// A .3gp path is typed video/3gpp, and any other path video/mp4.
			values.put(MediaStore.MediaColumns.MIME_TYPE, arg.endsWith(".3gp") ? "video/3gpp" : "video/mp4");
			// The new row's URI comes back under EXTRA_STREAM; any other method returns an empty
			// bundle.
			result.putParcelable(Intent.EXTRA_STREAM, insert(MediaStore.Files.getContentUri("external"), values));
		}
		return result;
	}

	private static synchronized ContentValues row(Uri uri) {
		return rows.get(ContentUris.parseId(uri));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		// Selection and sort order are ignored: the cursor holds the one row for the URI's id, or
		// no row at all.
		MatrixCursor cursor = new MatrixCursor(projection);
		ContentValues values = row(uri);
		if (values != null) {
			Object[] line = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				// Columns that the row lacks come back as null.
				line[i] = values.get(projection[i]);
			}
			cursor.addRow(line);
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		ContentValues values = row(uri);
		return values == null ? null : values.getAsString(MediaStore.MediaColumns.MIME_TYPE);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Always opened read-only, whatever mode is asked for.
		return ParcelFileDescriptor.open(new File(row(uri).getAsString(MediaStore.MediaColumns.DATA)),
				ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		// Updates and deletes change nothing and report zero rows.
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}
}
