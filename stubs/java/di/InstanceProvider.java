// Stand-in for Dagger's dagger.internal.Factory as the vendored perf component graph names it
// (di.InstanceProvider): a javax.inject.Provider made by a generated factory.
package di;

public interface InstanceProvider<T> extends javax.inject.Provider<T> {
}
