/*
 * Callback that yields an R from invoke, which takes no arguments.
 */
package app.function;

import callback.Callback;

public interface Function0<R> extends Callback<R> {
    R invoke();
}
