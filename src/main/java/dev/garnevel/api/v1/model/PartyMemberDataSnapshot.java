package dev.garnevel.api.v1.model;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/** Complete high-frequency data for the members of one party at a server tick. */
public record PartyMemberDataSnapshot(UUID partyId, long serverTick, Map<UUID, PartyMemberData> members) {
    public PartyMemberDataSnapshot {
        Objects.requireNonNull(partyId, "partyId");
        members = Map.copyOf(members);
        // At most ten members per snapshot, so eleven throws. The copy also rejects null ids or
        // data.
        if (members.size() > 10) throw new IllegalArgumentException("Too many party members");
    }

    public Optional<PartyMemberData> member(final UUID id) { return Optional.ofNullable(members.get(id)); }
}
