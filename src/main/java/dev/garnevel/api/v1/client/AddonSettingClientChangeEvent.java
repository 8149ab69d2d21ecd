/*
 * Immutable record of one client-side add-on setting change, handed to
 * AddonSettingClientChangeListener callbacks.
 */
package dev.garnevel.api.v1.client;

import dev.garnevel.api.v1.settings.AddonSettingScope;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Describes an add-on setting change seen on the client.
 */
public record AddonSettingClientChangeEvent(
        AddonSettingScope scope,
        Optional<UUID> partyId,
        String key,
        String previousEncodedValue,
        String currentEncodedValue
) {
    /**
     * Every component must be non-null, so a change with no party carries Optional.empty() rather
     * than null.
     */
    public AddonSettingClientChangeEvent {
        Objects.requireNonNull(scope, "scope");
        Objects.requireNonNull(partyId, "partyId");
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(previousEncodedValue, "previousEncodedValue");
        Objects.requireNonNull(currentEncodedValue, "currentEncodedValue");
    }
}
