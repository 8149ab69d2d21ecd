/*
 * Describes one member status effect with a namespaced id and an amplifier from 0 to 255.
 */
package dev.garnevel.api.v1.model;

/** A synchronized status effect. */
public record PartyStatusEffect(
        String effectId,
        int amplifier,
        long expiresAtTick,
        boolean infinite,
        boolean ambient,
        boolean showParticles,
        boolean showIcon,
        boolean beneficial,
        int color) {
    public PartyStatusEffect {
        PartyMemberData.requireKey(effectId);
        if (amplifier < 0 || amplifier > 255) throw new IllegalArgumentException("Invalid amplifier");
        if (infinite) expiresAtTick = 0;
    }

    public long remainingTicks(final long serverTick) {
        // Expiry 120 at tick 100 gives 20; at tick 150 it clamps to 0.
        return infinite ? Long.MAX_VALUE : Math.max(0L, expiresAtTick - serverTick);
    }
}
