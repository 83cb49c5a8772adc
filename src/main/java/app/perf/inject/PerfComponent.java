/*
 * Holds the dependencies that this package's providers hand out. The app initializer,
 * installations service and two deferred providers are passed in at construction. Three further
 * objects are fetched from static accessors on every call. The getters are package-private, so
 * only code in this package, such as those providers, can read them.
 */
package app.perf.inject;

import androidx.annotation.NonNull;

import com.google.firebase.perf.config.RemoteConfigManager;
import com.google.firebase.perf.session.SessionManager;

import core.AppInitializer;
import events.EventSubscriber;
import inject.DeferredProvider;
import installations.InstallationsService;

public class PerfComponent {
    private final AppInitializer app;
    private final InstallationsService installations;
    /**
     * Kept as deferred providers rather than resolved instances; this class never resolves them
     * itself.
     */
    private final DeferredProvider<com.google.firebase.remoteconfig.c> remoteConfig;
    private final DeferredProvider<EventSubscriber> subscriber;

    public PerfComponent(@NonNull AppInitializer app, @NonNull InstallationsService installations, @NonNull DeferredProvider<com.google.firebase.remoteconfig.c> remoteConfig, @NonNull DeferredProvider<EventSubscriber> subscriber) {
        this.app = app;
        this.installations = installations;
        this.remoteConfig = remoteConfig;
        this.subscriber = subscriber;
    }

    /**
     * Not stored: each call returns whatever the static accessor yields at that moment.
     */
    com.google.firebase.perf.config.a_2 getPerfConfig() {
        return com.google.firebase.perf.config.a_2.g();
    }

    AppInitializer getApp() {
        return app;
    }

    InstallationsService getInstallations() {
        return installations;
    }

    DeferredProvider<com.google.firebase.remoteconfig.c> getRemoteConfig() {
        return remoteConfig;
    }

    RemoteConfigManager getRemoteConfigManager() {
        // Fetched from the process-wide singleton on each call rather than captured at
        // construction.
        return RemoteConfigManager.getInstance();
    }

    SessionManager getSessionManager() {
        // Like the remote config manager, taken from its singleton on every call.
        return SessionManager.getInstance();
    }

    DeferredProvider<EventSubscriber> getSubscriber() {
        return subscriber;
    }
}
