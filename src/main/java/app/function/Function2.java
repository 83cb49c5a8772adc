/*
 * Callback that yields an R from invoke given P1 and P2 arguments.
 */
package app.function;

import callback.Callback;

public interface Function2<P1, P2, R> extends Callback<R> {
    R invoke(P1 param1, P2 param2);
}
