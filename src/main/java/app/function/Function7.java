/*
 * Callback typed over seven parameter types and R, declaring no method itself.
 */
package app.function;

import callback.Callback;

public interface Function7<P1, P2, P3, P4, P5, P6, P7, R> extends Callback<R> {
}
