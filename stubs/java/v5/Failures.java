// Stand-in for kotlin's ResultKt.createFailure as the vendored coroutine starter names it
// (v5.Failures): wraps an exception as a failed result.
package v5;

public final class Failures {
    private Failures() {
    }

    public static Object create(Throwable exception) {
        return new Failure(exception);
    }

    public static final class Failure {
        public final Throwable exception;

        Failure(Throwable exception) {
            this.exception = exception;
        }
    }
}
