package app.perf.inject;

import di.Preconditions;
import di.InstanceProvider;

/**
 * Provider for the perf config. Each get() asks the component again and passes the result through
 * Preconditions.requireProvided.
 */
public final class PerfConfigProvider implements InstanceProvider {
  private final PerfComponent component;

  public PerfConfigProvider(PerfComponent component) {
    this.component = component;
  }

  public static PerfConfigProvider create(PerfComponent component) {
    return new PerfConfigProvider(component);
  }

  public static com.google.firebase.perf.config.a_2 providePerfConfig(
      PerfComponent component) {
    return Preconditions.requireProvided(component.getPerfConfig());
  }

  @Override
  public com.google.firebase.perf.config.a_2 get() {
    return providePerfConfig(component);
  }
}
