/*
 * Records a pending party invite and turns its tick deadline into whole seconds left, rounded up
 * and never below zero.
 */
package dev.garnevel.party;

import java.util.UUID;

public record PartyInvite(UUID partyId, UUID inviterId, String inviterName, long expiresAtTick) {
    public boolean hasExpired(long currentTick) {
        return currentTick >= expiresAtTick;
    }

    public int remainingSeconds(long currentTick) {
        return (int) Math.max(0L, (expiresAtTick - currentTick + 19L) / 20L);
    }
}
