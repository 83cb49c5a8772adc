/*
 * Access point for a non-null PerformanceMonitor; DependencyComponents builds the implementation.
 */
package app.perf.di;

import androidx.annotation.NonNull;

import perf.PerformanceMonitor;

public interface PerfConfigProvider {
  @NonNull
  PerformanceMonitor getPerfConfig();
}
