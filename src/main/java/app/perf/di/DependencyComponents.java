/*
 * Dependency component that assembles a PerformanceMonitor from a PerfComponent module. Callers
 * use builder(), then setAppModule, then build; build rejects a missing module and returns a
 * ComponentImpl. The component creates seven providers from that module once, passes them to
 * PerformanceMonitorFactory, and wraps the result with DoubleCheck.ofProvider. getPerfConfig then
 * reads from that wrapped provider.
 */
package app.perf.di;

import com.google.firebase.perf.config.RemoteConfigManager;
import com.google.firebase.perf.session.SessionManager;

import core.AppInitializer;

import inject.DeferredProvider;

import di.DoubleCheck;
import di.Preconditions;
import di.InstanceProvider;

import installations.InstallationsService;

import app.perf.inject.AppProvider;
import app.perf.inject.InstallationsProvider;
import app.perf.inject.PerfComponent;
import app.perf.inject.RemoteConfigManagerProvider;
import app.perf.inject.RemoteConfigProvider;
import app.perf.inject.SessionManagerProvider;
import app.perf.inject.SubscriberProvider;

import perf.PerformanceMonitor;
import app.perf.monitor.PerformanceMonitorFactory;

import events.EventSubscriber;

public final class DependencyComponents {

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Builder for creating an instance of {@link PerfConfigProvider}.
   */
  public static final class Builder {
    private PerfComponent appModule;

    private Builder() {}

    public Builder setAppModule(PerfComponent appModule) {
      // Null is rejected at set time, before build is ever reached.
      this.appModule = Preconditions.requireNonNullObject(appModule);
      return this;
    }

    public PerfConfigProvider build() {
      // Catches the case where setAppModule was never called, so build cannot hand the component a
      // null module.
      Preconditions.requireSet(appModule, PerfComponent.class);
      return new ComponentImpl(appModule);
    }
  }

  private static final class ComponentImpl implements PerfConfigProvider {
    private InstanceProvider<AppInitializer> contextProvider;

    private InstanceProvider<DeferredProvider<com.google.firebase.remoteconfig.c>> remoteConfigProvider;

    private InstanceProvider<InstallationsService> eventLoggerProvider;

    private InstanceProvider<DeferredProvider<EventSubscriber>> sessionProvider;

    private InstanceProvider<RemoteConfigManager> remoteConfigManagerProvider;

    private InstanceProvider<com.google.firebase.perf.config.a_2> perfConfigProvider;

    private InstanceProvider<SessionManager> sessionManagerProvider;

    private javax.inject.Provider<PerformanceMonitor> configProvider;

    private final ComponentImpl self = this;

    private ComponentImpl(PerfComponent appModuleParam) {
      initialize(appModuleParam);
    }

    private void initialize(final PerfComponent appModuleParam) {
      // Each input provider is created only from the module, and none uses another, so their order
      // among themselves does not matter; all must exist before the factory call below.
      this.contextProvider = AppProvider.create(appModuleParam);
      this.remoteConfigProvider = RemoteConfigProvider.create(appModuleParam);
      this.eventLoggerProvider = InstallationsProvider.create(appModuleParam);
      this.sessionProvider = SubscriberProvider.create(appModuleParam);
      this.remoteConfigManagerProvider = RemoteConfigManagerProvider.create(appModuleParam);
      this.perfConfigProvider = app.perf.inject.PerfConfigProvider.create(appModuleParam);
      this.sessionManagerProvider = SessionManagerProvider.create(appModuleParam);
      // Only the final monitor provider is wrapped in DoubleCheck. The seven inputs are used
      // as their create methods return them.
      this.configProvider =
          DoubleCheck.ofProvider(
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
      // Every call goes through the DoubleCheck wrapper built in initialize.
      return configProvider.get();
    }
  }
}
