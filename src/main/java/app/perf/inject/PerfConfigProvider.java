package app.perf.inject;

import checks.ProvisionChecks;
import di.InstanceProvider;

/**
 * Provider for the perf config. Each get() asks the component again and passes the result through
 * ProvisionChecks.checkProvided.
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
    return ProvisionChecks.checkProvided(component.getPerfConfig());
  }

  @Override
  public com.google.firebase.perf.config.a_2 get() {
    return providePerfConfig(component);
  }
}
