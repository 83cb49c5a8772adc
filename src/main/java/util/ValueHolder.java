/*
 * Value holder whose get returns null every time and whose set keeps nothing.
 */
package util;

public class ValueHolder {

    public Object get() {
        return null;
    }

    public void set(Object object) {

    }
}
