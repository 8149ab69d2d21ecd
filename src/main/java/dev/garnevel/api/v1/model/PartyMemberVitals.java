/*
 * Records a member's secondary vitals, rejecting experience progress outside 0 to 1 or a negative
 * maxAir or freeze counter.
 */
package dev.garnevel.api.v1.model;

/** Secondary vitals of a party member. */
public record PartyMemberVitals(
        float experienceProgress,
        int air,
        int maxAir,
        boolean burning,
        int frozenTicks,
        int ticksRequiredToFreeze
) {
    /**
     * air itself is unchecked, so it may be negative or exceed maxAir.
     */
    public PartyMemberVitals {
        if (!Float.isFinite(experienceProgress) || experienceProgress < 0 || experienceProgress > 1 ||
                maxAir < 0 || frozenTicks < 0 || ticksRequiredToFreeze < 0) {
            throw new IllegalArgumentException("Invalid member vitals");
        }
    }
}
