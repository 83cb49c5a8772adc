// Stand-in for kotlin.coroutines.intrinsics (IntrinsicsKt) as the vendored coroutine starter names
// it (a6.Intrinsics). There is no dispatcher here, so intercepting returns the continuation itself.
package a6;

import app.function.Function2;
import app.resume.ContextualResumer;
import v5.Failures;

public final class Intrinsics {
    private Intrinsics() {
    }

    public static <T> ContextualResumer<T> intercepted(ContextualResumer<T> continuation) {
        return continuation;
    }

    /** A continuation that, once resumed, runs the block with the receiver and completion. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <R, T> ContextualResumer createCoroutineUnintercepted(
            Function2<? super R, ? super ContextualResumer<? super T>, ? extends Object> block,
            R receiver, ContextualResumer<? super T> completion) {
        // Whatever the block returns goes straight to completion with no check for a suspension
        // marker, unlike Kotlin, which resumes completion only once the block has finished.
        return result -> {
            if (result instanceof Failures.Failure) {
                completion.resumeWith(result);
                return;
            }
            Object value;
            try {
                value = ((Function2) block).invoke(receiver, completion);
            } catch (Throwable t) {
                value = Failures.create(t);
            }
            completion.resumeWith(value);
        };
    }
}
