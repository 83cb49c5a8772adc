/*
 * Serves one SQLite table of IMS settings rows as a content provider. onCreate raises the schema
 * version to 2 and opens the database through DatabaseHelper, whose upgrade and downgrade
 * callbacks only set flags on the provider; onOpen then calls migrateIfNeeded, which rewrites each
 * row's stored values through migrateData. query, update and delete share one scheme of URI codes:
 * 1 is the whole table, 5 one row id, and 2, 3 and 4 an enabler id plus key id read from path
 * segments.
 */
package com.altaria.android.ims.settings;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import util.Logger;
import util.PathMatcher;

public class ImsSettingsProvider extends ContentProvider{
	/**
	 * Static and shared by every instance; it must already be 2 when DatabaseHelper is built,
	 * because the helper compares it with the version stored in settings.db.
	 */
	public static int databaseVersion = 1; // raised to 2 in onCreate()
	/**
	 * Codes registered below are 1 for the table, 5 for a row id, 4 for enabler and key, and 2 and
	 * 3 for the update and reset forms; every switch in this class treats any other result as its
	 * default case.
	 */
	private static final PathMatcher uriMatcher = new PathMatcher(-1);

	static {
		uriMatcher.addUri(SettingsContract.AUTHORITY, "settings", 1);
		uriMatcher.addUri(SettingsContract.AUTHORITY, "settings/#", 5);
		uriMatcher.addUri(SettingsContract.AUTHORITY, "settings/*/#", 4);
		uriMatcher.addUri(SettingsContract.AUTHORITY, "settings/update/*/#", 2);
		uriMatcher.addUri(SettingsContract.AUTHORITY, "settings/reset/*/#", 3);
	}

	private SQLiteDatabase database;
	private boolean upgradeNeeded = false;
	private boolean downgradeNeeded = false;

	/**
	 * Maps each exposed column to itself; because the builders run in strict mode, a requested
	 * column not listed here is rejected, so a new table column must also be added here to be
	 * readable.
	 */
	private static final HashMap<String, String> projectionMap;
	static {
		projectionMap = new HashMap<String, String>();
		projectionMap.put(SettingsContract._ID, 		SettingsContract._ID);
		projectionMap.put(SettingsContract._COUNT, 		SettingsContract._COUNT);

		projectionMap.put(SettingsContract.ENABLER_ID, 	SettingsContract.ENABLER_ID);
		projectionMap.put(SettingsContract.KEY_TYPE, 	SettingsContract.KEY_TYPE);
		projectionMap.put(SettingsContract.KEY_ID, 		SettingsContract.KEY_ID);
		projectionMap.put(SettingsContract.KEY_NAME, 	SettingsContract.KEY_NAME);
		projectionMap.put(SettingsContract.DATA_TYPE, 	SettingsContract.DATA_TYPE);
		projectionMap.put(SettingsContract.RESTART, 	SettingsContract.RESTART);
		projectionMap.put(SettingsContract.IS_DEFAULT, 	SettingsContract.IS_DEFAULT);
		projectionMap.put(SettingsContract.IS_VALUE, 	SettingsContract.IS_VALUE);
		projectionMap.put(SettingsContract.IS_DEFAULT_VALUE,	SettingsContract.IS_DEFAULT_VALUE);

		projectionMap.put(SettingsContract.EXT_TEXT1, 	SettingsContract.EXT_TEXT1);
		projectionMap.put(SettingsContract.EXT_TEXT2, 	SettingsContract.EXT_TEXT2);
		projectionMap.put(SettingsContract.EXT_INT1, 	SettingsContract.EXT_INT1);
	
	}

	/**
	 * All rows are read and the cursor closed before any write, so no update runs while the cursor
	 * is open. parseItemWithKey gets the inverse of desToAes, then each item's value and default
	 * value go through encryptValue and are written back with its default flag by _id; rows parsed
	 * as null are skipped.
	 */
	protected void migrateData(final SQLiteDatabase db, final boolean desToAes) {
		Logger.debug("ImsSettingsProvider", "onDatabaseUpdateToVersionAesOrDes desToAes: "+desToAes);
		final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setStrict(true);
		queryBuilder.setTables(SettingsContract.TABLE_NAME);
		queryBuilder.setProjectionMap(projectionMap);
	
		final Cursor c = queryBuilder.query(db, null/*projection*/, null/*selection*/, null/*selectionArgs*/, null/*groupBy*/, null/*having*/, null/*sortOrder*/, null/*limit*/);
		ArrayList<ImsSettingsItem> items = new ArrayList<ImsSettingsItem>(450);
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					items.add(ImsSettingsUtils.parseItemWithKey(c, !desToAes));
				} while (c.moveToNext());
			}
			c.close();
		}
		for (ImsSettingsItem item : items) {
			if (item != null) {
				final ContentValues values = new ContentValues();
				values.put(SettingsContract.IS_DEFAULT, item.isDefault() ? 1 : 0);
				values.put(SettingsContract.IS_VALUE, ImsSettingsUtils.encryptValue(item.getValue()));
				values.put(SettingsContract.IS_DEFAULT_VALUE, ImsSettingsUtils.encryptValue(item.getDefaultValue()));
	
				String where = SettingsContract._ID + "=?";
				// Binding the id as an argument targets exactly the row it was read from; a zero
				// count is only left unlogged, not treated as an error.
				int updated = db.update(SettingsContract.TABLE_NAME, values, where, new String[]{ String.valueOf(item.getId()) });
				if (updated > 0) {
					Logger.debug("ImsSettingsProvider", "update item: "+item.getId());
				}
			}
		}
	}
	
	/**
	 * Runs at most one migration per call and clears its flag, so a later onOpen does not repeat
	 * it; if both flags were set, the upgrade wins.
	 */
	public void migrateIfNeeded(SQLiteDatabase db) {
		if (upgradeNeeded) {
			migrateData(db, true);
			upgradeNeeded = false;
		} else if (downgradeNeeded) {
			migrateData(db, false);
			downgradeNeeded = false;
		}
	}

	/**
	 * Keeps a reference to the provider so its callbacks can set the provider's private flags;
	 * with a null provider they only log.
	 */
	private static final class DatabaseHelper extends SQLiteOpenHelper {
		private ImsSettingsProvider provider;

		public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, ImsSettingsProvider settingsProvider) {
			super(context, name, factory, version);
			provider = settingsProvider;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + SettingsContract.TABLE_NAME + " ("
					+ SettingsContract._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ SettingsContract.ENABLER_ID + " TEXT, "
					+ SettingsContract.KEY_TYPE + " INTEGER, "
					+ SettingsContract.KEY_ID + " INTEGER, "
					+ SettingsContract.KEY_NAME + " TEXT, "
					+ SettingsContract.DATA_TYPE + " INTEGER, "
					+ SettingsContract.RESTART + " INTEGER, "
					+ SettingsContract.IS_DEFAULT + " INTEGER, "
					+ SettingsContract.IS_VALUE + " TEXT, "
					+ SettingsContract.IS_DEFAULT_VALUE + " TEXT, "
					+ SettingsContract.EXT_TEXT1 + " TEXT, "
					+ SettingsContract.EXT_TEXT2 + " TEXT, "
					+ SettingsContract.EXT_INT1 + " INTEGER" + ");");
		}

		@Override
		public void onDowngrade(SQLiteDatabase db, final int oldVersion, final int newVersion) {
			Logger.debug("ImsSettingsProvider", "onDowngrade database verson [" + oldVersion + "] -> [" + newVersion + "]");
			// Only a move from version 2 or later down to 1 is flagged; any other downgrade is
			// logged and left as it is.
			if ((2 <= oldVersion) && (1 == newVersion)) {
				if (this.provider != null) {
					this.provider.downgradeNeeded = true;
				}
			}
		}

		@Override
		public void onOpen(SQLiteDatabase db){
			Logger.info("ImsSettingsProvider", "onOpen");
			if (this.provider != null) {
				// SQLiteOpenHelper calls onOpen after onCreate, onUpgrade or onDowngrade, so a
				// flag set there is acted on here within the same getWritableDatabase call.
				this.provider.migrateIfNeeded(db);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, final int oldVersion, final int newVersion) {
			Logger.debug("ImsSettingsProvider", "onUpgrade database verson [" + oldVersion + "] -> [" + newVersion + "]");
			// Example: an existing file at version 1 opened with version 2 sets upgradeNeeded; a
			// new file goes through onCreate instead and is not migrated.
			if ((1 == oldVersion) && (2 <= newVersion)) {
				if (this.provider != null) {
					this.provider.upgradeNeeded = true;
				}
			}
		}
	}

	@Override
	public boolean onCreate() {
		// ----- set database version code -----------------------
		bumpDatabaseVersion();
		final Context context = getContext();
		// Opening the writable database below runs any create, upgrade or downgrade callback and
		// the migration in onOpen during provider startup.
		final DatabaseHelper dbHelper = new DatabaseHelper(
								context, 
								"settings.db", 
								null, 
								databaseVersion, 
								this
							);
		database = dbHelper.getWritableDatabase();
		return ((database == null)? false : true);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setStrict(true);
		qb.setProjectionMap(projectionMap);
		String orderBy;
		if (TextUtils.isEmpty(sortOrder)) {
			orderBy = SettingsContract._ID + " ASC";
		} else {
			orderBy = sortOrder;
		}

		qb.setTables(SettingsContract.TABLE_NAME);

		// Code 1 and unmatched URIs add no restriction, so the caller's selection alone decides
		// the rows.
		switch (uriMatcher.match(uri)) {
		case 2: // settings/update/*/#
		case 3: // settings/reset/*/#
			// For settings/update/ims/7 the segments are settings, update, ims and 7, so index 2
			// is the enabler id and index 3 the key id.
			final List<String> seg1 = uri.getPathSegments();
			// Path values are quoted with sqlEscapeString before being spliced in; the builder
			// ANDs this clause with the caller's selection.
			qb.appendWhere(SettingsContract.ENABLER_ID + "=" + DatabaseUtils.sqlEscapeString(seg1.get(2)) + " AND " + SettingsContract.KEY_ID + "=" + DatabaseUtils.sqlEscapeString(seg1.get(3)));
			break;

		case 4: // settings/*/#
			// Here there is no action segment, so settings/ims/7 gives enabler ims at index 1 and
			// key 7 at index 2.
			final List<String> seg2 = uri.getPathSegments();
			qb.appendWhere(SettingsContract.ENABLER_ID + "=" + DatabaseUtils.sqlEscapeString(seg2.get(1)) + " AND " + SettingsContract.KEY_ID + "=" + DatabaseUtils.sqlEscapeString(seg2.get(2)));
			break;

		case 5: // settings/#
			qb.appendWhere(SettingsContract._ID + "=" + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1)));
			break;

		default:
			break;
		}

		final Cursor cur = qb.query(database, projection, selection, selectionArgs, null, null, orderBy);
		// Lets the cursor learn of later notifyChange calls on this URI.
		cur.setNotificationUri(getContext().getContentResolver(), uri);
		return cur;
	}

	/**
	 * Each matched form builds a WHERE from the path and appends the caller's selection in
	 * parentheses; selectionArgs pass through unchanged, so placeholders may appear only in that
	 * selection.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String where;
		int matched = uriMatcher.match(uri);
		int count = 0;
		ContentValues cv = values;

		switch (matched) {
		case 2: // settings/update/*/#
			// Writing through the update form always stores the row as non-default, whatever
			// IS_DEFAULT the caller gave; this changes the caller's own ContentValues object.
			if (values.containsKey(SettingsContract.IS_DEFAULT)) {
				values.remove(SettingsContract.IS_DEFAULT);
			}
			values.put(SettingsContract.IS_DEFAULT, 0);

			final List<String> seg1 = uri.getPathSegments();
			where = SettingsContract.ENABLER_ID + "=" + DatabaseUtils.sqlEscapeString(seg1.get(2))
					+ " AND " + SettingsContract.KEY_ID + "=" + DatabaseUtils.sqlEscapeString(seg1.get(3))
					+ (!TextUtils.isEmpty(selection) ? (" AND (" + selection + ")") : "");
			break;

		case 3: // settings/reset/*/#
			// Reset ignores the caller's values: the row is marked default and its value set to
			// NULL.
			cv = new ContentValues();
			cv.put(SettingsContract.IS_DEFAULT, 1);
			cv.putNull(SettingsContract.IS_VALUE);
			
			final List<String> seg2 = uri.getPathSegments();
			where = SettingsContract.ENABLER_ID + "=" + DatabaseUtils.sqlEscapeString(seg2.get(2))
					+ " AND " + SettingsContract.KEY_ID + "=" + DatabaseUtils.sqlEscapeString(seg2.get(3))
					+ (!TextUtils.isEmpty(selection) ? (" AND (" + selection + ")") : "");
			break;

		case 4: // settings/*/#
			final List<String> seg3 = uri.getPathSegments();
			where = SettingsContract.ENABLER_ID + "=" + DatabaseUtils.sqlEscapeString(seg3.get(1))
					+ " AND " + SettingsContract.KEY_ID + "=" + DatabaseUtils.sqlEscapeString(seg3.get(2))
					+ (!TextUtils.isEmpty(selection) ? (" AND (" + selection + ")") : "");
			break;

		case 5: // settings/#
			where = SettingsContract._ID + "=" + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1))
					+ (!TextUtils.isEmpty(selection) ? (" AND (" + selection + ")") : "");
			break;

		default:
			where = selection;
			break;
		}

		// Observers are notified only when at least one row changed.
		count = database.update(SettingsContract.TABLE_NAME, cv, where, selectionArgs);
		if (count > 0) getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	public void bumpDatabaseVersion() {
		databaseVersion = 2;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String where = null;
		final int matches = uriMatcher.match(uri);
		// Path forms mirror update; code 1 and unmatched URIs use only the caller's selection, so
		// a null selection deletes every row.
		switch (matches) {
		case 2: // settings/update/*/#
		case 3: // settings/reset/*/#
			final List<String> seg1 = uri.getPathSegments();
			where = SettingsContract.ENABLER_ID + "=" + DatabaseUtils.sqlEscapeString(seg1.get(2))
					+ " AND " + SettingsContract.KEY_ID + "=" + DatabaseUtils.sqlEscapeString(seg1.get(3))
					+ (!TextUtils.isEmpty(selection) ? (" AND (" + selection + ")") : "");
			break;
		case 4: // settings/*/#
			final List<String> seg2 = uri.getPathSegments();
			where = SettingsContract.ENABLER_ID + "=" + DatabaseUtils.sqlEscapeString(seg2.get(1))
					+ " AND " + SettingsContract.KEY_ID + "=" + DatabaseUtils.sqlEscapeString(seg2.get(2))
					+ (!TextUtils.isEmpty(selection) ? (" AND (" + selection + ")") : "");
			break;
		case 5: // settings/#
			where = SettingsContract._ID + "=" + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1))
					+ (!TextUtils.isEmpty(selection) ? (" AND (" + selection + ")") : "");
			break;
		default:
			where = selection;
			break;
		}

		final int deletedRow = database.delete(SettingsContract.TABLE_NAME, where, selectionArgs);
		// Unlike update, this notifies even when nothing was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return deletedRow;
	}

	@Override
	public String getType(Uri uri) {
		String valueType = null;
		// Each id form is a single item and code 1 the collection; unlike query, update and
		// delete, an unmatched URI throws here.
		switch (uriMatcher.match(uri)) {
		case 2:
		case 3:
		case 4:
		case 5:
			valueType = SettingsContract.CONTENT_ITEM_TYPE;
			break;

		case 1:
			valueType = SettingsContract.CONTENT_TYPE;
			break;

		default:
			throw new IllegalArgumentException("unsupported uri. uri=[" + uri + "]");
		}
		return valueType;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (uriMatcher.match(uri) != 1) {
			throw new IllegalArgumentException("Unknown Uri:" + uri);
		}
		// insert returns -1 on failure, which reaches the SQLException below; on success the
		// returned URI is the request URI with the new id appended, such as settings/12.
		final long newId = database.insert(SettingsContract.TABLE_NAME, "nullColumn", values);
		if (newId > 0) {
			Uri newUri = ContentUris.withAppendedId(uri, newId);
			getContext().getContentResolver().notifyChange(newUri, null);
			return newUri;
		}
		throw new SQLException("failed to insert row into uri=[" + uri + "]");
	}
}
