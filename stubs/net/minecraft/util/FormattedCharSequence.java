// Stand-in for Minecraft's styled character run (what an edit-box formatter returns for display).
package net.minecraft.util;

import net.minecraft.network.chat.Style;

public record FormattedCharSequence(String text, Style style) {
    /** The characters of {@code text} in reading order, all with one style. */
    public static FormattedCharSequence forward(String text, Style style) {
        return new FormattedCharSequence(text, style);
    }
}
