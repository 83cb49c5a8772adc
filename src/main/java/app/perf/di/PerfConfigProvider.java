package app.perf.di;

import androidx.annotation.NonNull;

import app.perf.monitor.PerformanceMonitor;

/**
 * Exposes the PerformanceMonitor. Implementations must never return null.
 */
public interface PerfConfigProvider {
  @NonNull
  PerformanceMonitor getPerfConfig();
}
