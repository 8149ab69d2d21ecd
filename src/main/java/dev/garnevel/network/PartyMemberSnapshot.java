/*
 * Immutable record of one party member's display state: identity, role, color slot, online flag,
 * health and food stats, experience level, dimension and coordinates.
 */
package dev.garnevel.network;

import dev.garnevel.party.PartyRole;

import java.util.UUID;

import net.minecraft.resources.Identifier;

public record PartyMemberSnapshot(
    UUID playerId,
    String name,
    PartyRole role,
    int colorIndex,
    boolean online,
    float health,
    float maxHealth,
    float absorption,
    int armor,
    int food,
    int experienceLevel,
    Identifier dimension,
    double x,
    double y,
    double z
) {
}
