/*
 * Decides, from the spec table, whether a given engine type sends DTMF as RFC 2833 telephone
 * events or uses the engine's other method.
 */
package device;

import bus.SpecTable;

/**
 * Facts about the local device's signalling spec that the media engine needs.
 */
public final class LocalInfo {

    private LocalInfo() {
    }

    /**
     * Whether DTMF goes out as RFC 2833 telephone events for the given spec (engine type). Every
     * spec with signalling does; only SPEC_NONE falls back to the engine's other outband method.
     */
    public static boolean usesRfc2833Dtmf(int spec) {
        return SpecTable.getSpecBase(spec) != SpecTable.SPEC_NONE;
    }
}
