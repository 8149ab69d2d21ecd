// Stand-in for Minecraft's text style: a chat colour and the bold/italic/underline/strikethrough/obfuscated flags.
package net.minecraft.network.chat;

import java.util.Objects;
import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null, null, null, null, null, null);

    // null = not set here (inherits from the parent component)
    private final ChatFormatting color;
    private final Boolean bold, italic, underlined, strikethrough, obfuscated;

    private Style(ChatFormatting color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough, Boolean obfuscated) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
    }

    /** This style with one formatting code applied: a colour replaces the colour, RESET clears everything. */
    Style applyFormat(ChatFormatting format) {
        return switch (format) {
            case RESET -> EMPTY;
            case BOLD -> new Style(color, true, italic, underlined, strikethrough, obfuscated);
            case ITALIC -> new Style(color, bold, true, underlined, strikethrough, obfuscated);
            case UNDERLINE -> new Style(color, bold, italic, true, strikethrough, obfuscated);
            case STRIKETHROUGH -> new Style(color, bold, italic, underlined, true, obfuscated);
            case OBFUSCATED -> new Style(color, bold, italic, underlined, strikethrough, true);
            default -> new Style(format, bold, italic, underlined, strikethrough, obfuscated);
        };
    }

    /** This style laid over {@code parent}: what this one sets wins, the rest comes from the parent. */
    Style applyTo(Style parent) {
        return new Style(color != null ? color : parent.color, or(bold, parent.bold), or(italic, parent.italic),
                or(underlined, parent.underlined), or(strikethrough, parent.strikethrough), or(obfuscated, parent.obfuscated));
    }

    private static Boolean or(Boolean own, Boolean parent) {
        return own != null ? own : parent;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Style s && color == s.color && Objects.equals(bold, s.bold) && Objects.equals(italic, s.italic)
                && Objects.equals(underlined, s.underlined) && Objects.equals(strikethrough, s.strikethrough)
                && Objects.equals(obfuscated, s.obfuscated);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated);
    }

    @Override
    public String toString() {
        return "Style{color=" + color + ", bold=" + bold + ", italic=" + italic + ", underlined=" + underlined
                + ", strikethrough=" + strikethrough + ", obfuscated=" + obfuscated + "}";
    }
}
