/*
 * Callback typed over eight parameter types and R, declaring no method itself.
 */
package app.function;

import callback.Callback;

public interface Function8<P1, P2, P3, P4, P5, P6, P7, P8, R> extends Callback<R> {
}
