package dev.garnevel.api.v1.model;

/** Standard vanilla stats of a party member. */
public record PartyMemberStats(
        float health,
        float maxHealth,
        float absorption,
        int armor,
        int food,
        int experienceLevel
) {
}
