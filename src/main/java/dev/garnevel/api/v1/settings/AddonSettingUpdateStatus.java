package dev.garnevel.api.v1.settings;

/** Outcome of an add-on setting update. */
public enum AddonSettingUpdateStatus {
    /** The selected value was stored. */
    UPDATED(true),
    /** The selected value was already stored. */
    UNCHANGED(true),
    /** No setting is registered for the namespaced key. */
    UNKNOWN_SETTING(false),
    /** The namespaced key exists but was registered for a different storage scope. */
    WRONG_SCOPE(false),
    /** The value was rejected. */
    INVALID_VALUE(false),
    /** A party setting was changed while the player was not in a party. */
    NOT_IN_PARTY(false),
    /** The player's party role does not satisfy the setting's write policy. */
    NOT_AUTHORIZED(false),
    /** A storage limit was reached. */
    STORAGE_LIMIT(false);

    /**
     * Only UPDATED and UNCHANGED are successes. UNCHANGED counts because the requested value is
     * what is stored.
     */
    private final boolean success;

    AddonSettingUpdateStatus(boolean success) {
        this.success = success;
    }

    /** @return whether callers should treat the current value as accepted */
    public boolean success() {
        return success;
    }
}
