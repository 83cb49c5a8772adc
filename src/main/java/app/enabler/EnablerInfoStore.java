/*
 * Keeps per-enabler settings in the private "enablerInfo" SharedPreferences file and rebuilds
 * Setting objects from it. The ids live in one space-separated "enablers" string, and each id owns
 * keys named id plus a "%" suffix: one per field and one for a change-flags bitmask. store writes
 * only the fields that changed and records which ones in %flags. After startWatching, a write to a
 * %flags key makes the listener look that enabler up with find and pass it to the ItemListener
 * from setListener. entries, getDomain, getState and getAddress build sorted or joined views over
 * the enabled entries.
 */
package app.enabler;

import android.content.Context;
import android.content.SharedPreferences;

import app.locator.AppConfig;
import bus.ConfigManager;
import bus.FrameworkCore;
import bus.Setting;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import app.sip.util.Parsable;
import sip.header.IdSetHeader;
import parser.ParseException2;
import util.Logger;

public class EnablerInfoStore implements ConfigManager, Parsable {

    private static final String BASE_URL = AppConfig.baseUrl;

    private static final String TAG = "EnablerInfoPreference";

    private SharedPreferences prefs;

    /**
     * Turns preference writes into ItemListener callbacks, but only for keys whose last part is
     * %flags.
     */
    private class PreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            Logger.info(TAG, "onSharedPreferenceChanged; key=[" + key + "]");
            if (key == null) return;
            int x = key.lastIndexOf("%");
            if (x < 0) {
                Logger.debug(TAG, "onSharedPreferenceChanged; skip event. key=[" + key + "]");
                return;
            }
            String enablerId = key.substring(0, x);
            // The suffix keeps its '%', which is why it is compared with "%flags".
            String type = key.substring(x);
            if (!"%flags".equals(type)) {
                Logger.debug(TAG, "onSharedPreferenceChanged; skip event. key=[" + key + "]");
                return;
            }

            // Reacting only to %flags means each store call that changed something is reported
            // once, not once per field. After delete, find returns null for the id, and that null
            // is what the listener receives.
            Setting setting = EnablerInfoStore.this.find(enablerId);
            if (EnablerInfoStore.this.listener != null) {
                EnablerInfoStore.this.listener.onItem(setting);
            } else {
                Logger.warn(TAG, "onSharedPreferenceChanged; no listener found");
            }
        }
    }
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly, and reset
     * must unregister this same object.
     */
    private PreferenceListener changeListener = new PreferenceListener();
    private ConfigManager.ItemListener listener;

    public EnablerInfoStore(Context context) {
        this(context, true);
    }

    private EnablerInfoStore(Context context, boolean init) {
        prefs = context.getSharedPreferences("enablerInfo", Context.MODE_PRIVATE);
        if (init) {
            String s = prefs.getString("copyright", null);
            if (s == null) {
                Logger.info(TAG, "creating pref file");
                SharedPreferences.Editor e = prefs.edit();
                e.putString("copyright", "Example Software Inc.");
                e.putString("enablers", "");
                e.commit();
            }
        }
        dumpAll();
    }

    private void dumpAll() {
        Logger.verbose(TAG, "dumpAll");
        Map m = prefs.getAll();
        Set s = m.keySet();
        Iterator iie = s.iterator();
        while(iie.hasNext()) {
            String k = (String)iie.next();
            Object v = m.get(k);
            Logger.verbose(TAG, "key=[" + k + "], value=[" + v + "]");
        }
    }

    /**
     * Treats two nulls as equal, so store does not mark a field changed when it is absent both in
     * the file and in the Setting.
     */
    private static boolean equalsNullable(String a, String b) {
        if (a == null) {
            return b == null;
        }
        return a.equals(b);
    }

    @Override
    public void register(FrameworkCore api) {
    }

    @Override
    public Setting find(String enablerId) {
        String s = prefs.getString("enablers", null);
        // Tests membership in the space-separated list. store builds it as " a b", and padding
        // gives " a b ", so searching for " a " cannot match a longer id such as "ab".
        int x = (s + " ").indexOf(" " + enablerId + " ");
        if (x < 0) {
            return null;
        }

        Setting setting = new Setting(enablerId);
        // Missing keys default to 0 for state and flags and to Integer.MAX_VALUE for order.
        setting.setIntValue(prefs.getInt(enablerId + "%stat", 0));

        String d1 = prefs.getString(enablerId + "%disp", null);
        if (d1 != null) {
            setting.setStrValue(d1);
        }
        String d2 = prefs.getString(enablerId + "%sip", null);
        if (d2 != null) {
            try {
                // The stored text is the toString of the header that store saved. If it fails to
                // parse, the error is logged and the Setting is returned without a method set.
                setting.setObjValue(new IdSetHeader(d2));
            } catch (ParseException2 e) {
                Logger.error(TAG, "failed to parse SIP method set", e);
            }
        }
        String d3 = prefs.getString(enablerId + "%ftags", null);
        if (d3 != null) {
            setting.setAltValue(d3);
        }
        String d4 = prefs.getString(enablerId + "%tinfo", null);
        if (d4 != null) {
            setting.setExtraValue(d4);
        }
        String d5 = prefs.getString(enablerId + "%icsi", null);
        if (d5 != null) {
            setting.setHintValue(d5);
        }
        String d6 = prefs.getString(enablerId + "%iari", null);
        if (d6 != null) {
            setting.setLabelValue(d6);
        }
        setting.setPriority(prefs.getInt(enablerId + "%order", Integer.MAX_VALUE));
        setting.setFlags(prefs.getInt(enablerId + "%flags", 0));
        return setting;
    }

    @Override
    public void setListener(ConfigManager.ItemListener l) {
        this.listener = l;
    }

    @Override
    public Set<String> names() {
        String s = prefs.getString("enablers", null);
        if (s == null) {
            return null;
        }
        // StringTokenizer splits on whitespace, so the leading space that store adds yields no
        // empty name, and repeated ids collapse in the set.
        StringTokenizer tokens = new StringTokenizer(s);
        Set<String> names = new HashSet<String>();
        while (tokens.hasMoreTokens()) {
            names.add(tokens.nextToken());
        }
        return names;
    }

    @Override
    public boolean store(Setting r) {
        boolean recorded = false;
        // All keys for this Setting are stored under the id returned by getRequestTimeout.
        String enablerId = r.getRequestTimeout();
        SharedPreferences.Editor e = prefs.edit();
        int flags = 0;
        String names = prefs.getString("enablers", "");
        int x = (names + " ").indexOf(" " + enablerId + " ");
        if(x < 0) {
            // A new id is appended as " id", so storing "a" and then "b" gives " a b"; find, names
            // and delete all rely on this leading-space form.
            String newNames = names + " ";
            e.putString("enablers", newNames + enablerId);
            Logger.info(TAG, "adding new enabler. enablerId=[" + enablerId + "]");
            recorded = true;
        }
        else {
            Logger.debug(TAG, "updating existing enabler. enablerId=[" + enablerId + "]");
        }


        // Each field below follows the same pattern. The stored value is compared with the
        // Setting's; on a difference, the new value is staged, that field's bit is set in flags
        // and the call is marked as recorded.
        int old = prefs.getInt(enablerId + "%stat", 0);
        int value = r.getIntValue();
        if (old != value) {
            Logger.info(TAG, "updating state. enablerId=[" + enablerId + "], old=[" + old + "], new=[" + value + "]");
            e.putInt(enablerId + "%stat", value);
            flags |= 1;
            recorded = true;
        }

        String ddisp = prefs.getString(enablerId + "%disp", null);
        String value1 = r.getConfig();
        if (!equalsNullable(ddisp, value1)) {
            Logger.info(TAG, "updating display. enablerId=[" + enablerId + "], old=[" + ddisp + "], new=[" + value1 + "]");
            e.putString(enablerId + "%disp", value1);
            flags |= 2;
            recorded = true;
        }
        String d1 = prefs.getString(enablerId + "%sip", null);
        // The method set is saved as the header's text, which find parses back into an
        // IdSetHeader.
        String value2 = (r.getT1() == null) ? null : r.getT1().toString();
        if (!equalsNullable(d1, value2)) {
            Logger.info(TAG, "updating methods. enablerId=[" + enablerId + "], old=[" + d1 + "], new=[" + value2 + "]");
            e.putString(enablerId + "%sip", value2);
            flags |= 4;
            recorded = true;
        }

        String d2 = prefs.getString(enablerId + "%ftags", null);
        String value3 = r.getRequestSessionId();
        if (!equalsNullable(d2, value3)) {
            Logger.info(TAG, "updating feature-tags. enablerId=[" + enablerId + "], old=[" + d2 + "], new=[" + value3 + "]");
            e.putString(enablerId + "%ftags", value3);
            flags |= 8;
            recorded = true;
        }

        String old1 = prefs.getString(enablerId + "%tinfo", null);
        String value4 = r.retransmitResponse();
        if (!equalsNullable(old1, value4)) {
            Logger.info(TAG, "updating term-info. enablerId=[" + enablerId + "], old=[" + old1 + "], new=[" + value4 + "]");
            e.putString(enablerId + "%tinfo", value4);
            flags |= 0x10;
            recorded = true;
        }

        String oldinfo = prefs.getString(enablerId + "%icsi", null);
        String value5 = r.getT2();
        if (!equalsNullable(oldinfo, value5)) {
            Logger.info(TAG, "updating ICSI. enablerId=[" + enablerId + "], old=[" + oldinfo + "], new=[" + value5 + "]");
            e.putString(enablerId + "%icsi", value5);
            flags |= 0x20;
            recorded = true;
        }

        String oldUri = prefs.getString(enablerId + "%iari", null);
        String value6 = r.getStatusCode();
        if (!equalsNullable(oldUri, value6)) {
            Logger.info(TAG, "updating IARI. enablerId=[" + enablerId + "], old=[" + oldUri + "], new=[" + value6 + "]");
            e.putString(enablerId + "%iari", value6);
            flags |= 0x40;
            recorded = true;
        }

        // Unlike in find, an absent order reads as -1 here, so a first store writes %order unless
        // the new order is also -1.
        int oldOrder = prefs.getInt(enablerId + "%order", -1);
        int newOrder = r.getTimeout();
        if (oldOrder != newOrder) {
            Logger.info(TAG, "updating order. enablerId=[" + enablerId + "], old=[" + oldOrder + "], new=[" + newOrder + "]");
            e.putInt(enablerId + "%order", newOrder);
            flags |= 0x80;
            recorded = true;
        }

        // flags has one bit per changed field: 1 state, 2 display, 4 methods, 8 feature tags, 0x10
        // term info, 0x20 ICSI, 0x40 IARI and 0x80 order. For example, changing only display and
        // order writes 0x82 (130). Because it is written only when nonzero, an unchanged store
        // keeps the old %flags and sends no %flags change to the listener.
        if (flags != 0) {
            Logger.info(TAG, "updating flags. enablerId=[" + enablerId + "], flags=[" + flags + "]");
            e.putInt(enablerId + "%flags", flags);
        }
        else {
            Logger.info(TAG, "no updates. enablerId=[" + enablerId + "]");
        }

        // One commit covers the list and every field. The result is true when the id was new or
        // any field changed.
        e.commit();
        return recorded;
    }

    @Override
    public String getDomain() {
        StringBuffer b = new StringBuffer();
        // Joins the feature-tag strings of enabled entries with commas in entries order; "x" and
        // "y" give "x,y" once the trailing comma is removed.
        for (Setting entry : entries(true)) {
            if (entry.getRequestSessionId() != null) {
                b.append(entry.getRequestSessionId());
                b.append(",");
            }
        }
        if (b.length() > 1) {
            b.deleteCharAt(b.length() - 1);
        }
        return b.toString();
    }

    @Override
    public boolean delete(String enablerId) {
        boolean done = false;

        final String NAME = "enablers";
        try {
            Logger.info(TAG, "deleting enabler. enablerId=[" + enablerId + "]");
            String enablerList = prefs.getString(NAME, null);
            // indexOf finds the space before the id, so adding 1 makes pos the index of the id's
            // first character. pos is 0 when the id is absent, and then nothing changes.
            int pos = (enablerList + " ").indexOf(" " + enablerId + " ") + 1;
            if (pos > 0) {
                // Drops the id and the space before it: deleting "a" from " a b" (pos 1, pos2
                // 2) leaves " b".
                int pos2 = pos + enablerId.length();
                String newList = enablerList.substring(0, pos - 1) + enablerList.substring(pos2);
                Logger.info(TAG, "updating enablers. old=[" + enablerList + "], new=[" + newList + "]");
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(NAME, newList);
                // All nine per-enabler keys are removed in the same commit as the list update.
                editor.remove(enablerId + "%stat");
                editor.remove(enablerId + "%disp");
                editor.remove(enablerId + "%sip");
                editor.remove(enablerId + "%ftags");
                editor.remove(enablerId + "%tinfo");
                editor.remove(enablerId + "%icsi");
                editor.remove(enablerId + "%iari");
                editor.remove(enablerId + "%order");
                editor.remove(enablerId + "%flags");
                editor.commit();
                done = true;
            }
        } catch (Exception e) {
            // Any exception is logged and reported as false rather than thrown.
            Logger.error(TAG, "failed to remove enabler. enablerId=[" + enablerId + "]", e);
        }
        return done;
    }

    @Override
    public void startWatching() {
        Logger.info(TAG, "start watch");
        // Until this is called, changes to the file reach no ItemListener; reset undoes it.
        prefs.registerOnSharedPreferenceChangeListener(changeListener);
    }

    @Override
    public Set<Setting> entries(boolean onlyEnabled) {
        // Sorted by Setting.PriorityComparator. As in any TreeSet, of two entries the comparator
        // ranks equal, only the first added is kept.
        Set<Setting> entries = new TreeSet<Setting>(new Setting.PriorityComparator());
        Set<String> names = names();
        if (names != null) {
            for (String name : names) {
                Setting x = find(name);
                // With onlyEnabled, only entries whose state value is 1 are kept.
                if (onlyEnabled && (x.getIntValue() != 1)) {
                    continue;
                }
                entries.add(find(name));
            }
        }
        return entries;
    }

    @Override
    public IdSetHeader getState() {
        // Merges the method codes of every enabled entry into one new header.
        IdSetHeader requestCodes = new IdSetHeader();
        for (Setting entry : entries(true)) {
            requestCodes.addAllCodes(entry.getT1());
        }
        return requestCodes;
    }

    @Override
    public String getAddress() {
        StringBuffer b = new StringBuffer();
        for (Setting entry : entries(true)) {
            // entries(true) already filters out disabled entries; this also skips entries without
            // term info and joins the rest with single spaces.
            if ((entry.getIntValue() != 1) || (entry.retransmitResponse() == null)) {
                continue;
            }
            b.append(entry.retransmitResponse());
            b.append(" ");
        }
        if (b.length() > 1) {
            b.deleteCharAt(b.length() - 1);
        }
        return b.toString();
    }

    @Override
    public void reset() {
        Logger.info(TAG, "stop watch");
        // Stops the change callbacks and leaves the stored data untouched.
        prefs.unregisterOnSharedPreferenceChangeListener(changeListener);
    }
}
