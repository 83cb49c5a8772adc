/*
 * Supplies the event subscriber's DeferredProvider as stored in the component. Each get() rereads
 * it and passes it through Preconditions.requireProvided, leaving the subscriber unresolved until
 * a caller asks the deferred provider.
 */
package app.perf.inject;

import di.Preconditions;
import di.InstanceProvider;
import events.EventSubscriber;
import inject.DeferredProvider;

public final class SubscriberProvider implements InstanceProvider {
  private final PerfComponent component;

  public SubscriberProvider(PerfComponent component) {
    this.component = component;
  }

  public static SubscriberProvider create(PerfComponent component) {
    return new SubscriberProvider(component);
  }

  public static DeferredProvider<EventSubscriber> provideSubscriber(PerfComponent component) {
    return Preconditions.requireProvided(component.getSubscriber());
  }

  @Override
  public DeferredProvider<EventSubscriber> get() {
    return provideSubscriber(component);
  }
}
