/*
 * Host services a FrameworkCore relies on: per-call lookups and flags, credential handling,
 * delayed scheduling, and receivers for call-state, mode and failure notices.
 */
package bus;

import aka.AkaCredentials;
import aka.PasswordCredentials;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public interface FrameworkApi {
    void onEvent(CallStateEvent callStateEvent);

    String getHomeDomain(String callId);

    PasswordCredentials register(String password, String username, String callId, boolean isRegisterRequired);

    /**
     * FrameworkCore.scheduleTask passes the delay in TimeUnit.MILLISECONDS and stores the returned
     * future so that cancelTask can cancel it.
     */
    ScheduledFuture<?> schedule(Runnable runnable, long delayMs, TimeUnit unit);

    boolean isEnabled(String callId);

    AkaCredentials computeKey(byte[] callId, byte[] rand);

    boolean isReachable(String callId);

    boolean hasFlag(String callId, int flags);

    Object getValue(String callId, int key);

    void onModeNotice(ModeNotice mode);

    void onFailure(FailureNotice failureNotice);

    boolean isBlocked(String callId);
}
