// Stand-in for Firebase Performance's generated FirebasePerformance_Factory (firebase-perf is not
// served), as the vendored perf component graph names it: it hands out the PerformanceMonitor.
package app.perf.monitor;

import di.InstanceProvider;
import perf.PerformanceMonitor;

public final class PerformanceMonitorFactory implements InstanceProvider<PerformanceMonitor> {
    private PerformanceMonitorFactory() {
    }

    public static PerformanceMonitorFactory create(InstanceProvider<?> app, InstanceProvider<?> remoteConfig,
            InstanceProvider<?> installations, InstanceProvider<?> subscriber,
            InstanceProvider<?> remoteConfigManager, InstanceProvider<?> perfConfig,
            InstanceProvider<?> sessionManager) {
        // All seven providers are ignored, and get hands out the shared instance rather than
        // building a monitor from them as the generated factory does.
        return new PerformanceMonitorFactory();
    }

    @Override
    public PerformanceMonitor get() {
        return PerformanceMonitor.getInstance();
    }
}
