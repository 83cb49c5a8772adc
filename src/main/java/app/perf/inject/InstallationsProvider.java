package app.perf.inject;

import di.Preconditions;
import di.InstanceProvider;
import installations.InstallationsService;

/**
 * Provider for the InstallationsService. Nothing is cached: every get() asks the component and
 * passes the result through Preconditions.requireProvided.
 */
public final class InstallationsProvider implements InstanceProvider {
  private final PerfComponent component;

  public InstallationsProvider(PerfComponent component) {
    this.component = component;
  }

  public static InstallationsProvider create(PerfComponent component) {
    return new InstallationsProvider(component);
  }

  public static InstallationsService provideInstallations(PerfComponent component) {
    return Preconditions.requireProvided(component.getInstallations());
  }

  @Override
  public InstallationsService get() {
    return provideInstallations(component);
  }
}
