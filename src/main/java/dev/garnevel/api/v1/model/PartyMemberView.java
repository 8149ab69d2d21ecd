/*
 * Immutable snapshot of one party member.
 */
package dev.garnevel.api.v1.model;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * An immutable snapshot of one party member.
 */
public record PartyMemberView(
        UUID playerId,
        String name,
        PartyMemberRole role,
        int slotIndex,
        int colorArgb,
        boolean online,
        PartyMemberStats stats,
        Optional<PartyPosition> position
) {
    /**
     * Rejects null for five components; an unknown position is an empty Optional, never null, and
     * slot index and colour go unchecked.
     */
    public PartyMemberView {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(role, "role");
        Objects.requireNonNull(stats, "stats");
        Objects.requireNonNull(position, "position");
    }
}
