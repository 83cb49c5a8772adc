/*
 * Exposes a performance trace through the ValueHolder get/set pair: get starts a new trace named
 * "WakeLock_acquire", and handing that same object back to set stops it.
 */
package app.analytics;

import com.google.firebase.perf.metrics.Trace;

import perf.PerformanceMonitor;

import util.ValueHolder;

public class PerfTraceHelper extends ValueHolder {
    @Override
    public Object get() {
        return startTrace("WakeLock_acquire");
    }

    @Override
    public void set(Object obj) {
        if (obj instanceof Trace) {
            ((Trace) obj).stop();
        }
    }

    public Object startTrace(String name) {
        Trace trace = PerformanceMonitor.getInstance().newTrace(name);
        trace.start();
        return trace;
    }
}
