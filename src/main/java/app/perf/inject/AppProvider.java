package app.perf.inject;

import checks.ProvisionChecks;
import core.AppInitializer;
import di.InstanceProvider;

/**
 * Provider for the AppInitializer. Each get() rereads it from the component and runs it through
 * ProvisionChecks.checkProvided.
 */
public final class AppProvider implements InstanceProvider {
  private final PerfComponent component;

  public AppProvider(PerfComponent component) {
    this.component = component;
  }

  public static AppProvider create(PerfComponent component) {
    return new AppProvider(component);
  }

  public static AppInitializer provideApp(PerfComponent component) {
    return ProvisionChecks.checkProvided(component.getApp());
  }

  @Override
  public AppInitializer get() {
    return provideApp(component);
  }
}
