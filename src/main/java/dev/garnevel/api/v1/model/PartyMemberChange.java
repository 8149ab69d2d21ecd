/*
 * Describes one member change, pairing the member's view and high-frequency data before and after
 * it, with absent sides given as empty Optionals rather than null.
 */
package dev.garnevel.api.v1.model;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/** One semantic member state or membership transition. */
public record PartyMemberChange(
        UUID partyId,
        UUID playerId,
        Type type,
        Optional<PartyMemberView> previous,
        Optional<PartyMemberView> current,
        Optional<PartyMemberData> previousData,
        Optional<PartyMemberData> currentData) {
    public enum Type {
        JOINED,
        LEFT,
        ONLINE_CHANGED,
        ROLE_CHANGED,
        STATS_CHANGED,
        POSITION_CHANGED,
        IDENTITY_CHANGED,
        EFFECTS_CHANGED,
        VITALS_CHANGED,
        VALUES_CHANGED
    }

    /**
     * Any mix of present and empty Optionals is accepted for any type, and only null references
     * are rejected.
     */
    public PartyMemberChange {
        Objects.requireNonNull(partyId);
        Objects.requireNonNull(playerId);
        Objects.requireNonNull(type);
        Objects.requireNonNull(previous);
        Objects.requireNonNull(current);
        Objects.requireNonNull(previousData);
        Objects.requireNonNull(currentData);
    }
}
