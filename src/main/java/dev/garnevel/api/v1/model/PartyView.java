/*
 * Captures a party's settings and members as an immutable record; the lookups scan the copied list
 * in order and return the first match.
 */
package dev.garnevel.api.v1.model;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * An immutable snapshot of a party.
 */
public record PartyView(
        UUID partyId,
        String name,
        PartyAccess access,
        PartyCategory category,
        int memberLimit,
        boolean friendlyFire,
        boolean experienceSharing,
        boolean memberLocatorEnabled,
        boolean publiclyListed,
        boolean officersCanInvite,
        boolean officersCanRemove,
        int inviteExpirySeconds,
        int reservedInviteSlots,
        int experienceShareRadius,
        List<PartyMemberView> members
) {
    public PartyView {
        Objects.requireNonNull(partyId, "partyId");
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(access, "access");
        Objects.requireNonNull(category, "category");
        // Copying keeps the snapshot independent of the caller's list; numeric settings are not
        // validated.
        members = List.copyOf(Objects.requireNonNull(members, "members"));
    }

    public Optional<PartyMemberView> member(final UUID playerId) {
        return members.stream().filter(member -> member.playerId().equals(playerId)).findFirst();
    }

    public Optional<PartyMemberView> leader() {
        // With several LEADER entries the earliest wins; an empty list gives an empty Optional.
        return members.stream().filter(member -> member.role() == PartyMemberRole.LEADER).findFirst();
    }

    public int size() {
        return members.size();
    }

    public int availableSlots() {
        // Limit 8, 5 members and 2 reserved slots gives 1; negative results clamp to 0.
        return Math.max(0, memberLimit - size() - reservedInviteSlots);
    }
}
