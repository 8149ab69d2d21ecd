package dev.garnevel.api.v1.client;

/**
 * Client-side settings scope exposed to add-on settings screens. Separate from
 * settings.AddonSettingScope, which change events carry.
 */
public enum AddonSettingsScope {
    PERSONAL,
    PARTY_LEADER
}
