/*
 * Supplies the RemoteConfigManager to the injection graph. Each get() calls the static provide
 * method, which reads the manager from the component again and passes it through
 * Preconditions.requireProvided, so nothing is cached here.
 */
package app.perf.inject;

import com.google.firebase.perf.config.RemoteConfigManager;

import di.Preconditions;
import di.InstanceProvider;

public final class RemoteConfigManagerProvider implements InstanceProvider {
  private final PerfComponent component;

  public RemoteConfigManagerProvider(PerfComponent component) {
    this.component = component;
  }

  public static RemoteConfigManagerProvider create(PerfComponent component) {
    return new RemoteConfigManagerProvider(component);
  }

  public static RemoteConfigManager provideRemoteConfigManager(
      PerfComponent component) {
    return Preconditions.requireProvided(component.getRemoteConfigManager());
  }

  @Override
  public RemoteConfigManager get() {
    return provideRemoteConfigManager(component);
  }
}
