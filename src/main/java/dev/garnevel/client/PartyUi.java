/*
 * Shared drawing and text helpers for the party screens. Enum values become translation components
 * whose keys end in the lowercased constant name. Text that is too wide is either cut with an
 * ellipsis or scrolled as a marquee, and panels are drawn with a gold border.
 */
package dev.garnevel.client;

import dev.garnevel.party.PartyAccess;
import dev.garnevel.party.PartyCategory;
import dev.garnevel.party.PartyRole;

import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

final class PartyUi {
    static final int GOLD = 0xFFFFC95B;

    private PartyUi() {
    }

    static Component text(String key, Object... arguments) {
        return Component.translatable(key, arguments);
    }

    static Component access(PartyAccess access) {
        return text("better_party.access." + access.name().toLowerCase(Locale.ROOT));
    }

    static Component role(PartyRole role) {
        return text("better_party.role." + role.name().toLowerCase(Locale.ROOT));
    }

    static Component category(PartyCategory category) {
        return text("better_party.category." + category.name().toLowerCase(Locale.ROOT));
    }

    static Component onOff(boolean value) {
        return text(value
                ? "better_party.common.on"
                : "better_party.common.off");
    }

    static String fit(Font font, Component text, int maximumWidth) {
        return fit(font, text.getString(), maximumWidth);
    }

    /**
     * Text that fits is returned unchanged. Otherwise it is cut so that the text plus the ellipsis
     * fits; the width is floored at zero for very narrow limits.
     */
    static String fit(Font font, String value, int maximumWidth) {
        if (font.width(value) <= maximumWidth) {
            return value;
        }

        return font.plainSubstrByWidth(value, Math.max(0, maximumWidth - font.width("…"))) + "…";
    }

    /**
     * Short or empty text returns the original component. Longer text gets a three-space gap and
     * advances one character every 220 ms, wrapping at the loop length. Characters are then taken
     * from that offset until the next one would overflow, and the result keeps only the outer
     * component's style.
     */
    static Component marquee(Font font, Component text, int maximumWidth, long timeMillis) {
        String value = text.getString();
        if (font.width(value) <= maximumWidth || value.isEmpty()) {
            return text;
        }

        String loop = value + "   ";
        int offset = (int) ((timeMillis / 220L) % loop.length());
        StringBuilder visible = new StringBuilder();
        for (int index = 0; index < loop.length() * 2; index++) {
            char next = loop.charAt((offset + index) % loop.length());
            if (font.width(visible.toString() + next) > maximumWidth) {
                break;
            }
            visible.append(next);
        }
        return Component.literal(visible.toString()).withStyle(text.getStyle());
    }

    /**
     * Fills the background, then draws a 4-pixel gold strip along each edge, inside the given
     * bounds.
     */
    static void frame(GuiGraphicsExtractor graphics, int left, int top, int width, int height, int background) {
        graphics.fill(left, top, left + width, top + height, background);
        graphics.fill(left, top, left + width, top + 4, GOLD);
        graphics.fill(left, top + height - 4, left + width, top + height, GOLD);
        graphics.fill(left, top, left + 4, top + height, GOLD);
        graphics.fill(left + width - 4, top, left + width, top + height, GOLD);
    }
}
