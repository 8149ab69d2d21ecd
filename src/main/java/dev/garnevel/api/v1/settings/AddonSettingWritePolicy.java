package dev.garnevel.api.v1.settings;

/** Who is allowed to change an add-on setting. */
public enum AddonSettingWritePolicy {
    /** Only a player editing their own personal setting. */
    OWNER_ONLY,
    /** Any party manager. */
    PARTY_MANAGERS,
    /** Only the party leader. */
    LEADER_ONLY
}
