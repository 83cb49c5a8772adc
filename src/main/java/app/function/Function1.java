/*
 * Callback that yields an R from invoke given one P1 argument.
 */
package app.function;

import callback.Callback;

public interface Function1<P1, R> extends Callback<R> {
    R invoke(P1 param1);
}
