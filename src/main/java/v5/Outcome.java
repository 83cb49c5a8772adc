/*
 * An empty generic interface over a result type R, declaring no methods.
 */
package v5;

public interface Outcome<R> {
}
