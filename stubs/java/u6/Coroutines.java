// Stand-in for kotlinx.coroutines' DispatchedContinuationKt as the vendored coroutine starter
// names it (u6.Coroutines). There is no dispatcher here: the continuation is resumed at once.
package u6;

import app.function.Function1;
import app.resume.ContextualResumer;

public final class Coroutines {
    private Coroutines() {
    }

    /** startCancellable with default arguments; mask bit 2 drops onCancellation. */
    @SuppressWarnings("rawtypes")
    public static void start(ContextualResumer continuation, Object result, Function1 onCancellation,
            int mask, Object unused) {
        startCancellable(continuation, result, (mask & 2) != 0 ? null : onCancellation);
    }

    @SuppressWarnings("rawtypes")
    public static void startCancellable(ContextualResumer continuation, Object result, Function1 onCancellation) {
        // onCancellation is ignored here; kotlinx.coroutines keeps it to run when a cancelled
        // continuation is resumed.
        continuation.resumeWith(result);
    }
}
