/*
 * Keeps reference-counted wake locks per name and type in a single process-wide instance that
 * createInstance builds and getInstance returns. acquireLimited finds or creates a LockRecord,
 * takes the platform lock only when the count goes from 0 to 1, then increments and optionally
 * caps the count. release decrements and gives up the platform lock only when the count returns to
 * 0, and releaseAll drops every held lock at once. All public instance methods are synchronized on
 * the instance, so the record map and counts change under one monitor.
 */
package util;

import android.content.Context;
import android.os.PowerManager;

import app.locator.SessionCache;

import java.util.HashMap;
import java.util.Map;

public class WakeLockManager {

    /**
     * Stays null until createInstance is called; getInstance returns it as is.
     */
    private static WakeLockManager instance;
    /**
     * When true, every successful acquire or release logs a summary of locks of the same type.
     */
    private static boolean dumpEnabled = true;

    private Context context;
    /**
     * Keyed by lockKey; records are never removed, so a key keeps its record (and platform wake
     * lock) after its count drops to 0.
     */
    private Map<String, LockRecord> locks;

    private WakeLockManager(Context context) {
        Logger.v("WakeLockManager", "create WakeLocker instance");
        this.locks = new HashMap<String, LockRecord>();
        // Stores the application context, not the one passed in, and LockRecord uses it to reach
        // PowerManager.
        this.context = context.getApplicationContext();
    }

    /**
     * インスタンスを生成します。<br>
     * <br>
     * WakeLockManagerを利用する前に、任意のタイミングで呼び出して下さい。
     *
     * @param context アプリケーションコンテキスト
     * @return WakeLockManagerクラスのインスタンス
     */
    public static WakeLockManager createInstance(Context context) {
        // Only the first call builds the instance; later calls ignore their context and return the
        // existing one.
        if (instance == null) {
            instance = new WakeLockManager(context);
        }
        return instance;
    }

    private static final String typeName(int type) {
        switch (type) {
            case 0:
                return "TYPE_PARTIAL";
            case 1:
                return "TYPE_PROXIMITY_SCREEN_OFF";

            default:
                return "TYPE_<UNKNOWN(" + type + ")>";
        }
    }

    /**
     * Returns -1 for any type other than 0 or 1, and every public method treats a negative result
     * as an invalid type.
     */
    private static final int toWakeLockFlags(int type) {
        switch (type) {
            case 0:
                return PowerManager.PARTIAL_WAKE_LOCK;
            case 1:
                return PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK;

            default:
                return -1;
        }
    }

    private String lockKey(String name, int type) {
        // E.g. "gps" with type 0 gives "gps$0", so one name used with both types gets two
        // independent records.
        return name + "$" + type;
    }

    private void dumpLocks(int type) {
        // The emptiness test covers the whole map, so a map holding only other types still logs
        // total=[0] for this type.
        if (locks.isEmpty()) {
            Logger.v("WakeLockManager", "dump: no active wakelocks");
        } else {
            StringBuffer sb = new StringBuffer();
            int totalLockCount = 0;
            for (LockRecord holder : locks.values()) {
                if (holder.type == type) {
                    sb.append("[").append(holder.name).append("]=[").append(holder.count).append("], ");
                    totalLockCount += holder.count;
                }
            }
            // Logs at info level only when more than one acquisition of this type is outstanding.
            if (totalLockCount > 1) {
                Logger.i("WakeLockManager",
                        "dump: total=[" + totalLockCount + "]; " + sb.toString() + "type=[" + typeName(type) + "]");
            } else {
                Logger.v("WakeLockManager",
                        "dump: total=[" + totalLockCount + "]; " + sb.toString() + "type=[" + typeName(type) + "]");
            }
        }
    }

    /**
     * The platform lock is acquired only on the 0 to 1 transition and released only on the 1 to 0
     * one, so it is held at most once however high count goes.
     */
    class LockRecord {
        String name;
        int type;
        int count;
        PowerManager.WakeLock wakeLock;

        public LockRecord(String name, int type) {
            this.name = name;
            this.type = type;
            this.count = 0;
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            this.wakeLock = pm.newWakeLock(toWakeLockFlags(type), name);
        }

        public void acquire() {
            // The value of this session cache entry is read before the acquire and written back in
            // finally, whether or not acquiring throws.
            ValueHolder holder = (ValueHolder) SessionCache.getEntry(17);
            if (holder == null) {
                holder = new ValueHolder();
            }
            Object old = holder.get();
            try {
                // Recreates the platform lock with the same flags and tag if none is present.
                if (wakeLock == null) {
                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    wakeLock = pm.newWakeLock(toWakeLockFlags(type), name);
                }
                wakeLock.acquire();
            } finally {
                holder.set(old);
            }
        }

        public void release() {
            // Only logs; the release call below runs regardless.
            if (!wakeLock.isHeld()) {
                Logger.w("WakeLockManager", "releasing lock is not held. type=[" + typeName(type) + "]");
            }
            wakeLock.release();
        }

        @Override
        public String toString() {
            return new StringBuffer().append("name=[").append(name).append("], type=[").append(typeName(type)).append("], count=[").append(count).append("]").toString();
        }
    }

    /**
     * WakeLockManagerの取得
     *
     * @return WakeLockインスタンス<br>
     * インスタンス未生成の場合はnull
     */
    public static WakeLockManager getInstance() {
        // Returns null with a warning until createInstance has run.
        if (instance == null) {
            Logger.w("WakeLockManager", "getInstance: createInstance is not called yet.");
        }
        return instance;
    }

    /**
     * WakeLockの取得<br>
     * ロックタグとロックタイプが同一のWakeLockをこのメソッドで複数回取得可能です。
     * その回数に合わせて，同一条件のWakeLockをリリースする必要があります。
     *
     * @param name 一意となるロックタグ
     * @param type ロックタイプ
     * @return 成功した場合true
     */
    public synchronized boolean acquire(String name, int type) {
        // A cap of -1 disables the limit, because the cap is applied only when maxLockCount is
        // above 0.
        return acquireLimited(name, type, -1);
    }

    /**
     * WakeLockの取得<br>
     * ロックタグとロックタイプが同一のWakeLockをこのメソッドで複数回取得可能です。
     * その回数に合わせて，同一条件のWakeLockをリリースする必要があります。
     *
     * @param name         一意となるロックタグ
     * @param type         ロックタイプ
     * @param maxLockCount 取得上限回数
     * @return 成功した場合true
     */
    public synchronized boolean acquireLimited(String name, int type, int maxLockCount) {

        // An invalid type returns false before any record is created.
        if (toWakeLockFlags(type) < 0) {
            Logger.w("WakeLockManager", "invalid type. type=[" + typeName(type) + "]");
            return false;
        }

        String key = lockKey(name, type);
        LockRecord lockRecord = locks.get(key);
        if (lockRecord == null) {
            lockRecord = new LockRecord(name, type);
            locks.put(key, lockRecord);
        }

        // Only the first outstanding acquisition takes the platform lock; later ones just raise
        // count.
        if (lockRecord.count == 0) {
            Logger.i("WakeLockManager", "acuqire lock. " + lockRecord);
            lockRecord.acquire();
        }

        lockRecord.count++;

        // E.g. cap 2 and count 2: the next call raises count to 3, it is set back to 2, and the
        // call still returns true, so one release then no longer balances that acquire.
        if (maxLockCount > 0 && lockRecord.count > maxLockCount) {
            Logger.w("WakeLockManager", "too many acquire. " + lockRecord + ", maxCount=[" + maxLockCount + "]");
            lockRecord.count = maxLockCount;
        } else {
            Logger.d("WakeLockManager", "increment count. " + lockRecord + ", maxCount=[" + maxLockCount + "]");
        }

        if (dumpEnabled) {
            dumpLocks(type);
        }

        return true;
    }

    /**
     * WakeLockの保持状態を参照します。
     *
     * @param name 一意となるロックタグ
     * @param type ロックタイプ
     * @return WakeLockを保持中の場合true，
     */
    public synchronized boolean isHeld(String name, int type) {

        if (toWakeLockFlags(type) < 0) {
            Logger.w("WakeLockManager", "invalid type. type=[" + typeName(type) + "]");
            return false;
        }

        String key = lockKey(name, type);
        LockRecord lockRecord = locks.get(key);
        // Reports from the counter, not from the platform lock's own state.
        return (lockRecord != null) && (lockRecord.count > 0);
    }

    /**
     * WakeLockの解放
     *
     * @param name 一意となるロックタグ
     * @param type ロックタイプ
     * @return 成功した場合true
     */
    public synchronized boolean release(String name, int type) {
        if (toWakeLockFlags(type) < 0) {
            Logger.w("WakeLockManager", "invalid type. type=[" + typeName(type) + "]");
            return false;
        }

        String key = lockKey(name, type);
        LockRecord lockRecord = locks.get(key);
        // A missing record or zero count returns false without changing anything; the log then
        // shows null for a missing record.
        if ((lockRecord == null) || (lockRecord.count <= 0)) {
            Logger.i("WakeLockManager", "skipped release request. " + lockRecord);
            return false;
        }

        // E.g. count 2 becomes 1 and the lock stays held; count 1 becomes 0 and the platform lock
        // is released.
        if (--lockRecord.count == 0) {
            if (lockRecord.wakeLock != null) {
                Logger.i("WakeLockManager", "release lock. " + lockRecord);
                lockRecord.release();
            }
        }

        Logger.d("WakeLockManager", "decrement count. " + lockRecord);

        if (dumpEnabled) {
            dumpLocks(type);
        }

        return true;
    }

    /**
     * 取得している全てのWakeLockの解放
     */
    public synchronized void releaseAll() {

        Logger.i("WakeLockManager", "releaseAll");

        // Counts are zeroed but records stay, so a later acquire on the same key takes the
        // platform lock again.
        for (LockRecord lockRecord : locks.values()) {
            if (lockRecord.count != 0) {
                Logger.i("WakeLockManager", "releaseAll: " + lockRecord);
                lockRecord.release();
                lockRecord.count = 0;
            }
        }
    }
}
