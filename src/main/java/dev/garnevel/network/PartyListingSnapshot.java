/*
 * Immutable record describing one party as a listing entry: identity, leader, access, category,
 * occupancy and invitation details.
 */
package dev.garnevel.network;

import dev.garnevel.party.PartyAccess;
import dev.garnevel.party.PartyCategory;

import java.util.UUID;

public record PartyListingSnapshot(
    UUID partyId,
    String name,
    String leaderName,
    PartyAccess access,
    PartyCategory category,
    int size,
    int capacity,
    boolean invited,
    String inviterName
) {
}
