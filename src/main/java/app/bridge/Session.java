/*
 * Session contract that exposes an access mode, a boxed timeout in seconds, a boxed enabled flag
 * and a suspending refresh; Defaults.execute supplies a body that finishes without suspending.
 */
package app.bridge;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import app.access.AccessMode;

public interface Session {

    final class Defaults {

        // Default body: completes immediately.
        public static Object execute(Session scope, Continuation<? super Unit> frame) {
            return Unit.INSTANCE;
        }
    }

    AccessMode getConfig();

    Double getTimeoutSeconds();

    Object refresh(Continuation<? super Unit> continuation);

    Boolean isEnabled();
}
