package dev.garnevel.api.v1.model;

/**
 * Health data of a party member.
 *
 * @param health current health, clamped between zero and the maximum
 * @param maxHealth the maximum, always positive
 */
public record PartyMemberHealth(float health, float maxHealth) {
    public PartyMemberHealth {
        if (!Float.isFinite(health) || !Float.isFinite(maxHealth) || maxHealth <= 0) {
            throw new IllegalArgumentException("Party member health must be finite and maxHealth must be positive");
        }
        // Out-of-range health is clamped, not rejected: 25 with a maximum of 20 becomes 20, and -3
        // becomes 0.
        health = Math.max(0, Math.min(health, maxHealth));
    }
}
