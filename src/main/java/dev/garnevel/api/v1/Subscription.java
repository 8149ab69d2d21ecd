package dev.garnevel.api.v1;

/**
 * Handle for a registered listener. Call {@link #close()} to unsubscribe.
 */
@FunctionalInterface
public interface Subscription extends AutoCloseable {
    /**
     * Stops future event callbacks for the subscribed listener.
     */
    @Override
    void close();
}
