/*
 * Checks case-insensitively whether any party other than the excluded one already uses a name, so
 * a party's own current name does not count against it.
 */
package dev.garnevel.party;

import java.util.Collection;
import java.util.UUID;

final class PartyNames {
    private PartyNames() {
    }

    /**
     * A null excludedPartyId checks every party.
     */
    static boolean isTaken(Collection<Party> parties, String candidateName, UUID excludedPartyId) {
        return parties.stream()
                .filter(party -> excludedPartyId == null || !party.id().equals(excludedPartyId))
                .anyMatch(party -> party.name().equalsIgnoreCase(candidateName));
    }
}
