/*
 * Immutable record of one online player's id, name, party and invite state.
 */
package dev.garnevel.network;

import java.util.UUID;

public record OnlinePlayerSnapshot(UUID playerId, String name, boolean inParty, boolean invited, int inviteCooldownSeconds) {
}
