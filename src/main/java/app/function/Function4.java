/*
 * Callback that yields an R from invoke given four arguments, P1–P4.
 */
package app.function;

import callback.Callback;

public interface Function4<P1, P2, P3, P4, R> extends Callback<R> {
    R invoke(P1 param1, P2 param2, P3 param3, P4 param4);
}
