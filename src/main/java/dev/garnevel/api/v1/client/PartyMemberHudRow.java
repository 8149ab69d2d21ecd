/*
 * Holds one addon row for a member: a label with either a bar or no bar. The constructor enforces
 * finite, non-negative numbers. The bar and text factories build the two forms, and hasBar and
 * ratio read them back.
 */
package dev.garnevel.api.v1.client;

import java.util.Objects;

import net.minecraft.network.chat.Component;

/** Immutable client-side HUD data. {@code maximum == 0} renders a text-only row. */
public record PartyMemberHudRow(Component label, float value, float maximum, int barColorArgb) {
    public PartyMemberHudRow {
        Objects.requireNonNull(label, "label");
        // A maximum of 0 requires a value of 0. The value may exceed a positive maximum.
        if (!Float.isFinite(value) || !Float.isFinite(maximum) || value < 0f
                || maximum < 0f || (maximum == 0f && value != 0f))
            throw new IllegalArgumentException("Invalid member HUD row values");
    }

    public static PartyMemberHudRow bar(Component label, float value, float maximum, int barColorArgb) {
        // bar demands a maximum above zero, so it always builds a bar row.
        if (maximum <= 0f) throw new IllegalArgumentException("A member HUD bar requires a positive maximum");
        return new PartyMemberHudRow(label, value, maximum, barColorArgb);
    }

    public static PartyMemberHudRow text(Component label) { return new PartyMemberHudRow(label, 0f, 0f, 0); }

    public boolean hasBar() { return maximum > 0f; }
    /**
     * The ratio is clamped to 0..1. For example, value 12 with maximum 8 gives 1.5, which is
     * clamped to 1.
     */
    public float ratio() { return hasBar() ? Math.max(0f, Math.min(1f, value / maximum)) : 0f; }
}
