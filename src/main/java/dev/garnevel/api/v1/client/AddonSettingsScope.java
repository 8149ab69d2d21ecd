package dev.garnevel.api.v1.client;

/**
 * Client-side settings scope exposed to add-on settings screens.
 */
public enum AddonSettingsScope {
    /**
     * Separate from settings.AddonSettingScope, which change events carry.
     */
    PERSONAL,
    PARTY_LEADER
}
