/*
 * Loads a Cursor off the main thread, caches it, and watches it with a ContentObserver so that
 * content changes lead to a reload. deliverResult moves the observer from the old cursor to the
 * new one, and registers it only while the loader is started. On restart the cached cursor is
 * handed back, and a reload is forced if content changed or nothing is cached. Cursors from
 * cancelled loads are closed, and subclasses supply loadInBackground.
 */
package app.agc;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.loader.content.AsyncTaskLoader;

import util.CursorCloser;
import util.Logger;

public abstract class SimpleCursorLoader extends AsyncTaskLoader<Cursor> {
    private Cursor cursor = null;
    /**
     * Only ever set here, so every callback below logs.
     */
    private boolean debug = true;
    /**
     * A main-looper Handler makes onChange run on the main thread, whichever thread sends the notification.
     */
    private ContentChangeObserver observer = new ContentChangeObserver(new Handler(Looper.getMainLooper()));

    public SimpleCursorLoader(Context context) {
        super(context);
    }

    protected class ContentChangeObserver extends ContentObserver {
        public ContentChangeObserver(Handler handler) {
            super(handler);
        }

        @Override // android.database.ContentObserver
        public void onChange(boolean selfChange) {
            if (SimpleCursorLoader.this.debug) {
                Logger.debug("SimpleCursorLoader", "onChange: " + selfChange);
            }
            // If the loader is started, onContentChanged reloads at once; otherwise it marks the
            // change, which takeContentChanged in onStartLoading then picks up.
            SimpleCursorLoader.this.onContentChanged();
        }
    }

    @Override // androidx.loader.content.Loader
    public void deliverResult(Cursor newCursor) {
        if (this.debug) {
            Logger.debug("SimpleCursorLoader", "deliverResult: " + newCursor);
        }
        // The observer comes off the old cursor before the reset check, so a reset loader leaves
        // no observer behind. When onStartLoading hands back the same cursor, this also keeps the
        // observer from being registered on it twice.
        unregisterObserver(this.cursor);
        if (isReset()) {
            return;
        }
        this.cursor = newCursor;
        // While stopped, the cursor is kept without an observer; redelivery in onStartLoading
        // registers one.
        if (isStarted()) {
            registerObserver(this.cursor);
            super.deliverResult(newCursor);
        }
    }

    @Override // androidx.loader.content.AsyncTaskLoader
    public void onCanceled(@Nullable Cursor cursor) {
        if (this.debug) {
            Logger.debug("SimpleCursorLoader", "onCanceled: " + cursor);
        }
        if (cursor != null) {
            // No caller receives a cancelled result, so it is closed here.
            CursorCloser.close(cursor);
        }
    }

    private void registerObserver(Cursor cursor) {
        if (this.debug) {
            Logger.debug("SimpleCursorLoader", "registerObserver: " + (cursor != null));
        }
        if (cursor != null) {
            cursor.registerContentObserver(this.observer);
        }
    }

    private void unregisterObserver(Cursor cursor) {
        if (this.debug) {
            Logger.debug("SimpleCursorLoader", "unregisterObserver: " + (cursor != null));
        }
        if (cursor != null) {
            cursor.unregisterContentObserver(this.observer);
        }
    }

    @Override // androidx.loader.content.Loader
    protected void onReset() {
        if (this.debug) {
            Logger.debug("SimpleCursorLoader", "onReset");
        }
        onStopLoading();
        // Runs after onStopLoading so no load in progress can deliver a cursor once the cache is
        // cleared.
        unregisterObserver(this.cursor);
        this.cursor = null;
    }

    @Override // androidx.loader.content.Loader
    protected void onStartLoading() {
        if (this.debug) {
            Logger.debug("SimpleCursorLoader", "onStartLoading");
        }
        Cursor cursor = this.cursor;
        if (cursor != null) {
            deliverResult(cursor);
        }
        if (takeContentChanged() || this.cursor == null) {
            forceLoad();
        }
    }

    @Override // androidx.loader.content.Loader
    protected void onStopLoading() {
        if (this.debug) {
            Logger.debug("SimpleCursorLoader", "onStopLoading");
        }
        cancelLoad();
    }
}
