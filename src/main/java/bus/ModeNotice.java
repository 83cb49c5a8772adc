/*
 * Framework-sourced notice with event code 9, carrying a single mode value.
 */
package bus;

public class ModeNotice extends MessageEvent {
    private int mode;

    public ModeNotice(int mode) {
        super(9, "framework", null);
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }
}
