/*
 * Starts a coroutine from plain Java; if starting throws, the throwable is reported to a resumer
 * as a failed Result and then allowed to propagate. Both start methods pass the intercepted
 * continuation a Unit Result to begin running. Any throwable raised along the way goes through
 * resumeWithException.
 */
package v6;

import a6.Intrinsics;

import app.function.Function1;
import app.function.Function2;

import u6.Coroutines;

import v5.Failures;
import v5.Result;
import kotlin.Unit;

import app.resume.ContextualResumer;

public final class CoroutineStarter {

    // Rethrows a checked throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        // The cast is unchecked, so a checked exception escapes without a throws clause; the
        // RuntimeException return type lets callers write throw rethrow(t).
        throw (T) t;
    }

    private static void resumeWithException(ContextualResumer<?> resumer, Throwable exception) {
        try {
            Result.Companion companion = Result.companion;
            resumer.resumeWith(Result.of(Failures.create(exception)));
            // After the resumer receives the failure, the same exception is thrown again; if
            // resumeWith itself throws, that throwable is the one rethrown instead.
            throw exception;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public static /* synthetic */ void startCoroutineCancellable$default(Function2 function2, Object obj, ContextualResumer contextualResumer, Function1 function1, int i, Object obj2) {
        // Any i with the bit of value 4 set, e.g. i = 4, replaces function1 with null; with i = 0
        // the given function1 is passed through.
        if ((i & 4) != 0) {
            function1 = null;
        }

        startCoroutineCancellable(function2, obj, contextualResumer, function1);
    }

    public static void startCoroutine(ContextualResumer<? super Unit> $this$startCoroutine, ContextualResumer<?> fallback) {
        try {
            ContextualResumer intercepted = Intrinsics.intercepted($this$startCoroutine);
            Result.Companion companion = Result.companion;
            Coroutines.start(intercepted, Result.of(Unit.INSTANCE), null, 2, null);
        } catch (Throwable th) {
            // The failure is reported to fallback, not to the continuation that was being started.
            resumeWithException(fallback, th);
        }
    }

    public static <R, T> void startCoroutineCancellable(Function2<? super R, ? super ContextualResumer<? super T>, ? extends Object> $this$startCoroutineCancellable, R r, ContextualResumer<? super T> completion, Function1<? super Throwable, Unit> onCancellation) {
        try {
            ContextualResumer result = Intrinsics.intercepted(Intrinsics.createCoroutineUnintercepted($this$startCoroutineCancellable, r, completion));
            Result.Companion companion = Result.companion;
            Coroutines.startCancellable(result, Result.of(Unit.INSTANCE), onCancellation);
        } catch (Throwable $i$a$CoroutineStarterv6$catch) {
            resumeWithException(completion, $i$a$CoroutineStarterv6$catch);
        }
    }
}
