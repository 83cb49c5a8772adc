package app.perf.inject;

import di.Preconditions;
import core.AppInitializer;
import di.InstanceProvider;

/**
 * Provider for the AppInitializer. Each get() rereads it from the component and runs it through
 * Preconditions.requireProvided.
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
    return Preconditions.requireProvided(component.getApp());
  }

  @Override
  public AppInitializer get() {
    return provideApp(component);
  }
}
