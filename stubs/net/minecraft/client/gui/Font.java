// Stand-in for Minecraft's font: every character is 6 GUI pixels wide and a line is 9 pixels high.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        return text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    /** Longest prefix of {@code text} whose width is at most {@code maxWidth}. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth) / CHAR_WIDTH;
        int codePoints = text.codePointCount(0, text.length());
        return chars >= codePoints ? text : text.substring(0, text.offsetByCodePoints(0, chars));
    }
}
