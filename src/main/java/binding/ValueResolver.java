package binding;

import kotlin.reflect.KProperty;

/**
 * Resolves the value of a property for a given owner.
 */
public interface ValueResolver<T, V> {
    /**
     * Resolves the value of the given property for a given target instance.
     *
     * @param target   The object that owns the property
     * @param property The property metadata
     * @return The resolved value
     */
    V getValue(T target, KProperty<?> property);
}
