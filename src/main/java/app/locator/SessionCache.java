/*
 * A static HashMap keyed by slot number, with every access guarded by the class lock. get, put and
 * clear are each atomic, but a get followed by a put is not. get and put delegate to getEntry and
 * putEntry, and clear empties every slot at once.
 */
package app.locator;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide table of shared objects under numbered slots. Each process holds its own table.
 * Slots in use: 1 IMS service resolver, 2 call service resolver, 3/7/14/15 boolean flags,
 * 4 unused, 5 pending dial intent, 16 current call context, 8 call record writer, 9 call log
 * store, 10 AppConfig (intent provider), 11-13 VoIP settings, settings adapter and retry policy,
 * 17 performance trace.
 * Null values are allowed; an empty slot reads as null.
 */
public final class SessionCache {

    private static final Map<Integer, Object> entries = new HashMap<Integer, Object>();

    private SessionCache() {
    }

    public static synchronized Object getEntry(int key) {
        return entries.get(key);
    }

    public static synchronized void putEntry(int key, Object value) {
        entries.put(key, value);
    }

    public static Object get(int key) {
        return getEntry(key);
    }

    public static void put(int key, Object value) {
        putEntry(key, value);
    }

    public static synchronized void clear() {
        entries.clear();
    }
}
