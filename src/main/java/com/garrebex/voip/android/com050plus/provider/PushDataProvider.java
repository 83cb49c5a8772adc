/*
 * Stores push notifications in the notifications table of push.db and serves them as a
 * ContentProvider. Collection URIs and single-row URIs (notifications/<id>) are told apart by a
 * UriMatcher. query and update accept both, while insert and delete accept only the collection.
 * One SQLiteOpenHelper instance is shared across the process. Writes that change rows call
 * notifyChange, and query cursors register the request URI, so loaders such as the list fragment's
 * reload after each change.
 */
package com.garrebex.voip.android.com050plus.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;

import util.Logger;

/**
 * プッシュ関連データプロバイダ.
 */
public class PushDataProvider extends ContentProvider
{
	private static final String TAG = "PushDataProvider";

	/**
	 * Match code for the collection path; the single-row code is 6002.
	 */
	private static final int TABLE_NOTIFICATIONS = 6001;

	private static final int TABLE_NOTIFICATIONS_ITEM_ID = TABLE_NOTIFICATIONS + 1;

	/**
	 * Run in order by the helper's onCreate; IF NOT EXISTS makes rerunning harmless.
	 */
	private static final String[] ALL_CREATING_COMMANDS = new String[] {
			"CREATE TABLE IF NOT EXISTS " + PushContract.Tables.NOTIFICATIONS + " (" +
					PushContract.Notifications._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
					PushContract.Notifications.ARTICLE_NUMBER + " TEXT," +
					PushContract.Notifications.TITLE_JA + " TEXT," +
					PushContract.Notifications.TITLE_EN + " TEXT," +
					PushContract.Notifications.DATE + " INTEGER," +
					PushContract.Notifications.TYPE + " INTEGER," +
					PushContract.Notifications.INFO_JA + " TEXT," +
					PushContract.Notifications.INFO_EN + " TEXT," +
					PushContract.Notifications.LINK_JA + " TEXT," +
					PushContract.Notifications.LINK_EN + " TEXT" +
					");"
	};

	private static final UriMatcher uriMatcher;

	/**
	 * Maps each accepted column name to itself; SQLiteQueryBuilder rejects requested columns
	 * missing from the map, and a null projection selects all mapped columns.
	 */
	private static final HashMap<String, String> projectionMap;

	static
	{
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(PushContract.AUTHORITY, "notifications", TABLE_NOTIFICATIONS);
		uriMatcher.addURI(PushContract.AUTHORITY, "notifications/#", TABLE_NOTIFICATIONS_ITEM_ID);
		projectionMap = new HashMap<String, String>();
		projectionMap.put(PushContract.Notifications._ID, PushContract.Notifications._ID);
		projectionMap.put(PushContract.Notifications.ARTICLE_NUMBER, PushContract.Notifications.ARTICLE_NUMBER);
		projectionMap.put(PushContract.Notifications.TITLE_JA, PushContract.Notifications.TITLE_JA);
		projectionMap.put(PushContract.Notifications.TITLE_EN, PushContract.Notifications.TITLE_EN);
		projectionMap.put(PushContract.Notifications.DATE, PushContract.Notifications.DATE);
		projectionMap.put(PushContract.Notifications.TYPE, PushContract.Notifications.TYPE);
		projectionMap.put(PushContract.Notifications.INFO_JA, PushContract.Notifications.INFO_JA);
		projectionMap.put(PushContract.Notifications.INFO_EN, PushContract.Notifications.INFO_EN);
		projectionMap.put(PushContract.Notifications.LINK_JA, PushContract.Notifications.LINK_JA);
		projectionMap.put(PushContract.Notifications.LINK_EN, PushContract.Notifications.LINK_EN);
	}

	/**
	 * Joins two where clauses with AND, returning the other unchanged when one is empty: "type=1"
	 * and "_id=5" give "(type=1) AND (_id=5)".
	 */
	private static String combineSelections(String a, String b)
	{
		if (TextUtils.isEmpty(a))
		{
			return b;
		}
		if (TextUtils.isEmpty(b))
		{
			return a;
		}
		return "(" + a + ") AND (" + b + ")";
	}

	private PushDatabaseHelper dbHelper;

	/**
	 * DBの変更通知を送出します.
	 */
	protected void notifyUriChanged(Uri uri)
	{
		// A null observer means every registered observer of the URI is told.
		getContext().getContentResolver().notifyChange(uri, null);
	}

	/**
	 * 本プロバイダのデータを削除します.
	 * @param uri コンテントURI
	 * @param selection 条件
	 * @param selectionArgs 条件パラメータ
	 * @return 削除件数
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		int deletes = 0;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Only the collection URI is accepted; a null selection deletes every row.
		switch (uriMatcher.match(uri))
		{
			case TABLE_NOTIFICATIONS:
				deletes = db.delete(PushContract.Tables.NOTIFICATIONS, selection, selectionArgs);
				break;
			default:
				throw new UnsupportedOperationException("Cannot delete that URL: " + uri);
		}
		// Observers are only notified when at least one row was removed.
		if (deletes > 0)
		{
			notifyUriChanged(uri);
		}
		return deletes;
	}

	/**
	 * コンテントタイプを取得します.
	 * @param uri コンテントURI
	 * @return コンテントタイプ
	 */
	@Override
	public String getType(Uri uri)
	{
		switch (uriMatcher.match(uri))
		{
			case TABLE_NOTIFICATIONS:
				return PushContract.Notifications.CONTENT_TYPE_DIR;
			case TABLE_NOTIFICATIONS_ITEM_ID:
				return PushContract.Notifications.CONTENT_TYPE_ITEM;
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}
	}

	/**
	 * 本プロバイダのデータを挿入します.
	 * @param uri コンテントURI
	 * @param values コンテントデータ
	 * @return コンテントURI
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		Uri returnUri;
		switch (uriMatcher.match(uri))
		{
			case TABLE_NOTIFICATIONS:
			{
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				// SQLiteDatabase.insert returns -1 on failure, which leads to a null return and no
				// notification.
				long rowId = db.insert(PushContract.Tables.NOTIFICATIONS, null, values);
				if (rowId > 0) {
					returnUri = ContentUris.withAppendedId(uri, rowId);
				} else {
					returnUri = null;
				}
				break;
			}
			default:
			{
				throw new UnsupportedOperationException("Cannot insert that URL: " + uri);
			}
		}
		// Notifies with the row URI; cursor notification URIs also watch descendants, so
		// collection cursors reload too.
		if (returnUri != null)
		{
			notifyUriChanged(returnUri);
		}
		return returnUri;
	}

	/**
	 * 本プロバイダを生成します.
	 */
	@Override
	public boolean onCreate()
	{
		Logger.log(TAG, "onCreate");
		// Every provider instance shares the one helper, and so the one open database.
		dbHelper = PushDatabaseHelper.getInstance(getContext());
		return true;
	}

	/**
	 * 本プロバイダからデータを検索します.
	 * @param uri コンテントURI
	 * @param projection 射影 (restricting which columns are returned)
	 * @param selection where句
	 * @param selectionArgs where句引数
	 * @param sortOrder order by句
	 * @return 検索結果カーソル
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
						String sortOrder)
	{
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		int uriMatch = uriMatcher.match(uri);
		switch (uriMatch)
		{
			case TABLE_NOTIFICATIONS:
			{
				qb.setTables(PushContract.Tables.NOTIFICATIONS);
				qb.setProjectionMap(projectionMap);
				break;
			}
			case TABLE_NOTIFICATIONS_ITEM_ID:
			{
				qb.setTables(PushContract.Tables.NOTIFICATIONS);
				qb.setProjectionMap(projectionMap);
				// The # pattern matches digits only, so segment 1 is the id: notifications/12 adds
				// notifications._id=12 ahead of the caller's selection.
				qb.appendWhere(PushContract.Tables.NOTIFICATIONS + "." + PushContract.Notifications._ID + "="
						+ uri.getPathSegments().get(1));
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Unknown URL " + uri);
			}
		}
		// Get the database and run the query
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// The nulls are group by, having and limit.
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null);
		// Tell the cursor what uri to watch, so it knows when its source data changes
		if (c != null)
		{
			// The cursor watches the URI it was queried with, which ties it to the change
			// notifications from insert, update and delete.
			c.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return c;
	}

	/**
	 * 本プロバイダのデータを更新します.
	 * @param uri コンテントURI
	 * @param values 更新データ
	 * @param selection 更新時where句
	 * @param selectionArgs 更新時where句引数
	 * @return 更新件数
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		switch (uriMatcher.match(uri))
		{
			case TABLE_NOTIFICATIONS:
				break;
			case TABLE_NOTIFICATIONS_ITEM_ID:
				// Modify selection clause to use ids
				selection = combineSelections(selection, PushContract.Notifications._ID + "="
						+ uri.getPathSegments().get(1));
				break;

			default:
			{
				throw new UnsupportedOperationException("Cannot update URL: " + uri);
			}
		}
		// Do the update and get number of rows
		int rows = db.update(PushContract.Tables.NOTIFICATIONS, values, selection, selectionArgs);
		if (rows > 0)
		{
			notifyUriChanged(uri);
		}
		return rows;
	}

	/**
	 * ヘルパークラス.
	 */
	private static final class PushDatabaseHelper extends SQLiteOpenHelper
	{
		/**
		 * Created by the first getInstance call; synchronized there so concurrent callers get the
		 * same helper.
		 */
		private static PushDatabaseHelper instance = null;

		/**
		 * デフォルトコンストラクタ.
		 */
		public PushDatabaseHelper(Context context) {
			super(context, PushContract.Tables.DATABASE_NAME, null, PushContract.Tables.DATABASE_VERSION);
		}

		public static synchronized PushDatabaseHelper getInstance(Context context) {
			if (instance == null) {
				instance = new PushDatabaseHelper(context);
			}
			return instance;
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			Logger.log("DatabaseHelper", "Bootstrapping database");
			for (String command : ALL_CREATING_COMMANDS)
			{
				db.execSQL(command);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			Logger.log("DatabaseHelper", "Upgrading from version " + oldVersion + " to " + newVersion);
			// Upgrading discards all stored notifications and rebuilds the empty table through
			// onCreate.
			db.execSQL("DROP TABLE IF EXISTS notifications");
			onCreate(db);
		}
	}
}
