// Stand-in for the data-transport factory as the vendored perf component graph names it
// (events.EventSubscriber); the graph only passes it on.
package events;

public interface EventSubscriber {
}
