/*
 * Callback that yields an R from invoke given six arguments, P1–P6.
 */
package app.function;

import callback.Callback;

public interface Function6<P1, P2, P3, P4, P5, P6, R> extends Callback<R> {
    R invoke(P1 param1, P2 param2, P3 param3, P4 param4, P5 param5, P6 param6);
}
