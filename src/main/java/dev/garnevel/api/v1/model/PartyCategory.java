package dev.garnevel.api.v1.model;

/** Self-reported player intent shown in the public party directory. */
public enum PartyCategory {
    ADVENTURE,
    BUILDING,
    PVP,
    TRADING,
    /**
     * Catch-all for intents that fit none of the other categories.
     */
    OTHER
}
