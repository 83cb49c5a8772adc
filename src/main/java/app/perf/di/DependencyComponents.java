package app.perf.di;

import com.google.firebase.perf.config.RemoteConfigManager;
import com.google.firebase.perf.session.SessionManager;

import app.core.AppInitializer;

import app.deferred.DeferredProvider;

import app.di.internal.CachingProvider;
import app.di.internal.Checks;
import app.di.provider.InstanceProvider;

import app.installations.Installations;

import app.perf.inject.AppProvider;
import app.perf.inject.InstallationsProvider;
import app.perf.inject.PerfComponent;
import app.perf.inject.PerfSettingsProvider;
import app.perf.inject.RemoteConfigManagerProvider;
import app.perf.inject.RemoteConfigProvider;
import app.perf.inject.SessionManagerProvider;
import app.perf.inject.SubscriberProvider;

import app.perf.monitor.PerformanceMonitor;
import app.perf.monitor.PerformanceMonitorFactory;

import app.resources.ResourceIds;

/**
 * Entry point for the hand-written component graph that supplies the PerformanceMonitor. Obtain
 * instances only through builder().
 */
public final class DependencyComponents {

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Builder for creating an instance of {@link PerfConfigProvider}.
   */
  public static final class Builder {
    /**
     * Required. build() rejects a builder on which this was never set.
     */
    private PerfComponent appModule;

    private Builder() {}

    public Builder setAppModule(PerfComponent appModule) {
      // A null module is rejected here, so build() cannot later see a null module.
      this.appModule = Checks.requireNonNull(appModule);
      return this;
    }

    /**
     * Each call creates a new ComponentImpl with its own providers, so separate builds do not
     * share a monitor.
     */
    public PerfConfigProvider build() {
      Checks.requireSet(appModule, PerfComponent.class);
      return new ComponentImpl(appModule);
    }
  }

  /**
   * Wires every provider from the single PerfComponent given to the builder. All wiring happens
   * once, in the constructor.
   */
  private static final class ComponentImpl implements PerfConfigProvider {
    private InstanceProvider<AppInitializer> contextProvider;

    private InstanceProvider<DeferredProvider<com.google.firebase.remoteconfig.c>> remoteConfigProvider;

    private InstanceProvider<Installations> eventLoggerProvider;

    private InstanceProvider<DeferredProvider<ResourceIds>> sessionProvider;

    private InstanceProvider<RemoteConfigManager> remoteConfigManagerProvider;

    private InstanceProvider<com.google.firebase.perf.config.a_2> perfConfigProvider;

    private InstanceProvider<SessionManager> sessionManagerProvider;

    private InstanceProvider<PerformanceMonitor> configProvider;

    private final ComponentImpl self = this;

    private ComponentImpl(PerfComponent appModuleParam) {
      initialize(appModuleParam);
    }

    /**
     * The seven inputs must be assigned before the factory call. They are passed as arguments, and
     * any not yet assigned would reach the factory as null.
     */
    private void initialize(final PerfComponent appModuleParam) {
      this.contextProvider = AppProvider.create(appModuleParam);
      this.remoteConfigProvider = RemoteConfigProvider.create(appModuleParam);
      this.eventLoggerProvider = InstallationsProvider.create(appModuleParam);
      this.sessionProvider = SubscriberProvider.create(appModuleParam);
      this.remoteConfigManagerProvider = RemoteConfigManagerProvider.create(appModuleParam);
      this.perfConfigProvider = PerfSettingsProvider.create(appModuleParam);
      this.sessionManagerProvider = SessionManagerProvider.create(appModuleParam);
      // Only the final monitor provider is wrapped in CachingProvider. The seven inputs are used
      // as their create methods return them.
      this.configProvider =
          CachingProvider.of(
              PerformanceMonitorFactory.create(
                  contextProvider,
                  remoteConfigProvider,
                  eventLoggerProvider,
                  sessionProvider,
                  remoteConfigManagerProvider,
                  perfConfigProvider,
                  sessionManagerProvider));
    }

    @Override
    public PerformanceMonitor getPerfConfig() {
      // Delegates to the caching provider built in initialize().
      return configProvider.get();
    }
  }
}
