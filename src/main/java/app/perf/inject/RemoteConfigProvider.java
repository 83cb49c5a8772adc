/*
 * Supplies the remote config DeferredProvider, not the value it wraps. get() rereads the same
 * stored provider from the component on each call and passes it through
 * Preconditions.requireProvided, leaving resolution to callers.
 */
package app.perf.inject;

import di.Preconditions;
import di.InstanceProvider;
import inject.DeferredProvider;

public final class RemoteConfigProvider implements InstanceProvider {
  private final PerfComponent component;

  public RemoteConfigProvider(PerfComponent component) {
    this.component = component;
  }

  public static RemoteConfigProvider create(PerfComponent component) {
    return new RemoteConfigProvider(component);
  }

  public static DeferredProvider<com.google.firebase.remoteconfig.c> provideRemoteConfig(
      PerfComponent component) {
    return Preconditions.requireProvided(component.getRemoteConfig());
  }

  @Override
  public DeferredProvider<com.google.firebase.remoteconfig.c> get() {
    return provideRemoteConfig(component);
  }
}
