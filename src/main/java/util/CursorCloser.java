/*
 * Static helpers that close an Android Cursor when it is non-null and not yet closed, so they can
 * be called on any cleanup path.
 */
package util;

import android.database.Cursor;

/**
 * Closes cursors that may be null or already closed.
 */
public class CursorCloser {

    public static void close(Cursor cursor) {
        // Because of the null and isClosed checks, calling this again, or on a cursor that was
        // never opened, does nothing.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * Like close, but a failure while closing is only logged.
     */
    public static void closeQuietly(Cursor cursor) {
        // Only RuntimeException is caught; an Error still reaches the caller.
        try {
            close(cursor);
        } catch (RuntimeException e) {
            Logger.warn("CursorCloser", "close failed: " + e);
        }
    }
}
