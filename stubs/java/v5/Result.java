// Stand-in for kotlin.Result as the vendored coroutine starter names it (v5.Result): like the
// inline class, a result is the value itself or a v5.Failures failure.
package v5;

public final class Result {
    public static final Companion companion = new Companion();

    private Result() {
    }

    public static Object of(Object value) {
        return value;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
