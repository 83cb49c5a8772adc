/*
 * Fixed transport timing profile chosen by mode name, "rfc3261" or "3gpp", each giving its own set
 * of constant getter values.
 */
package bus;

public class TransportProfile {

    /**
     * Holds only 0 (rfc3261) or 1 (3gpp), because the private constructor is reached only from of;
     * the getters' -1 branches are therefore never taken.
     */
    private int mode;
    private int value;

    private TransportProfile(int mode, int value) {
        this.mode = mode;
        this.value = value;
    }

    /**
     * Names are matched exactly and case-sensitively; any other name, or null, returns null, so
     * callers must check the result.
     */
    public static TransportProfile of(String mode, int value) {
        if ("rfc3261".equals(mode)) {
            return new TransportProfile(0, value);
        }
        if ("3gpp".equals(mode)) {
            return new TransportProfile(1, value);
        }
        return null;
    }

    /**
     * Every reserve getter returns 0 in both modes.
     */
    public int getReserveA() {
        return 0;
    }

    public int getBitrate() {
        switch (mode) {
            case 0:
                return 32000;
            case 1:
                return 128000;
            default:
                return -1;
        }
    }

    public int getReserveC() {
        return 0;
    }

    public int getReserveD() {
        return 0;
    }

    public int getReserveE() {
        return 0;
    }

    public int getReserveG() {
        return 0;
    }

    /**
     * The 3gpp delay, window and timeout (2000, 16000, 17000) equal FrameworkConfig's T1, T2 and
     * T4 defaults; rfc3261 uses 500, 4000 and 5000.
     */
    public int getDelay() {
        switch (mode) {
            case 0:
                return 500;
            case 1:
                return 2000;
            default:
                return -1;
        }
    }

    public int getWindow() {
        switch (mode) {
            case 0:
                return 4000;
            case 1:
                return 16000;
            default:
                return -1;
        }
    }

    public int getTimeout() {
        switch (mode) {
            case 0:
                return 5000;
            case 1:
                return 17000;
            default:
                return -1;
        }
    }
}
