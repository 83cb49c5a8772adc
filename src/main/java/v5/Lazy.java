/*
 * A read-only holder: getValue yields the value, and isInitialized reports its state.
 */
package v5;

public interface Lazy<T> {

    boolean isInitialized();

    T getValue();
}
