/*
 * Holds one party's public listing as an immutable record whose constructor rejects null
 * references; size, capacity and the invited flag are accepted unchecked.
 */
package dev.garnevel.api.v1.model;

import java.util.Objects;
import java.util.UUID;

/** Public information for one discoverable party. */
public record PartyDirectoryEntry(
        UUID partyId,
        String name,
        String leaderName,
        PartyAccess access,
        PartyCategory category,
        int size,
        int capacity,
        boolean invited,
        String inviterName) {
    /**
     * inviterName must be non-null even when invited is false.
     */
    public PartyDirectoryEntry {
        Objects.requireNonNull(partyId, "partyId");
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(leaderName, "leaderName");
        Objects.requireNonNull(access, "access");
        Objects.requireNonNull(category, "category");
        Objects.requireNonNull(inviterName, "inviterName");
    }
}
