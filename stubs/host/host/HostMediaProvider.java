/*
 * Keeps audio rows in one in-memory SQLite database. Queries filter rows by the volume segment of
 * the URI, and inserts stamp each row with it.
 */
package host;

/*
 * Stand-in for Android's media provider (MediaStore, authority "media"), which Robolectric does not
 * have: one in-memory SQLite table of audio files, answered under content://media/internal/audio/media
 * and content://media/external/audio/media with the columns the app reads (_id, title, title_key,
 * mime_type, is_ringtone, is_music). Registered by register(); rows are added with insert.
 */

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

public class HostMediaProvider extends ContentProvider {

    public static void register() {
        Robolectric.setupContentProvider(HostMediaProvider.class, MediaStore.AUTHORITY);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume TEXT, title TEXT,"
                + " title_key TEXT, mime_type TEXT, is_ringtone INTEGER DEFAULT 0, is_music INTEGER DEFAULT 0)");
        return true;
    }

    /** The volume ("internal" or "external") of an audio/media URI. */
    private static String volume(Uri uri) {
        if (uri.getPathSegments().size() < 3 || !"audio".equals(uri.getPathSegments().get(1))) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return uri.getPathSegments().get(0);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String where = "volume = " + android.database.DatabaseUtils.sqlEscapeString(volume(uri));
        if (selection != null) {
            where = where + " AND (" + selection + ")";
        }
        Cursor c = db.query("audio", projection, where, selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues v = new ContentValues(values);
        v.put("volume", volume(uri));
        if (!v.containsKey("title_key") && v.containsKey("title")) {
            v.put("title_key", v.getAsString("title").toLowerCase());
        }
        return ContentUris.withAppendedId(uri, db.insert("audio", "title", v));
    }

    /**
     * update and delete leave every row unchanged and return 0, whereas MediaStore changes or
     * removes the rows that match.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
