package app.notification;

/**
 * Source of timer X delays, in seconds, consulted once per incremental retry.
 */
public interface DelaySource {

/**
     * Get the next delay in seconds.
     */
    public abstract long nextDelay();
}
