package dev.garnevel.api.v1.model;

/** Canonical party seat colors. */
public final class PartyColors {
    private static final int[] COLORS = {
        0xFFFFE066,
        0xFFFF6B6B,
        0xFF66E866,
        0xFF5C8DFF,
        0xFFFFA94D,
        0xFFA67CFF,
        0xFF4DE4FF,
        0xFFFF66CC,
        0xFF4FFFC1,
        0xFFFF8FB1
    };

    private PartyColors() {
    }

    public static int count() {
        return COLORS.length;
    }

    /** Returns the opaque ARGB color for a seat index, wrapping around the palette. */
    public static int argb(final int slotIndex) {
        // floorMod keeps every index in range, so slot 11 gets color 1 and slot -1 gets the last
        // color.
        return COLORS[Math.floorMod(slotIndex, COLORS.length)];
    }
}
