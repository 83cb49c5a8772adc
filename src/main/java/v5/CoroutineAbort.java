/*
 * An unchecked exception with no members; throwing it needs no throws clause.
 */
package v5;

public final class CoroutineAbort extends RuntimeException {
}
