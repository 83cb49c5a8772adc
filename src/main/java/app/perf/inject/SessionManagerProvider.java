/*
 * Supplies the SessionManager. The component calls SessionManager.getInstance() each time, so
 * get() returns the current singleton after Preconditions.requireProvided, without caching
 * anything.
 */
package app.perf.inject;

import com.google.firebase.perf.session.SessionManager;

import di.Preconditions;
import di.InstanceProvider;

public final class SessionManagerProvider implements InstanceProvider {
  private final PerfComponent component;

  public SessionManagerProvider(PerfComponent component) {
    this.component = component;
  }

  public static SessionManagerProvider create(PerfComponent component) {
    return new SessionManagerProvider(component);
  }

  public static SessionManager provideSessionManager(PerfComponent component) {
    return Preconditions.requireProvided(component.getSessionManager());
  }

  @Override
  public SessionManager get() {
    return provideSessionManager(component);
  }
}
