/*
 * Exposes one SQLite table through a ContentProvider. Every operation passes the caller's
 * selection, arguments and values straight to the database and never looks at the uri, so any uri
 * reaches the same table. The helper is created in onCreate, and it opens the database only when a
 * read or write first asks for it.
 */
package com.selrelio.bothy;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The bothies table, with the callers' own selections, arguments and sort orders.
 */
public class BothyProvider extends ContentProvider {
	public static final Uri CONTENT_URI = Uri.parse("content://com.selrelio.bothy.provider/bothies");
	private static final String TABLE = "bothies";

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		// Version 1 schema: onCreate runs only when bothies.db does not exist yet. The
		// autoincrement _id is the value that insert appends to CONTENT_URI.
		helper = new SQLiteOpenHelper(getContext(), "bothies.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, ref TEXT, "
						+ "xy TEXT, latitude REAL, longitude REAL, date TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// No grouping or having clause. A null projection returns all columns, and a null
		// sortOrder leaves rows in table order.
		return helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/vnd.selrelio.bothy";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, and that
		// number is appended as it is.
		return ContentUris.withAppendedId(CONTENT_URI, helper.getWritableDatabase().insert(TABLE, null, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
	}
}
