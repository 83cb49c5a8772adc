// Stand-in for Firebase's com.google.firebase.inject.Provider as the vendored perf component graph
// names it (inject.DeferredProvider): a lazily resolved dependency.
package inject;

public interface DeferredProvider<T> {
}
