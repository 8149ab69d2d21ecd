package dev.garnevel.api.v1.server;

/** Structural party change category. Member additions/removals are reported as updates. */
public enum PartyServerChangeType {
    CREATED,
    /**
     * Setting changes and member join, leave or online-status changes all arrive here.
     */
    UPDATED,
    DISBANDED
}
