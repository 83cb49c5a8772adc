/*
 * Keeps a CursorAdapter of favorite rows, a cache of one FavoriteItem per row id, and the photos
 * shown for them. bindView builds an item from the cursor the first time an id is seen, caches it,
 * queues a photo load and hands the item to the ItemBoundListener. A PhotoLoadTask, submitted
 * through ConcurrentUtils, drains the queue off the main thread, stores each decoded bitmap in its
 * cached item and posts notifyDataSetChanged back to the main thread. A ContentObserver on the
 * favorites URI, and on contacts when the permissions are held, marks content as changed and
 * reloads only while setActive(true) is in effect. release ends the controller's use: it recycles
 * bitmaps, closes the cursor and unregisters the observer.
 */
package com.altaria.android.ims.call.client;

import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ResourceCursorAdapter;

import androidx.core.content.ContextCompat;

import app.agc.ContactsHelper;
import app.agc.Request;
import app.call.dialog.ImsActions;
import app.call.resolver.CallServiceResolver;
import app.carrier.ActivityHost;

import com.altaria.android.ims.call.SpitzApplication;
import com.altaria.android.ims.call.provider.AppDataContract;
import com.altaria.android.ims.call.ImsTypeHolder.CallDrawables;
import com.altaria.android.ims.call.ImsTypeHolder.StringIds;

import java.util.ArrayList;
import java.util.HashMap;

import util.ConcurrentUtils;
import util.Logger;

public class FavoritesPhotoController implements ImsActions {
    private Context context;
    /**
     * Set by setActive; decides whether a content change or refresh reloads the cursor.
     */
    private boolean resumed = false;
    /**
     * Set by the observer; the next reloadCursor clears it and empties the item cache.
     */
    private boolean contentChanged = false;
    /**
     * Read by PhotoLoadTask under the queue lock to stop loading after release.
     */
    private boolean released = false;
    /**
     * Keyed by the cursor's id column; bindView fills it and PhotoLoadTask swaps photos into its
     * items.
     */
    private final HashMap<Long, FavoriteItem> itemCache = new HashMap<Long, FavoriteItem>();

    /**
     * Both the photo request queue and its lock. It is non-empty exactly while a PhotoLoadTask is
     * running, so requestPhotoLoad starts a task only when it finds the queue empty.
     */
    private final ArrayList<PhotoRequest> pendingPhotoLoads = new ArrayList<PhotoRequest>();
    /**
     * Shared by every item until its own photo loads.
     */
    private Bitmap defaultPhoto;
    private CursorAdapter adapter;
    private ContactsHelper queryHelper;
    private Handler mainHandler = null;
    /**
     * The handler on the main looper makes onChange run on the main thread.
     */
    private ContentObserver contentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            contentChanged = true;
            if (resumed) {
                reloadCursor();
            }
        }
    };
    private ItemBoundListener itemBoundListener = null;
    /**
     * Records the second registration so release undoes it.
     */
    private boolean observingContacts = false;


    public FavoritesPhotoController(Context context, int layoutId) {
        this.context = context;
        adapter = createAdapter(context, layoutId);

        queryHelper = new ContactsHelper(context);

        // We should not recycle defaultPhoto, this will be recycled in release()
        defaultPhoto = BitmapFactory.decodeResource(context.getResources(), CallDrawables.defaultPhoto());

        context.getContentResolver()
                .registerContentObserver(AppDataContract.Favorites.CONTENT_URI, true, contentObserver);

        // Contacts changes are observed only when all three contacts permissions are granted at
        // construction; the check is not repeated later.
        if (hasContactsPermissions(context)) {
            observingContacts = true;
            context.getContentResolver()
                    .registerContentObserver(ContactsHelper.CONTACTS_URI, true, contentObserver);
        }

        mainHandler = new Handler(Looper.getMainLooper());
    }

    private static class PhotoRequest {
        long contactId;
        long photoId;
    }

    /**
     * Recycles each cached photo other than the shared default, then empties the cache so bindView
     * rebuilds the items and requests their photos again.
     */
    private void recycleBitmaps() {
        for (FavoriteItem item : itemCache.values()) {
            Bitmap photo = item.photo;
            if (photo != null && photo != defaultPhoto && !photo.isRecycled()) {
                photo.recycle();
            }
        }
        itemCache.clear();
    }

    /**
     * If favorites change while paused, onChange only sets contentChanged; the refresh in onResume
     * then clears the cache here and swaps in a new cursor. changeCursor closes the old cursor.
     */
    private void reloadCursor() {
        if (contentChanged) {
            contentChanged = false;

            // Clear the image cache whenever Contacts data changes.
            recycleBitmaps();
        }

        adapter.changeCursor(queryHelper.queryCursor());
    }

    /**
     * Checks the first three entries of CONTACTS_PERMISSIONS; all three must be granted.
     */
    private boolean hasContactsPermissions(Context context) {
        boolean contactsGranted = (ContextCompat.checkSelfPermission(context, ActivityHost.CONTACTS_PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(context, ActivityHost.CONTACTS_PERMISSIONS[1]) == PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(context, ActivityHost.CONTACTS_PERMISSIONS[2]) == PackageManager.PERMISSION_GRANTED);

        return contactsGranted;
    }

    protected FavoritesCursorAdapter createAdapter(Context context, int layoutId) {
        return new FavoritesCursorAdapter(context, layoutId);
    }

    protected void release() {
        // Set first, so a running PhotoLoadTask clears its queue and stops at its next pass.
        released = true;
        recycleBitmaps();

        // Closes the cursor in the adapter.
        adapter.changeCursor(null);

        if (!defaultPhoto.isRecycled()) {
            defaultPhoto.recycle();
        }

        context.getContentResolver().unregisterContentObserver(contentObserver);

        if (observingContacts) {
            context.getContentResolver().unregisterContentObserver(contentObserver);
        }
    }

    /**
     * Returns null for an id that has not been bound since the cache was last cleared.
     */
    public FavoriteItem getItem(long id) {
        return itemCache.get(id);
    }

    protected CallServiceResolver getCallService() {
        return (CallServiceResolver) SpitzApplication.getServiceObject(2);
    }

    /**
     * Starts with no cursor and auto-requery off; reloads go through changeCursor, which also
     * refreshes the column indexes.
     */
    protected class FavoritesCursorAdapter extends ResourceCursorAdapter {
        public FavoritesCursorAdapter(Context context, int layoutId) {
            super(context, layoutId, null, false);
        }

        int idColumn;
        int photoIdColumn;
        int typeColumn;
        int nameColumn;
        int numberColumn;
        int labelTypeColumn;
        int labelColumn;

        private void requestPhotoLoad(long id, long photoId) {
            Logger.v("FavoritesBase", "startPhotoLoad: photoId=[" + photoId + "]");
            // A second argument of 0 queues nothing.
            if (photoId == 0)
                return;
            PhotoRequest request = new PhotoRequest();
            request.contactId = id;
            request.photoId = photoId;
            synchronized (pendingPhotoLoads) {
                // Example: with an empty queue the request is added and a new task is submitted;
                // with two waiting requests it is only appended, and the running task picks it up.
                if (pendingPhotoLoads.size() == 0) {
                    pendingPhotoLoads.add(request);
                    ConcurrentUtils.submit(new PhotoLoadTask());
                }
                else {
                    pendingPhotoLoads.add(request);
                }
            }
        }

        private void bindPhotoId(FavoriteItem item, Cursor cursor) {
            long photoId = cursor.getLong(photoIdColumn);
            // -1 marks a row with no photo; INVISIBLE keeps the row's layout space.
            if (photoId != -1) {
                item.hasPhoto = true;
                item.photoVisibility = View.VISIBLE;
            }
            else {
                item.hasPhoto = false;
                item.photoVisibility = View.INVISIBLE;
            }
            item.photoId = photoId;
        }

        private void bindFavoriteVisibility(FavoriteItem item, Cursor cursor, Context context) {
            // GONE when the call service cannot handle the number; the cursor is not read here.
            boolean addable = getCallService().canHandleNumber(context, item.number);
            if (addable)
                item.favoriteVisibility = View.VISIBLE;
            else
                item.favoriteVisibility = View.GONE;
        }

        private void bindName(FavoriteItem item, Cursor cursor) {
            String name = cursor.getString(nameColumn);
            // A null or empty name falls back to the unknown-name string.
            if (name == null || name.length() == 0)
                name = context.getString(StringIds.unknownName());
            item.name = name;
        }

        private void bindNumber(FavoriteItem item, Cursor cursor) {
            String number = cursor.getString(numberColumn);

            // A null or empty number becomes the empty string; otherwise hyphens are removed
            // before normalizing, so "555-0100" reaches normalizeNumber as "5550100".
            if (number == null || number.length() == 0)
                number = "";
            else
                number = Request.normalizeNumber(number.replace("-", ""));
            item.number = number;

        }

        private void bindLabel(FavoriteItem item, Cursor cursor) {
            int type = cursor.getInt(labelTypeColumn);
            String label = cursor.getString(labelColumn);
            // A nonzero label type takes the helper's label for that type; type 0 uses the text in
            // the label column.
            if (type != 0) {
                item.label = queryHelper.labelForType(type);
            }
            else {
                item.label = label;
            }
        }

        protected FavoriteItem newItem() {
            return new FavoriteItem();
        }

        protected void bindItem(FavoriteItem item, Context context, Cursor cursor, long id) {
            item.contactId = id;
            // Every item starts with the shared default photo until its own photo loads.
            item.photo = defaultPhoto;
            item.type = cursor.getInt(typeColumn);

            bindPhotoId(item, cursor);
            bindName(item, cursor);
            bindNumber(item, cursor);
            bindLabel(item, cursor);
            // Runs after bindNumber because it reads item.number.
            bindFavoriteVisibility(item, cursor, context);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // An item is built only the first time its id is bound; later binds reuse the cached
            // item, so edits to a row show only after a content-change reload clears the cache.
            long id = cursor.getLong(idColumn);

            FavoriteItem item = itemCache.get(id);

            if (item == null) {
                item = newItem();
                bindItem(item, context, cursor, id);
                itemCache.put(id, item);

                requestPhotoLoad(id, item.type);
            }
            // With no listener set, the row's views are left unfilled.
            if (itemBoundListener != null)
                itemBoundListener.onItemBound(view, item);
        }

        @Override
        public void changeCursor(Cursor cursor) {
            // Column indexes are looked up after the swap; a missing column gives -1, and a null
            // cursor keeps the old indexes.
            super.changeCursor(cursor);

            if (cursor != null) {
                idColumn = cursor.getColumnIndex(ContactsHelper.ID_COLUMN);
                photoIdColumn = cursor.getColumnIndex(ContactsHelper.PHOTO_ID_COLUMN);
                typeColumn = cursor.getColumnIndex(ContactsHelper.TYPE_COLUMN);
                nameColumn = cursor.getColumnIndex(ContactsHelper.NAME_COLUMN);
                numberColumn = cursor.getColumnIndex(ContactsHelper.NUMBER_COLUMN);
                labelTypeColumn = cursor.getColumnIndex(ContactsHelper.LABEL_TYPE_COLUMN);
                labelColumn = cursor.getColumnIndex(ContactsHelper.LABEL_COLUMN);
            }
        }
    }

    /**
     * Loads the queued photos in the background and notifies the adapter on the main thread.
     */
    private class PhotoLoadTask implements ConcurrentUtils.Action {
        /**
         * Returns null when the query throws, the cursor is null or empty, or the blob cannot be
         * read; any cursor opened is closed.
         */
        private byte[] getPhotoData(long photoId) {
            byte[] photoBytes = null;
            Logger.v("FavoritesBase", "getPhotoData: photoId=[" + photoId + "]");

            Uri photoUri = ContentUris.withAppendedId(ContactsHelper.DATA_CONTENT_URI, photoId);

            Cursor photoDataCursor;
            try {
                photoDataCursor = context.getContentResolver().query(photoUri, new String[]{ContactsHelper.PHOTO_COLUMN}, null, null, null);
            } catch (Exception e) {
                Logger.e("FavoritesBase", "getPhotoDataQuery:Exception = " + e);
                return null;
            }

            if (photoDataCursor != null) {
                if (photoDataCursor.moveToFirst()) {
                    try {
                        photoBytes = photoDataCursor.getBlob(0);
                    }

                    catch (Exception e) {
                        Logger.e("FavoritesBase", "Photo load failed.", e);
                    }
                }
                photoDataCursor.close();
            }

            return photoBytes;
        }

        private void notifyAdapterChanged(Boolean notify) {
            if (adapter != null && notify) {
                adapter.notifyDataSetChanged();
            }
        }

        /**
         * Posts to the main looper because the adapter must be notified on the UI thread.
         */
        private void postNotify(boolean notify) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyAdapterChanged(notify);
                }
            });
        }

        @Override
        public void perform() {
            // The queue lock is held only while the queue is read or changed. Each request is
            // removed only after it is handled, so the queue stays non-empty while this task works.
            while (true) {
                PhotoRequest request;
                synchronized (pendingPhotoLoads) {
                    // After release, pending requests are dropped and the task ends with a post
                    // that does not notify the adapter.
                    if (released) {
                        pendingPhotoLoads.clear();
                        postNotify(false);
                        return;
                    }

                    request = pendingPhotoLoads.get(0);
                }

                Bitmap photo = null;
                try {
                    byte[] photoBytes = getPhotoData(request.photoId);

                    // When getPhotoData returns null, reading its length throws; the catch below
                    // logs it and the request is still removed.
                    photo = BitmapFactory.decodeByteArray(photoBytes,
                            0,
                            photoBytes.length);
                    Logger.v("FavoritesBase", "PhotoLoadTask: id=[" + request.contactId + "] Photo=[" + photo + "]");
                    // Cache the photo
                    if (photo != null) {
                        // The decoded bitmap replaces the photo of the cached item for that
                        // contact id.
                        FavoriteItem item = itemCache.get(request.contactId);
                        item.photo = photo;
                        itemCache.put(request.contactId, item);
                    }

                }
                catch (Exception e) {
                    Logger.e("FavoritesBase", "Photo load failed.", e);
                }

                synchronized (pendingPhotoLoads) {
                    pendingPhotoLoads.remove(0);
                    if (pendingPhotoLoads.size() == 0) {
                        break;
                    }
                }
            }

            // The adapter is notified once, after the whole queue has been drained.
            postNotify(true);
        }
    }

    /**
     * Sets whether the controller is active; content changes reload the cursor only while active.
     */
    public void setActive(boolean active) {
        resumed = active;
    }

    public CursorAdapter getAdapter() {
        return adapter;
    }

    public void setItemBoundListener(ItemBoundListener listener) {
        itemBoundListener = listener;
    }

    /**
     * When inactive, the cursor is dropped and the adapter invalidated, so the list shows nothing
     * until the next active refresh.
     */
    public void refresh() {
        if (resumed) {
            reloadCursor();
        }
        else {
            adapter.changeCursor(null);
            adapter.notifyDataSetInvalidated();
        }
    }

    /**
     * An inner class, so each item needs a controller instance; newItem creates them.
     */
    public class FavoriteItem {
        public long contactId;
        public long photoId;
        public String name;
        public String number;
        public String label;
        public int type;
        public boolean hasPhoto;
        public int photoVisibility;
        public int favoriteVisibility;

        public Bitmap photo;
    }

    public interface ItemBoundListener {
        public void onItemBound(View view, FavoriteItem item);
    }
}
