/*
 * Callback typed over five parameter types and R, declaring no method itself.
 */
package app.function;

import callback.Callback;

public interface Function5<P1, P2, P3, P4, P5, R> extends Callback<R> {
}
