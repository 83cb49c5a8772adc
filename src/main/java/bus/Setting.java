/*
 * Mutable record for one keyed setting: a fixed key plus optional integer, string, header-set and
 * text values, a priority and a callback. Each typed setter stores its value and raises one bit in
 * flags, so that word shows which fields have been set; setFlags replaces it outright. The nested
 * Attribute pairs a code and label with optional header targets, and PriorityComparator orders
 * settings by priority.
 */
package bus;

import sip.header.HeaderField;
import sip.header.IdSetHeader;
import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import sip.SipRequest;

public class Setting {

    /**
     * Fixed at construction; getRequestTimeout returns it.
     */
    private final String key;
    /**
     * Presence bits raised by the setters: bit 0 int, 1 str, 2 obj, 3 alt, 4 extra, 5 hint, 6
     * label, 7 priority. Setting int and label gives 0x41.
     */
    private int flags;
    /**
     * Starts at Integer.MAX_VALUE, so a setting whose priority was never set sorts first under
     * PriorityComparator.
     */
    private int priority;
    private int intValue;
    private String strValue;
    private String altValue;
    private String labelValue;
    private String hintValue;
    private IdSetHeader objValue;

    private String extraValue;
    private Callback callback;

    public Setting(String key) {
        this.key = key;
        this.flags = 0;
        this.priority = Integer.MAX_VALUE;
    }

    public Callback getCallback() {
        return callback;
    }

    public String getConfig() {
        return strValue;
    }

    public String getRequestTimeout() {
        return key;
    }

    public String getRequestSessionId() {
        return altValue;
    }

    /**
     * Returns the presence bits held in flags.
     */
    public int getResponseSessionId() {
        return flags;
    }

    public String getStatusCode() {
        return labelValue;
    }

    public String getT2() {
        return hintValue;
    }

    public IdSetHeader getT1() {
        return objValue;
    }

    public int getTimeout() {
        return priority;
    }

    public int getIntValue() {
        return intValue;
    }

    public String retransmitResponse() {
        return extraValue;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setStrValue(String s) {
        this.strValue = s;
        this.flags |= (1 << 1);
    }

    public void setAltValue(String s) {
        this.altValue = s;
        this.flags |= (1 << 3);
    }

    /**
     * Overwrites all presence bits; any typed setter called later ORs its own bit back in.
     */
    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setLabelValue(String s) {
        this.labelValue = s;
        this.flags |= (1 << 6);
    }

    public void setHintValue(String s) {
        this.hintValue = s;
        this.flags |= (1 << 5);
    }

    public void setObjValue(IdSetHeader idh) {
        this.objValue = idh;
        this.flags |= (1 << 2);
    }

    public void setPriority(int priority) {
        this.priority = priority;
        this.flags |= (1 << 7);
    }

    public void setIntValue(int ival) {
        this.intValue = ival;
        this.flags |= (1 << 0);
    }

    public void setExtraValue(String s) {
        this.extraValue = s;
        this.flags |= (1 << 4);
    }

    public static final class Attribute {
        /**
         * One shared empty set, returned for attributes built without a target.
         */
        private static Set<HeaderField> emptyTargets = new HashSet<>(0);

        private final int code;
        private final String label;
        /**
         * Null unless the three-argument constructor got a non-null target, and then it holds just
         * that one target.
         */
        private Set<HeaderField> targets;

        public Attribute(int code, String label) {
            this.targets = null;
            this.code = code;
            this.label = label;
        }

        public Attribute(int code, String label, HeaderField target) {
            this(code, label);
            if (null != target) {
                this.targets = new HashSet<>(1);
                this.targets.add(target);
            }
        }

        /**
         * Hands out the iterator of an unmodifiable view, so remove() through it throws instead of
         * changing the set.
         */
        public Iterator<HeaderField> targetIterator() {
            if (null == targets) {
                return emptyTargets.iterator();
            }
            Set<HeaderField> smod = Collections.unmodifiableSet(targets);
            return smod.iterator();
        }

        public int getCode() {
            return this.code;
        }

        public String getLabel() {
            return this.label;
        }
    }

    /**
     * Sorts higher priority first: compare returns b minus a, so with priorities 10 and 3 the
     * setting with 10 comes first.
     */
    public static final class PriorityComparator implements Comparator<Setting>, Serializable {

        @Override
        public int compare(Setting a, Setting b) {
            return b.priority - a.priority;
        }
    }

    public interface Callback {
        boolean isAllowed(SipRequest request);
        Attribute resolve(SipRequest request);

        void onAdded(SipRequest request);
        void onRemoved(SipRequest request);
        void onUpdated(SipRequest request, int flags);

        void onCode(int code);
    }
}
