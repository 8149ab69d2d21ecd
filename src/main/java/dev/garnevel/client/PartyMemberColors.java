/*
 * Maps a member's colour index to a fixed ARGB palette, one entry per possible party member.
 */
package dev.garnevel.client;

import dev.garnevel.party.Party;

final class PartyMemberColors {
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

    static {
        // Fails class loading if the palette size ever differs from the party capacity.
        if (COLORS.length != Party.MAX_MEMBERS) {
            throw new IllegalStateException("Party member color palette does not match the party capacity");
        }
    }

    private PartyMemberColors() {
    }

    static int color(int colorIndex) {
        // floorMod keeps any index, even negative, inside the palette: with 10 colours, -1 picks
        // the last entry and 12 picks the third.
        return COLORS[Math.floorMod(colorIndex, COLORS.length)];
    }
}
