/*
 * Unchecked exception storing a string key and an int code, with no message.
 */
package bus;

public class KeyedException extends RuntimeException {
    private int code;
    private String key;

    public KeyedException(String str, int type) {
        this.key = str;
        this.code = type;
    }
}
