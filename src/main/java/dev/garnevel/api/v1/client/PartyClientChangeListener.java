package dev.garnevel.api.v1.client;

/** Client-side listener invoked after the cached Better Party state changes. */
@FunctionalInterface
public interface PartyClientChangeListener {
    /**
     * Exceptions thrown here are logged and do not reach the caller or other listeners.
     */
    void onPartyChanged(PartyClientChangeEvent event);
}
