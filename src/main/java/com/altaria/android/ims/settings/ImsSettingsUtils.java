/*
 * Stores IMS setting rows through a content provider at SettingsContract.CONTENT_URI. Values are
 * encrypted with AES on write and decrypted (AES or legacy DES) on read. Until a key and IV are
 * set through the setters, values pass through as plain text. getItem checks an optional in-memory
 * cache first, then queries through either a per-thread ContentProviderClient opened by connect or
 * the plain ContentResolver, parses the row with parseItem and caches a copy. updateItem and the
 * reset methods drop or clear cached entries afterwards; synchronized methods lock on the class,
 * while the cache maps are guarded by the cacheFlags monitor.
 */
package com.altaria.android.ims.settings;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.preference.PreferenceManager;

import app.util2.Crypto;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import debug.DebugFlags;
import util.Logger;

public class ImsSettingsUtils {
    private static final String TAG = "ImsSettingsUtils";
    /**
     * DES key used only by decryptLegacyValue; it stays null until setLegacyKey succeeds, and
     * while it is null legacy values are returned undecoded.
     */
    private static SecretKey legacyKey = null;
    /**
     * AES key shared by encryptValue and the AES decrypt methods; both it and cipherIv must be
     * non-null, otherwise values pass through unchanged.
     */
    private static SecretKey cipherKey = null;
    private static IvParameterSpec cipherIv = null;
    /**
     * Per-thread scratch item, keyed by thread id, that parseItem fills in place; connect creates
     * it and disconnect removes it.
     */
    private static Map<Long, ImsSettingsItem> items = new HashMap<>(3);
    /**
     * Per-thread provider clients keyed by thread id; getItem uses the current thread's client
     * when one exists and the ContentResolver otherwise.
     */
    private static Map<Long, ContentProviderClient> clients = new HashMap<>(3);
    /**
     * Key names whose items isSensitive always reports as sensitive, whatever their enabler.
     */
    private static Set<String> secureKeyNames = new HashSet<>(
            Arrays.asList(
                    "S_APP_DIGEST_PASSWD",
                    "S_APP_MILENAGE_K",
                    "S_APP_MILENAGE_OP"));
    /**
     * Enabler ids whose items are not sensitive unless their key name is in secureKeyNames; items
     * of any other enabler count as sensitive.
     */
    private static Set<String> exemptEnablerIds = new HashSet<>(
            Arrays.asList(
                    "beagle",
                    "framework",
                    "framwwork.core"));

    /**
     * Per enabler, maps keyId to a read-only flag, and a key present here is cacheable. This map
     * is also the lock object guarding both cache maps.
     */
    private static HashMap<String, SparseArray<Boolean>> cacheFlags = new HashMap<>();
    /**
     * Per enabler, maps keyId to the cache's own copy of the item; cacheItem only stores entries
     * for keys registered in cacheFlags.
     */
    private static HashMap<String, SparseArray<ImsSettingsItem>> cacheItems = new HashMap<>();

    /**
     * Builds the AES key from the UTF-8 bytes of the string. On failure the error is logged and
     * the previous key, null at start, stays in place.
     */
    public static void setCipherKey(String ascii16byte) {
        try {
            cipherKey = Crypto.aesKeyFromBytes(ascii16byte.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Logger.error(TAG, "failed to generate secret key.", e);
        }
    }

    /**
     * Builds the IV used with cipherKey the same way; on failure the previous IV is kept.
     */
    public static void setCipherIv(String ascii16byte) {
        try {
            cipherIv = Crypto.ivFromBytes(ascii16byte.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Logger.error(TAG, "failed to get IV.", e);
        }
    }

    /**
     * Unlike the AES setters, this takes the bytes in the platform default charset; on failure
     * legacyKey is left unchanged.
     */
    public static void setLegacyKey(String rawkey) {
        try {
            legacyKey = Crypto.desKeyFromBytes(rawkey.getBytes());
        } catch (Exception e) {
            Logger.error(TAG, "failed to generate secret key.", e);
        }
    }

    public static void unregisterObserver(Context context, ContentObserver observer) {
        context.getContentResolver().unregisterContentObserver(observer);
    }

    /**
     * Writes the item's isDefault flag and AES-encrypted value to the row with the item's id and
     * returns the provider's updated-row count; all other columns keep their stored values.
     */
    public static synchronized int updateItem(Context context, ImsSettingsItem item) {
        try {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put("isDefault", item.isDefault() ? 1 : 0);
            values.put("value", encryptValue(item.getValue()));

            if (Logger.isDebugEnabled()) {
                Logger.debug(TAG, "updateItem; " + item.toStringFiltered(isSensitive(item)));
            }

            Uri uri = ContentUris.withAppendedId(SettingsContract.CONTENT_URI, item.getId());
            return resolver.update(uri, values, null, null);
        } finally {
            // drop the cached copy so the next getItem reads the updated row.
            removeCachedItem(item.getEnablerId(), item.getKeyId());
        }
    }

    /**
     * Opens a provider client for the calling thread, keyed by its thread id, first closing any
     * client the thread already held. If the provider cannot be acquired nothing is stored and
     * reads fall back to the ContentResolver. Pair each connect with disconnect on the same
     * thread, since both maps are keyed by the thread id.
     */
    public static synchronized void connect(Context context) {
        ContentResolver resolver = context.getContentResolver();

        if (clients.get(Thread.currentThread().getId()) != null) {
            disconnect(context);
        }

        ContentProviderClient client = resolver.acquireContentProviderClient(SettingsContract.CONTENT_URI);
        if (client != null) {
            clients.put(Thread.currentThread().getId(), client);
            // The per-thread item lets parseItem reuse one object for every row read on a
            // connected thread.
            items.put(Thread.currentThread().getId(), new ImsSettingsItem());
        }
    }

    private static void closeClient(ContentProviderClient client) {
        client.close();
    }

    /**
     * Stores a copy of the item, so later changes to the caller's object do not reach the cache.
     * Nothing is stored when caching is off, the item is null or the key was never registered
     * through addCacheKey.
     */
    public static void cacheItem(String enablerId, int keyId, ImsSettingsItem item) {
        if (item == null) {
            return;
        }

        synchronized (cacheFlags) {
            if (!isCacheEnabled()) {
                return;
            }

            if (!hasCacheKey(enablerId, keyId)) {
                return;
            }

            SparseArray<ImsSettingsItem> hash = cacheItems.get(enablerId);
            if (hash == null) {
                hash = new SparseArray<>();
                cacheItems.put(enablerId, hash);
            }

            hash.put(keyId, new ImsSettingsItem(item));

            if (Logger.isDebugEnabled()) {
                Logger.debug(TAG, "item cached,enablerId=[" + enablerId + "],key=[" + keyId + "]"
                        + ",item=[" + item.toStringFiltered(isSensitive(item)) + "]");
            }
        }
    }

    // Registers a key as cacheable; a non-null item marks it read-only and is cached right away.
    public static void addCacheKey(String enablerId, int keyId, ImsSettingsItem item) {
        // Registration happens even while caching is disabled, because isCacheEnabled is not
        // checked here, so registered keys are in place whenever caching is on.
        final boolean readonly = item != null;

        synchronized (cacheFlags) {
            SparseArray<Boolean> flags = cacheFlags.get(enablerId);
            if (flags == null) {
                flags = new SparseArray<>();
                cacheFlags.put(enablerId, flags);
            }
            flags.put(keyId, readonly);

            if (readonly) {
                SparseArray<ImsSettingsItem> hash = cacheItems.get(enablerId);
                if (hash == null) {
                    hash = new SparseArray<>();
                    cacheItems.put(enablerId, hash);
                }
                // Copied so the read-only cached value does not follow later changes to the
                // caller's object.
                hash.put(keyId, new ImsSettingsItem(item));
            }

            if (Logger.isDebugEnabled()) {
                if (readonly) {
                    Logger.debug(TAG, "added cache item key,enablerId=[" + enablerId + "]" + ",key=[" + keyId + "]"
                            + ",readonly=[" + readonly + "]"
                            + ",item=[" + item.toStringFiltered(isSensitive(item)) + "]");
                } else {
                    Logger.debug(TAG, "added cache item key,enablerId=[" + enablerId + "]" + ",key=[" + keyId + "]"
                            + ",readonly=[" + readonly + "]");
                }
            }
        }
    }

    // Removes every cached item whose key is not marked read-only.
    public static void clearWritableCache() {
        // Only enablers with registered flags are visited, and read-only keys keep their items.
        // For example, with keyId 3 read-only and keyId 4 writable, only the item for 4 is
        // removed.
        synchronized (cacheFlags) {
            if (!isCacheEnabled()) {
                return;
            }

            for (Map.Entry<String, SparseArray<Boolean>> entry : cacheFlags.entrySet()) {
                SparseArray<ImsSettingsItem> hash = cacheItems.get(entry.getKey());
                if (hash == null) {
                    continue;
                }
                SparseArray<Boolean> flags = entry.getValue();
                for (int i = 0; i < flags.size(); i++) {
                    int keyId = flags.keyAt(i);
                    // Every registered key has a stored Boolean, so this unboxing always sees a
                    // value.
                    if (!flags.get(keyId)) {
                        ImsSettingsItem item = hash.get(keyId);
                        if (item != null) {
                            if (Logger.isDebugEnabled()) {
                                Logger.debug(TAG, "cached item cleared,enablerId=[" + entry.getKey() + "]"
                                        + ",key=[" + keyId + "]"
                                        + ",item=[" + item.toStringFiltered(isSensitive(item)) + "]");
                            }
                            hash.remove(keyId);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the row at the cursor's current position and decrypts value and defval with AES. The
     * row goes into the calling thread's scratch item when connect created one, and into a new
     * item otherwise. A shared item is overwritten by the next parse on that thread, so callers
     * that keep the result must copy it, as getRestartItems does.
     */
    public static final ImsSettingsItem parseItem(Cursor cursor) {
        ImsSettingsItem item;
        int id_column             = cursor.getColumnIndex("_id");
        int enablerId_column      = cursor.getColumnIndex("enablerId");
        int keyType_column        = cursor.getColumnIndex("keyType");
        int keyId_column          = cursor.getColumnIndex("keyId");
        int keyName_column        = cursor.getColumnIndex("keyName");
        int dataType_column       = cursor.getColumnIndex("dataType");
        int restart_column        = cursor.getColumnIndex("restart");
        int isDefault_column      = cursor.getColumnIndex("isDefault");
        int value_column          = cursor.getColumnIndex("value");
        int defaultValue_column   = cursor.getColumnIndex("defval");

        item = items.get(Thread.currentThread().getId());
        if (item == null) {
            item = new ImsSettingsItem();
        }
        item.assign(
                cursor.getLong(id_column),
                cursor.getString(enablerId_column),
                cursor.getInt(keyType_column),
                cursor.getInt(keyId_column),
                cursor.getString(keyName_column),
                cursor.getInt(dataType_column),
                cursor.getInt(restart_column) != 0,
                cursor.getInt(isDefault_column) != 0,
                decryptValue(cursor.getString(value_column)),
                decryptValue(cursor.getString(defaultValue_column)));
        return item;
    }

    /**
     * Uses the same column mapping and per-thread reuse as parseItem, but isEncrypted picks the
     * decoding. True uses the AES key and IV; false uses the legacy DES key.
     */
    public static final ImsSettingsItem parseItemWithKey(Cursor cursor, boolean isEncrypted) {
        ImsSettingsItem item;
        int id_column             = cursor.getColumnIndex("_id");
        int enablerId_column      = cursor.getColumnIndex("enablerId");
        int keyType_column        = cursor.getColumnIndex("keyType");
        int keyName_column        = cursor.getColumnIndex("keyName");
        int keyId_column          = cursor.getColumnIndex("keyId");
        int dataType_column       = cursor.getColumnIndex("dataType");
        int restart_column        = cursor.getColumnIndex("restart");
        int isDefault_column      = cursor.getColumnIndex("isDefault");
        int value_column          = cursor.getColumnIndex("value");
        int defaultValue_column   = cursor.getColumnIndex("defval");

        item = items.get(Thread.currentThread().getId());
        if (item == null) {
            item = new ImsSettingsItem();
        }
        item.assign(
                cursor.getLong(id_column),
                cursor.getString(enablerId_column),
                cursor.getInt(keyType_column),
                cursor.getInt(keyId_column),
                cursor.getString(keyName_column),
                cursor.getInt(dataType_column),
                cursor.getInt(restart_column) != 0,
                cursor.getInt(isDefault_column) != 0,
                isEncrypted ? decryptSecureValue(cursor.getString(value_column)) : decryptLegacyValue(cursor.getString(value_column)),
                isEncrypted ? decryptSecureValue(cursor.getString(defaultValue_column)) : decryptLegacyValue(cursor.getString(defaultValue_column)));
        return item;
    }

    /**
     * Returns null or empty input as is. When the AES key or IV is missing, or decryption throws,
     * the input comes back unchanged, so a caller cannot tell plain text from a decoded value.
     */
    public static String decryptValue(String str) {
        if (TextUtils.isEmpty(str)) {
            return str;
        }

        if (cipherKey == null || cipherIv == null) {
            return str;
        }

        String value;
        try {
            value = Crypto.decryptAesToString(str, cipherKey, cipherIv);
        } catch (Exception e) {
            // The raw input is written to the log only when Logger.getLevel() is 2 or lower;
            // otherwise just the failure is logged.
            if (Logger.getLevel() <= 2) {
                Logger.verbose(TAG, "failed to decode string. str=[" + str + "]", e);
            } else {
                Logger.error(TAG, "failed to decode string.", e);
            }
            value = str;
        }

        return value;
    }

    /**
     * Follows exactly the same steps as decryptValue with the same key and IV.
     */
    public static String decryptSecureValue(String str) {
        if (TextUtils.isEmpty(str)) {
            return str;
        }

        if (cipherKey == null || cipherIv == null) {
            return str;
        }

        String value;
        try {
            value = Crypto.decryptAesToString(str, cipherKey, cipherIv);
        } catch (Exception e) {
            if (Logger.getLevel() <= 2) {
                Logger.verbose(TAG, "failed to decode string. str=[" + str + "]", e);
            } else {
                Logger.error(TAG, "failed to decode string.", e);
            }
            value = str;
        }

        return value;
    }

    /**
     * Decodes with the DES legacyKey. It passes the input through unchanged on empty input, a
     * missing key or a failure.
     */
    public static String decryptLegacyValue(String str) {
        if (TextUtils.isEmpty(str)) {
            return str;
        }

        if (legacyKey == null) {
            return str;
        }

        String value;
        try {
            value = Crypto.decryptDesToString(str, legacyKey);
        } catch (Exception e) {
            if (Logger.getLevel() <= 2) {
                Logger.verbose(TAG, "failed to decode string. str=[" + str + "]", e);
            } else {
                Logger.error(TAG, "failed to decode string.", e);
            }
            value = str;
        }

        return value;
    }

    /**
     * Logs every row of the settings table, and only when debug logging is on. Rows go through
     * parseItem, so on a connected thread they reuse the shared scratch item. Each row is logged
     * through toStringFiltered with its isSensitive result.
     */
    public static synchronized void dumpDatabase(final Context context) {
        if (!Logger.isDebugEnabled()) {
            return;
        }
        final ContentResolver resolver = context.getContentResolver();
        final Uri uri = SettingsContract.CONTENT_URI;
        final Cursor cursor = resolver.query(uri, null, null, null, null);

        if (cursor == null) {
            Logger.info(TAG, "No database found. uri=[" + uri + "]");
        } else {
            Logger.debug(TAG, "uri=[" + uri + "]");
            if (cursor.moveToFirst()) {
                do {
                    final ImsSettingsItem item = parseItem(cursor);
                    Logger.debug(TAG, item.toStringFiltered(isSensitive(item)));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * Encrypts with AES using cipherKey and cipherIv. Null or empty input is returned as is. When
     * the key or IV is missing, or encryption throws, the plain text is returned, and callers then
     * store it unencrypted.
     */
    public static String encryptValue(String str) {
        if (TextUtils.isEmpty(str)) {
            return str;
        }

        if (cipherKey == null || cipherIv == null) {
            return str;
        }

        String value;
        try {
            value = Crypto.encryptAesToString(str, cipherKey, cipherIv);
        } catch (Exception e) {
            if (Logger.getLevel() <= 2) {
                Logger.verbose(TAG, "failed to encode string. str=[" + str + "]", e);
            } else {
                Logger.error(TAG, "failed to encode string.", e);
            }
            value = str;
        }

        return value;
    }

    /**
     * Returns the cached instance itself rather than a copy, so a caller that changes it changes
     * the cache. It returns null when caching is off, the key is unregistered or nothing is stored
     * yet.
     */
    private static ImsSettingsItem getCachedItem(String enablerId, int keyId) {
        synchronized (cacheFlags) {
            if (!isCacheEnabled()) {
                return null;
            }

            if (Logger.isDebugEnabled()) {
                Logger.debug(TAG, "getting cached item,enablerId=[" + enablerId + "]" + ",key=[" + keyId + "]");
            }

            if (!hasCacheKey(enablerId, keyId)) {
                if (Logger.isDebugEnabled()) {
                    Logger.debug(TAG, "not cache key,enablerId=[" + enablerId + "]" + ",key=[" + keyId + "]");
                }
                return null;
            }

            SparseArray<ImsSettingsItem> hash = cacheItems.get(enablerId);
            if (hash == null) {
                if (Logger.isDebugEnabled()) {
                    Logger.debug(TAG, "not cached1,enablerId=[" + enablerId + "]" + ",key=[" + keyId + "]");
                }
                return null;
            }
            if (Logger.isDebugEnabled()) {
                ImsSettingsItem item = hash.get(keyId);
                if (item == null) {
                    Logger.debug(TAG, "not cached2,enablerId=[" + enablerId + "]" + ",key=[" + keyId + "]");
                } else {
                    Logger.debug(TAG, "got cached item,enablerId=[" + enablerId + "]" + ",key=[" + keyId + "]" + ",item=[" + item.toStringFiltered(isSensitive(item)) + "]");
                }
            }

            return hash.get(keyId);
        }
    }

    /**
     * Looks up one setting by enabler id and key id, first in the cache and then in the provider.
     * Exactly one matching row yields an item; zero rows, several rows, a null cursor or a
     * RemoteException yield null. Locks are taken class first and then cacheFlags, the same order
     * that updateItem and the reset methods use.
     */
    public static synchronized ImsSettingsItem getItem(final Context context, final String enablerId, final int keyId) {
        final Cursor cursor;
        ImsSettingsItem item;

        item = getCachedItem(enablerId, keyId);
        if (item != null) {
            if (Logger.isDebugEnabled()) {
                Logger.debug(TAG, "getItem,item=[" + item.toStringFiltered(isSensitive(item)) + "]" + ",cached=[" + true + "]");
            }
            return item;
        }

        // A thread that called connect queries through its own client, which can throw
        // RemoteException; other threads use the resolver.
        if (clients.containsKey(Thread.currentThread().getId())) {
            ContentProviderClient client = clients.get(Thread.currentThread().getId());
            try {
                cursor = client.query(
                        SettingsContract.CONTENT_URI,
                        null,
                        "enablerId = ? AND keyId = ?",
                        new String[]{enablerId, Integer.toString(keyId)},
                        null);
            } catch (RemoteException e) {
                Logger.logFailure(TAG, "failed to get setting,"
                        + "enablerId=[" + enablerId + ",keyId=[" + keyId + "]", e);
                return null;
            }
        } else {
            final ContentResolver resolver = context.getContentResolver();
            cursor = resolver.query(
                    SettingsContract.CONTENT_URI,
                    null,
                    "enablerId = ? AND keyId = ?",
                    new String[]{enablerId, Integer.toString(keyId)},
                    null);
        }
        try {
            if (cursor == null) {
                return null;
            }

            final int count = cursor.getCount();
            // Several rows for the same enabler and key are treated as an error rather than
            // picking one of them.
            switch (count) {
                case 0:
                    item = null;
                    Logger.debug(TAG, "item not found. enablerId=[" + enablerId + "], keyId=[" + keyId + "]");
                    break;

                case 1: {
                    cursor.moveToFirst();
                    item = parseItem(cursor);
                    break;
                }

                default:
                    item = null;
                    Logger.warn(TAG, "illegal count. count=[" + count + "]"
                            + ". enablerId=[" + enablerId + "], keyId=[" + keyId + "]");
                    break;
            }

            if (Logger.isDebugEnabled()) {
                if (item == null) {
                    Logger.debug(TAG, "getItem,item=[null]");
                } else {
                    Logger.debug(TAG, "getItem,item=[" + item.toStringFiltered(isSensitive(item)) + "]");
                }
            }

            // The cache keeps its own copy, so later parses on this thread do not alter the cached
            // entry. A null item is not cached, so a missing row is queried again on every call.
            cacheItem(enablerId, keyId, item);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // When the row came from parseItem on a connected thread, this is the shared per-thread
        // object.
        return item;
    }

    /**
     * Returns copies of all rows with restart = 1, in cursor order. A null cursor gives null, and
     * no matching rows give an empty list.
     */
    public static synchronized List<ImsSettingsItem> getRestartItems(final Context context) {
        final ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = resolver.query(SettingsContract.CONTENT_URI, null,
                    "restart = 1",
                    null, null);
            if (cursor == null) {
                return null;
            }

            final int count = cursor.getCount();
            List<ImsSettingsItem> list = new ArrayList<>(count);

            cursor.moveToFirst();
            for (int i = 0; i < count; i++) {
                final ImsSettingsItem item = parseItem(cursor);
                // Copied because parseItem may hand back the same per-thread object for every row.
                list.add(new ImsSettingsItem(item));
                cursor.moveToNext();
            }
            return list;

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Inserts a new row, or refreshes an existing one matched by enabler id and key id. For an
     * existing row only defval and restart are rewritten, and only when they differ; the stored
     * value and isDefault are kept. Returns the row id when a row was inserted or changed, and -1
     * when nothing changed, the insert failed or several rows match.
     */
    public static long saveItem(final Context context, final ImsSettingsItem item) {
        synchronized (ImsSettingsUtils.class) {
            final Cursor cursor;
            ImsSettingsItem newitem = null;
            boolean updated = false;

            int count = 0;
            final ContentResolver resolver = context.getContentResolver();
            cursor = resolver.query(
                    SettingsContract.CONTENT_URI,
                    null,
                    "enablerId = ? AND keyId = ?",
                    new String[]{item.getEnablerId(), Integer.toString(item.getKeyId())},
                    null);
            // A null cursor leaves count at 0, so the method goes on to insert a new row.
            if (cursor != null) {
                count = cursor.getCount();
                switch (count) {
                    case 0: {
                        // Do nothing.
                        break;
                    }

                    case 1: {
                        cursor.moveToFirst();
                        newitem = parseItem(cursor);
                        break;
                    }

                    default: {
                        Logger.warn(TAG, "illegal count. count=[" + count + "]"
                                + ". enablerId=[" + item.getEnablerId() + "], keyId=[" + item.getKeyId() + "]");
                        break;
                    }
                }
                cursor.close();
            }
            // When several rows match, none of them is touched.
            if (count > 1) {
                return -1;
            }

            final Uri uri = SettingsContract.CONTENT_URI;
            ContentValues values;
            long id = -1;
            // newitem is non-null here because a count of 1 went through the parse branch above.
            if (count == 1) {
                values = new ContentValues();
                id = newitem.getId();
                final String prevDefaultValue = newitem.getDefaultValue();
                final String newDefaultValue = item.getDefaultValue();
                final boolean prevRestart = newitem.isRestart();
                final boolean newRestart = item.isRestart();
                // Example: stored defval "a", new defval "b", restart equal on both sides; only
                // defval is written, and the row id is returned.
                if (!TextUtils.equals(prevDefaultValue, newDefaultValue)) {
                    values.put("defval", encryptValue(newDefaultValue));
                    // For sensitive items only the id is logged, never the old or new default.
                    if (isSensitive(item)) {
                        Logger.notice(TAG, "updating default value. id=[" + id + "]");
                    } else {
                        Logger.notice(TAG, "updating default value. id=[" + id + "]"
                                + ", prev=[" + prevDefaultValue + "]->new=[" + newDefaultValue + "]");
                    }
                    updated = true;
                }
                if (prevRestart != newRestart) {
                    values.put("restart", newRestart);
                    if (isSensitive(item)) {
                        Logger.notice(TAG, "updating restart value. id=[" + id + "]");
                    } else {
                        Logger.notice(TAG, "updating restart value. id=[" + id + "]"
                                + ", prev=[" + prevRestart + "]->new=[" + newRestart + "]");
                    }
                    updated = true;
                }

                if (updated) {
                    final Uri newUri = ContentUris.withAppendedId(uri, id);
                    resolver.update(newUri, values, null, null);
                } else {
                    if (isSensitive(item)) {
                        Logger.info(TAG, "skip updating default value. id=[" + id + "]");
                    } else {
                        Logger.info(TAG, "skip updating default value. id=[" + id + "]"
                                + ", defval=[" + prevDefaultValue + "]");
                    }
                    // -1 here means the row exists but nothing was written.
                    id = -1;
                }
            } else {
                if (Logger.isDebugEnabled()) {
                    Logger.debug(TAG, "adding new item. item=[" + item.toStringFiltered(isSensitive(item)) + "]");
                }
                // New rows get every column. value and defval go through encryptValue, so they are
                // stored as plain text when no AES key and IV are set.
                values = new ContentValues();
                values.put("enablerId", item.getEnablerId());
                values.put("keyType",
                        item.getKeyType());
                values.put("keyId", item.getKeyId());
                values.put("keyName",
                        item.getKeyName());
                values.put("dataType",
                        item.getDataType());
                values.put("restart",
                        (item.isRestart()) ? 1 : 0);
                values.put("isDefault",
                        (item.isDefault()) ? 1 : 0);
                values.put("value",
                        encryptValue(item.getValue()));
                values.put("defval",
                        encryptValue(item.getDefaultValue()));

                final Uri newUri = resolver.insert(uri, values);
                if (newUri != null) {
                    id = ContentUris.parseId(newUri);
                    // On success the caller's item is given the new row id.
                    item.setId(id);
                } else {
                    id = -1;
                }
            }
            return id;
        }
    }

    /**
     * Caching is switched on or off globally by DebugFlags and is checked on each cache call.
     */
    private static boolean isCacheEnabled() {
        return DebugFlags.isCacheEnabled();
    }

    /**
     * A key counts as registered when its flag entry exists, whatever its read-only value.
     */
    private static boolean hasCacheKey(String enablerId, int keyId) {
        synchronized (cacheFlags) {
            SparseArray<Boolean> hash = cacheFlags.get(enablerId);
            if (hash != null) {
                return hash.get(keyId) != null;
            }
        }
        return false;
    }

    /**
     * Example: key name S_APP_MILENAGE_K under enabler beagle is sensitive by its name, another
     * key under beagle is not, and any key under an enabler outside exemptEnablerIds is sensitive.
     */
    private static boolean isSensitive(ImsSettingsItem item) {
        if (secureKeyNames.contains(item.getKeyName())) {
            return true;
        }
        if (!exemptEnablerIds.contains(item.getEnablerId())) {
            return true;
        }
        return false;
    }

    /**
     * Passes true for notifyForDescendants, so changes to URIs below the given one also reach the
     * observer.
     */
    public static void registerObserver(Context context, Uri uri, ContentObserver observer) {
        context.getContentResolver().registerContentObserver(uri, true, observer);
    }

    /**
     * Closes and forgets the calling thread's client and scratch item; a thread with no client is
     * left as it is.
     */
    public static synchronized void disconnect(Context context) {
        ContentProviderClient client = clients.get(Thread.currentThread().getId());
        if (client != null) {
            closeClient(client);
            clients.remove(Thread.currentThread().getId());
            items.remove(Thread.currentThread().getId());
        }
    }

    /**
     * Removes one cached item, read-only ones included. Unregistered keys, a missing entry and
     * disabled caching are ignored.
     */
    public static void removeCachedItem(String enablerId, int keyId) {
        synchronized (cacheFlags) {
            if (!isCacheEnabled()) {
                return;
            }

            if (!hasCacheKey(enablerId, keyId)) {
                return;
            }

            SparseArray<ImsSettingsItem> hash = cacheItems.get(enablerId);
            if (hash == null) {
                return;
            }

            if (hash.get(keyId) != null) {
                hash.delete(keyId);
                if (Logger.isDebugEnabled()) {
                    Logger.debug(TAG, "cached item removed,enablerId=[" + enablerId + "]" + ",key=[" + keyId + "]");
                }
            }
        }
    }

    /**
     * Marks every row as default, clears its stored value and returns the updated row count.
     * Afterwards the writable cache entries are dropped, while read-only ones stay.
     */
    public static synchronized int resetAllToDefault(Context context) {
        ContentResolver resolver = context.getContentResolver();

        ContentValues cv = new ContentValues();
        cv.put("isDefault", 1);
        cv.put("value", (String) null);

        final int rows = resolver.update(SettingsContract.CONTENT_URI, cv, null, null);
        clearWritableCache();
        return rows;
    }

    /**
     * Empties the app's default SharedPreferences; commit writes the change synchronously.
     */
    public static void clearPreferences(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor preferenceEditor = preferences.edit();
        preferenceEditor.clear();
        preferenceEditor.commit();
    }

    /**
     * Resets one row by id the same way. An id does not map to a cache key here, so all writable
     * cached items are dropped, not just this one.
     */
    public static synchronized int resetItem(Context context, long id) {
        ContentResolver resolver = context.getContentResolver();

        ContentValues values = new ContentValues();
        values.put("isDefault", 1);
        values.put("value", (String) null);

        Uri uri = ContentUris.withAppendedId(SettingsContract.CONTENT_URI, id);
        final int rows = resolver.update(uri, values, null, null);
        clearWritableCache();
        return rows;
    }

    /**
     * Empties the named private preferences file, writing synchronously through commit.
     */
    public static void clearSharedPreferences(Context context, String name) {
        SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        SharedPreferences.Editor preferenceEditor = preferences.edit();
        preferenceEditor.clear();
        preferenceEditor.commit();
    }
}
