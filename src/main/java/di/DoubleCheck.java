/*
 * Wraps a provider so that it is called at most once and its first result is cached for all later
 * get calls, using double-checked locking on volatile fields. A re-entrant call that yields a
 * different object is rejected, and the delegate is released once the instance is stored.
 */
package di;

import javax.inject.Provider;

public final class DoubleCheck<T> implements Provider<T>{

    private static final Object UNINITIALIZED = new Object();

    private volatile Provider<T> provider;

    private volatile Object instance = UNINITIALIZED;

    private DoubleCheck(Provider<T> delegate){
        this.provider = delegate;
    }

    public static <P extends Provider<T>, T> Provider<T> ofProvider(P delegate){
        Preconditions.requireNonNullObject(delegate);

        // Wrapping an existing DoubleCheck again would add a useless layer, so it is returned as
        // is; a null delegate throws NullPointerException in requireNonNullObject.
        if (delegate instanceof DoubleCheck){
            return delegate;
        }

        return new DoubleCheck<>(delegate);
    }

    private static Object checkResult(Object currentInstance, Object provided){
        // If the provider re-entered get on the same thread (the lock is reentrant) and stored an
        // instance, a different second result throws; the same object passes through.
        if (!(currentInstance == UNINITIALIZED || currentInstance == provided)){
            throw new IllegalStateException(
                    "Scoped provider was invoked recursively returning different results: "
                            + currentInstance
                            + " & "
                            + provided
                            + ". This is likely due to a circular dependency."
            );
        }

        return provided;
    }

    @Override
    public T get(){
        Object result = instance;

        // The first volatile read skips the lock once the instance exists; the second read inside
        // the lock stops two threads from both calling the provider.
        if (result == UNINITIALIZED){
            synchronized (this){
                result = instance;

                if (result == UNINITIALIZED){
                    result = provider.get();

                    instance = checkResult(instance, result);

                    // Clearing the delegate lets it be garbage-collected; it is never read again
                    // because instance is no longer UNINITIALIZED.
                    provider = null;
                }
            }
        }

        return (T) result;
    }

}
