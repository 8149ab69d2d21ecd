package dev.garnevel.api.v1.client;

/** Type of change in the cached client party state. */
public enum PartyClientChangeType {
    /**
     * No previous party.
     */
    JOINED,
    /**
     * A party before and after, with a different view, including a switch between parties.
     */
    UPDATED,
    /**
     * No current party.
     */
    LEFT
}
