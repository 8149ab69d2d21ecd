package dev.garnevel.api.v1.server;

/** Receives party changes observed on the logical server. */
@FunctionalInterface
public interface PartyServerChangeListener {
    /**
     * Runs inside pollChanges. Runtime exceptions are logged, and the remaining listeners still
     * run.
     */
    void onPartyChanged(PartyServerChangeEvent event);
}
