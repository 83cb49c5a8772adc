/*
 * Serves the four tables of one SQLite file, app_data.db, to other components through
 * ContentResolver calls. Every call is routed by one UriMatcher: codes ending in 1 address a whole
 * table, codes ending in 2 address one row by numeric _id, and 1003 selects call_logs rows whose
 * number matches a given phone number through PHONE_NUMBERS_EQUAL. query accepts every code and
 * update accepts the table and row codes; insert and delete accept only table codes, and anything
 * else throws. onCreate must run first, because it fills the call_logs projection map and builds
 * the shared DatabaseHelper, whose creation and version hooks call back into this provider.
 * Successful writes notify observers of the touched URI, and query cursors watch the URI they were
 * read from.
 */
package com.altaria.android.ims.call.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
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
 * アプリの各種データを永続化するためのContentProvider
 *
 * "call_logs" call_logsテーブル
 * "call_values" call_valuesテーブル
 * "favorites" favoritesテーブル
 * "contact_groups" contact_groupsテーブル
 */
public class AppDataProvider extends ContentProvider {

    private static final String TAG = "AppDataProvider";

    /** データベースのバージョン */
    public static int version = 1;

    /** ヘルパー */
    private DatabaseHelper dbHelper;
    
	/**
	 * 書き込み可能なデータベースを一度開き、必要なアップグレード・ダウングレードを実行させる
	 */
	protected void openDatabase() {
        Logger.log(TAG, "callOnUpgradeOrOnDowngrade called.");
		// Opening for writing here makes SQLiteOpenHelper create or migrate app_data.db right
		// away. The helper's onCreate, onUpgrade or onDowngrade therefore runs during provider
		// start-up, not on the first query or write.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db != null) {
			db.releaseReference();
		}
	}
    
    
    /**
     * Publishes a change for uri with no observer excluded. Cursors from query register for the
     * requested URI and its descendants, so a cursor on .../favorites also hears a change posted
     * for .../favorites/7.
     */
    protected void notifyChange2(Uri uri) {
        ContentResolver cr = getContext().getContentResolver();
        cr.notifyChange(uri, null);
    }

    /**
     * 呼び出しログテーブルを作成する
     * @param db データベース
     */
    protected void createCallLogTable(SQLiteDatabase db) {
        Logger.log(TAG, "onCreateCallLogDatabase");
        // This method creates only call_logs; the helper's onCreate calls it and then builds the
        // other three tables itself. AUTOINCREMENT stops SQLite from reusing ids of deleted rows.
        // number, name and numberlabel are TEXT, and the other columns, including the boolean new
        // flag, are INTEGER.
        db.execSQL("CREATE TABLE call_logs ("
                + AppDataContract.CallLogs._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + AppDataContract.CallLogs.NUMBER + " TEXT,"
                + AppDataContract.CallLogs.DATE + " INTEGER,"
                + AppDataContract.CallLogs.DURATION + " INTEGER,"
                + AppDataContract.CallLogs.TYPE + " INTEGER,"
                + AppDataContract.CallLogs.NEW + " INTEGER,"
                + AppDataContract.CallLogs.CACHED_NAME + " TEXT,"
                + AppDataContract.CallLogs.CACHED_NUMBERTYPE + " INTEGER,"
                + AppDataContract.CallLogs.CACHED_NUMBERLABEL + " TEXT,"
                + AppDataContract.CallLogs.PHONE_ID + " INTEGER"
                + ");");
    }

    /**
     * データベースのダウングレード時に呼ばれる。
     *
     * @param db データベース
     * @param oldVersion 古いデータベースのバージョン
     * @param newVersion 新しいデータベースのバージョン
     */
    public void downgrade(SQLiteDatabase db, int oldVersion, int newVersion)  {
        // No implementation.
    }

    /**
     * データベースのアップグレード時に呼ばれる。
     *
     * @param db データベース
     * @param oldVersion 古いデータベースのバージョン
     * @param newVersion 新しいデータベースのバージョン
     */
    protected void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No implementation.
    }

    /** 通話ログに対して、外部公開する列の書き込み先列マッピング */
    protected static final HashMap<String, String> callLogsProjection;
    static {
      // The map starts empty here. initCallLogProjection, called from onCreate, fills it, so
      // call_logs queries depend on onCreate having run.
      callLogsProjection = new HashMap<String, String>();
    }

    /**
     * 通話ログに対して、外部公開する列の書き込み先列マッピングを設定します。
     */
    protected void initCallLogProjection() {
	    // Every column maps to itself, so the map renames nothing. Through setProjectionMap it
	    // acts as the list of columns a caller may request. Because the map is static and the keys
	    // repeat, running this again for another provider instance leaves it unchanged.
	    callLogsProjection.put(AppDataContract.CallLogs._ID, AppDataContract.CallLogs._ID);
	    callLogsProjection.put(AppDataContract.CallLogs._COUNT, AppDataContract.CallLogs._COUNT);
	    callLogsProjection.put(AppDataContract.CallLogs.NUMBER, AppDataContract.CallLogs.NUMBER);
	    callLogsProjection.put(AppDataContract.CallLogs.DATE, AppDataContract.CallLogs.DATE);
	    callLogsProjection.put(AppDataContract.CallLogs.DURATION, AppDataContract.CallLogs.DURATION);
	    callLogsProjection.put(AppDataContract.CallLogs.TYPE, AppDataContract.CallLogs.TYPE);
	    callLogsProjection.put(AppDataContract.CallLogs.NEW, AppDataContract.CallLogs.NEW);
	    callLogsProjection.put(AppDataContract.CallLogs.CACHED_NAME, AppDataContract.CallLogs.CACHED_NAME);
	    callLogsProjection.put(AppDataContract.CallLogs.CACHED_NUMBERTYPE, AppDataContract.CallLogs.CACHED_NUMBERTYPE);
	    callLogsProjection.put(AppDataContract.CallLogs.CACHED_NUMBERLABEL, AppDataContract.CallLogs.CACHED_NUMBERLABEL);
	    callLogsProjection.put(AppDataContract.CallLogs.PHONE_ID, AppDataContract.CallLogs.PHONE_ID);
    }
    
    /** 通話料金情報に対して、外部公開する列の書き込み先列マッピング */
    private static final HashMap<String, String> callValuesProjection;
    static {
      // Unlike the call_logs map, this one is filled once when the class loads. It is used only by
      // queries with codes 2001 and 2002.
      callValuesProjection = new HashMap<String, String>();
      callValuesProjection.put(AppDataContract.CallValues._ID, AppDataContract.CallValues._ID);
      callValuesProjection.put(AppDataContract.CallValues._COUNT, AppDataContract.CallValues._COUNT);
      callValuesProjection.put(AppDataContract.CallValues.UNIT, AppDataContract.CallValues.UNIT);
      callValuesProjection.put(AppDataContract.CallValues.COUNT, AppDataContract.CallValues.COUNT);
      callValuesProjection.put(AppDataContract.CallValues.DURATION, AppDataContract.CallValues.DURATION);
      callValuesProjection.put(AppDataContract.CallValues.CHARGE, AppDataContract.CallValues.CHARGE);
      callValuesProjection.put(AppDataContract.CallValues.COL1, AppDataContract.CallValues.COL1);
      callValuesProjection.put(AppDataContract.CallValues.COL2, AppDataContract.CallValues.COL2);
    }

    /** お気に入り電話番号に対して、外部公開する列の書き込み先列マッピング */
    private static final HashMap<String, String> favoritesProjection;
    static {
      favoritesProjection = new HashMap<String, String>();
      favoritesProjection.put(AppDataContract.Favorites._ID, AppDataContract.Favorites._ID);
      favoritesProjection.put(AppDataContract.Favorites._COUNT, AppDataContract.Favorites._COUNT);
      favoritesProjection.put(AppDataContract.Favorites.PHONE_ID, AppDataContract.Favorites.PHONE_ID);
      favoritesProjection.put(AppDataContract.Favorites.PHONE_NUM, AppDataContract.Favorites.PHONE_NUM);
    }

    /** 連絡先グループに対して、外部公開する列の書き込み先列マッピング */
    private static final HashMap<String, String> contactGroupsProjection;
    static {
      contactGroupsProjection = new HashMap<String, String>();
      contactGroupsProjection.put(AppDataContract.ContactGroups._ID, AppDataContract.ContactGroups._ID);
      contactGroupsProjection.put(AppDataContract.ContactGroups._COUNT, AppDataContract.ContactGroups._COUNT);
      contactGroupsProjection.put(AppDataContract.ContactGroups.GROUP_ID, AppDataContract.ContactGroups.GROUP_ID);
      contactGroupsProjection.put(AppDataContract.ContactGroups.COLOR, AppDataContract.ContactGroups.COLOR);
    }

    /** URIマッチング */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // The thousands digit names the table: 1 for call_logs, 2 for call_values, 3 for favorites
        // and 4 for contact_groups. The last digit gives the scope: 1 for the whole table, 2 for a
        // single row, 3 for the number filter. getType, query, insert, update and delete each
        // switch on these literal values, so a new pattern needs a case in every method that
        // should accept it.
        String authority = AppDataContract.AUTHORITY;
        uriMatcher.addURI(authority, "call_logs", 1001);
        // # matches only a segment made of digits, so call_logs/12 gives 1002 while call_logs/abc
        // matches nothing. query and update rely on this when they paste that segment into SQL.
        uriMatcher.addURI(authority, "call_logs/#", 1002);
        uriMatcher.addURI(authority, "call_logs/filter/*", 1003);
        uriMatcher.addURI(authority, "call_values", 2001);
        uriMatcher.addURI(authority, "call_values/#", 2002);
        uriMatcher.addURI(authority, "favorites", 3001);
        uriMatcher.addURI(authority, "favorites/#", 3002);
        uriMatcher.addURI(authority, "contact_groups", 4001);
        uriMatcher.addURI(authority, "contact_groups/#", 4002);
    }

    @Override
    public String getType(Uri uri) {
        // Only the codes ending in 2 return single-item types. Code 1003 reports the directory
        // type because a number filter can return several call_logs rows.
        switch (uriMatcher.match(uri)) {
            case 1001: // call_logs
            case 1003: // call_logs/filter/*
                return AppDataContract.CallLogs.CONTENT_TYPE;
            case 1002: // call_logs/#
                return AppDataContract.CallLogs.CONTENT_ITEM_TYPE;
            case 2001: // call_values
                return AppDataContract.CallValues.CONTENT_TYPE;
            case 2002: // call_values/#
                return AppDataContract.CallValues.CONTENT_ITEM_TYPE;
            case 3001: // favorites
                return AppDataContract.Favorites.CONTENT_TYPE;
            case 3002: // favorites/#
                return AppDataContract.Favorites.CONTENT_ITEM_TYPE;
            case 4001: // contact_groups
                return AppDataContract.ContactGroups.CONTENT_TYPE;
            case 4002: // contact_groups/#
                return AppDataContract.ContactGroups.CONTENT_ITEM_TYPE;
            default:
                // Unmatched URIs throw IllegalArgumentException here, while insert, update and
                // delete throw UnsupportedOperationException.
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }


    /**
     * スキーマを作成するためのSQLiteOpenHelperラッパー
     */
    private static final class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * One helper serves the whole process. The first getInstance call fixes both the context
         * and the provider that the helper calls back into.
         */
        private static DatabaseHelper instance;
        /** コンテントプロバイダ */
        private AppDataProvider provider;

        /**
         * データベースを作成するためのヘルパー
         * @param context コンテキスト
         * @param provider コンテントプロバイダ
         */
        public DatabaseHelper(Context context, AppDataProvider provider) {
            // The version is read from the static version field when the helper is built, so
            // changing that field after the singleton exists has no effect. If the stored version
            // is lower, SQLiteOpenHelper runs onUpgrade; if it is higher, onDowngrade.
            super(context, "app_data.db", null, version);
            this.provider = provider;
        }

        /**
         * インスタンスを取得する。初回呼び出し時にのみ作成する。
         * @param context コンテキスト
         * @param provider コンテントプロバイダ
         * @return インスタンス
         */
        public static synchronized DatabaseHelper getInstance(Context context, AppDataProvider provider) {
            // Later calls return the existing helper and ignore their context and provider
            // arguments.
            if (instance == null) {
                instance = new DatabaseHelper(context, provider);
            }
            return instance;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when app_data.db has no schema yet, inside the transaction
            // SQLiteOpenHelper opens around it.
            Logger.log(TAG + ".DatabaseHelper", "Bootstrapping database");
            // call_logs
            if (provider != null) {
                // call_logs is created only when a provider was passed to the helper; the other
                // three tables are created regardless.
                provider.createCallLogTable(db);
            }

            // call_values
            db.execSQL("CREATE TABLE call_values ("
                    + AppDataContract.CallValues._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + AppDataContract.CallValues.UNIT + " TEXT,"
                    + AppDataContract.CallValues.COUNT + " INTEGER,"
                    + AppDataContract.CallValues.DURATION + " INTEGER,"
                    + AppDataContract.CallValues.CHARGE + " FLOAT,"
                    + AppDataContract.CallValues.COL1 + " FLOAT,"
                    + AppDataContract.CallValues.COL2 + " FLOAT"
                    + ");");

            // favorites
            db.execSQL("CREATE TABLE favorites ("
                    + AppDataContract.Favorites._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + AppDataContract.Favorites.PHONE_ID + " INTEGER,"
                    + AppDataContract.Favorites.PHONE_NUM + " TEXT"
                    + ");");

            // contact_groups
            db.execSQL("CREATE TABLE contact_groups ("
                    + AppDataContract.ContactGroups._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + AppDataContract.ContactGroups.GROUP_ID + " INTEGER,"
                    + AppDataContract.ContactGroups.COLOR + " INTEGER"
                    + ");");
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Reached when the stored version exceeds version, for example stored 2 against a
            // field value of 1.
            Logger.log(TAG + ".DatabaseHelper", "Downgrading from version " + oldVersion + " to " + newVersion);
            // プロバイダのダウングレード処理
            if (provider != null) {
                provider.downgrade(db, oldVersion, newVersion);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Reached when the stored version is below version, for example 1 to 2 after the field
            // is raised; all migration goes through the provider's upgrade.
            Logger.log(TAG + ".DatabaseHelper", "Upgrading from version " + oldVersion + " to " + newVersion);
            // プロバイダのアップグレード処理
            if (provider != null) {
                provider.upgrade(db, oldVersion, newVersion);
            }
        }
    }

    @Override
    public boolean onCreate() {
        Logger.log(TAG, "Create AppDataProvider version: " + version);
        // Order matters here. The call_logs projection map must be filled before any query runs,
        // and dbHelper must exist before openDatabase uses it.
        initCallLogProjection();
        dbHelper =  DatabaseHelper.getInstance(getContext(), this);
        openDatabase();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        // With a projection map set, requested columns missing from the map are rejected with
        // IllegalArgumentException. Strict mode additionally refuses "AS" aliases, which a
        // non-strict builder would let through.
        builder.setStrict(true);
        switch (uriMatcher.match(uri)) {
            case 1001: { // GET 一覧取得
                builder.setTables("call_logs"); 
                builder.setProjectionMap(callLogsProjection);
                break; 
            }
            case 1002: { // GET 単一取得
                builder.setTables("call_logs");
                builder.setProjectionMap(callLogsProjection);
                builder.appendWhere("call_logs." + AppDataContract.CallLogs._ID + "=");
                // The id comes from path segment 1, which the # pattern limits to digits. For
                // .../call_logs/5 the builder's condition is call_logs._id=5, and the builder ANDs
                // any caller selection with it.
                builder.appendWhere(uri.getPathSegments().get(1));
                break; 
            }
            case 1003: { // GET 番号比較取得
                builder.setTables("call_logs");
                builder.setProjectionMap(callLogsProjection);
                // For .../call_logs/filter/12345 the decoded segments are call_logs, filter and
                // 12345, so index 2 holds the number.
                String number = (String) uri.getPathSegments().get(2);
                builder.appendWhere("PHONE_NUMBERS_EQUAL(" + AppDataContract.CallLogs.NUMBER + ", ");
                // The number is quoted as an SQL string literal, with inner quotes doubled, giving
                // PHONE_NUMBERS_EQUAL(number, '12345'). That function is a phone-number comparison
                // Android adds to its SQLite, so numbers written with different separators can
                // still match.
                builder.appendWhereEscapeString(number);
                builder.appendWhere(")");
                break;
            }
            case 2001: { // GET 一覧取得
                builder.setTables("call_values");
                builder.setProjectionMap(callValuesProjection);
                break;
            }
            case 2002: { // GET 単一取得
                builder.setTables("call_values");
                builder.setProjectionMap(callValuesProjection);
                builder.appendWhere("call_values." + AppDataContract.CallValues._ID + "=");
                builder.appendWhere(uri.getPathSegments().get(1));
                break;
            }
            case 3001: { // GET 一覧取得
                builder.setTables("favorites");
                builder.setProjectionMap(favoritesProjection);
                break;
            }
            case 3002: { // GET 単一取得
                builder.setTables("favorites");
                builder.setProjectionMap(favoritesProjection);
                builder.appendWhere("favorites." + AppDataContract.Favorites._ID + "=");
                builder.appendWhere(uri.getPathSegments().get(1));
                break;
            }
            case 4001: { // GET 一覧取得
                builder.setTables("contact_groups");
                builder.setProjectionMap(contactGroupsProjection);
                break;
            }
            case 4002: { // GET 単一取得
                builder.setTables("contact_groups");
                builder.setProjectionMap(contactGroupsProjection);
                builder.appendWhere("contact_groups." + AppDataContract.ContactGroups._ID + "=");
                builder.appendWhere(uri.getPathSegments().get(1));
                break;
            }
            default: {
                throw new IllegalArgumentException("Unknown URL " + uri);
            }
        }
        // No groupBy, having or limit is applied, so every matching row comes back in the caller's
        // sortOrder.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder, null);
        if (c != null) {
            ContentResolver cr = getContext().getContentResolver();
            // The cursor watches the requested URI and its descendants. A cursor from
            // .../call_logs is therefore told about the row URIs that insert posts as well as
            // about table-level update and delete notifications.
            c.setNotificationUri(cr, uri);
        }
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String tableName;
        switch (uriMatcher.match(uri)) {
            case 1001: { // INSERT 一覧挿入
                tableName = "call_logs";
                break; 
            }
            case 2001: { // INSERT 一覧挿入
                tableName = "call_values";
                break; 
            }
            case 3001: { // INSERT 一覧挿入
                tableName = "favorites";
                break; 
            }
            case 4001: { // INSERT 一覧挿入
                tableName = "contact_groups";
                break; 
            }
            default: {
                throw new UnsupportedOperationException("Cannot insert that URL: " + uri);
            }
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // SQLiteDatabase.insert returns -1 instead of throwing when the row cannot be written, and
        // that leads to the null return below.
        long rowId = db.insert(tableName, null, values);
        if (rowId > 0) {
            // AUTOINCREMENT ids start at 1, so rowId > 0 means success. For example, rowId 7 on
            // .../favorites yields .../favorites/7, which is both notified and returned.
            Uri rowUri = ContentUris.withAppendedId(uri, rowId);
            notifyChange2(rowUri);
            return rowUri;
        }
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String tableName;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        switch (uriMatcher.match(uri)) {
            case 1001: { // PUT 一覧更新
                tableName = "call_logs";
                break;
            }
            case 1002: { // PUT 単一更新
                // For row URIs the id condition is ANDed onto the caller's selection. It adds no ?
                // placeholder, so selectionArgs still line up with the caller's own placeholders.
                // For example, new=1 on .../call_logs/5 becomes (new=1) AND (_id=5).
                selection = appendSelection(selection, AppDataContract.CallLogs._ID + "=" + uri.getPathSegments().get(1));
                tableName = "call_logs";
                break;
            }
            case 2001: { // PUT 一覧更新
                tableName = "call_values";
                break;
            }
            case 2002: { // PUT 単一更新
                selection = appendSelection(selection, AppDataContract.CallValues._ID + "=" + uri.getPathSegments().get(1));
                tableName = "call_values";
                break;
            }
            case 3001: { // PUT 一覧更新
                tableName = "favorites";
                break;
            }
            case 3002: { // PUT 単一更新
                selection = appendSelection(selection, AppDataContract.Favorites._ID + "=" + uri.getPathSegments().get(1));
                tableName = "favorites";
                break;
            }
            case 4001: { // PUT 一覧更新
                tableName = "contact_groups";
                break;
            }
            case 4002: { // PUT 単一更新
                selection = appendSelection(selection, AppDataContract.ContactGroups._ID + "=" + uri.getPathSegments().get(1));
                tableName = "contact_groups";
                break;
            }
            default: {
                throw new UnsupportedOperationException("Cannot update URL: " + uri);
            }
        }
        // On a table URI, a null or empty selection updates every row of that table.
        int affected = db.update(tableName, values, selection, selectionArgs);
        // Observers are notified only when at least one row changed, and only on the request URI,
        // not on each changed row's URI.
        if (affected > 0) {
            notifyChange2(uri);
        }
        return affected;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String tableName;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Only whole-table URIs are accepted. Row URIs such as .../favorites/3 throw below, so one
        // row is deleted by passing the table URI with an _id selection.
        switch (uriMatcher.match(uri)) {
            case 1001: { // DELETE 一覧削除
                tableName = "call_logs";
                break;
            }
            case 2001: { // DELETE 一覧削除
                tableName = "call_values";
                break;
            }
            case 3001: { // DELETE 一覧削除
                tableName = "favorites";
                break;
            }
            case 4001: { // DELETE 一覧削除
                tableName = "contact_groups";
                break;
            }
            default: {
                throw new UnsupportedOperationException("Cannot delete that URL: " + uri);
            }
        }
        // A null selection deletes every row of the table. affected counts the removed rows, and a
        // count of 0 skips the notification.
        int affected = db.delete(tableName, selection, selectionArgs);
        if (affected > 0) {
            notifyChange2(uri);
        }
        return affected;
    }

    /**
     * AND演算子で結合し、既存のセレクション句に新規のセレクション句を追加
     * @param selection セレクション句
     * @param newSelection 新規のセレクション句
     * @return AND演算子付きで結合したテキスト
     */
    private static String appendSelection(String selection, String newSelection) {
        // The caller's selection may be null or empty; in that case the id condition is used
        // alone, so null plus _id=5 gives _id=5.
        if (TextUtils.isEmpty(selection)) {
            return newSelection;
        }
        if (TextUtils.isEmpty(newSelection)) {
            return selection;
        }
        // The parentheses stop an OR in either part from binding across the AND: a=1 OR b=2 plus
        // _id=5 gives (a=1 OR b=2) AND (_id=5).
        return "(" + selection + ") AND (" + newSelection + ")";
    }
}
