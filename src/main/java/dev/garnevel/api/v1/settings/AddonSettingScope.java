package dev.garnevel.api.v1.settings;

/** Storage scope for an add-on setting. */
public enum AddonSettingScope {
    /** Stored separately for each player. */
    PERSONAL,
    /** Stored once for the player's party. */
    PARTY
}
