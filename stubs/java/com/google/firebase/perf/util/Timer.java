// Stand-in for Firebase Performance's Timer (firebase-perf is not served); d() is the obfuscated
// getDurationMicros(): microseconds since the timer was made.
package com.google.firebase.perf.util;

public class Timer {
    private final long startNanos = System.nanoTime();

    public long d() {
        return (System.nanoTime() - startNanos) / 1000L;
    }
}
