// Stand-in for Firebase Performance's FirebasePerformance, under the name the app imports
// (firebase-perf is not served by Maven Central): one instance, a collection switch and traces.
package perf;

import com.google.firebase.perf.metrics.Trace;

public class PerformanceMonitor {
    private static final PerformanceMonitor INSTANCE = new PerformanceMonitor();
    private volatile boolean collectionEnabled = true;

    public static PerformanceMonitor getInstance() {
        return INSTANCE;
    }

    /** Creates and starts a trace. */
    public static Trace startTrace(String name) {
        Trace trace = getInstance().newTrace(name);
        trace.start();
        return trace;
    }

    public Trace newTrace(String name) {
        return new Trace(name);
    }

    public void setPerformanceCollectionEnabled(boolean enabled) {
        // The flag is stored, but nothing here reads it; in Firebase Performance this switch also
        // stops collection and is persisted.
        collectionEnabled = enabled;
    }
}
