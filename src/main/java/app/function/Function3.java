/*
 * Callback that yields an R from invoke given three arguments, P1–P3.
 */
package app.function;

import callback.Callback;

public interface Function3<P1, P2, P3, R> extends Callback<R> {
    R invoke(P1 param1, P2 param2, P3 param3);
}
