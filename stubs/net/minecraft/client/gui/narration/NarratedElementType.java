// Stand-in for Minecraft's narration part kinds (what a screen reader would announce for a widget).
package net.minecraft.client.gui.narration;

public enum NarratedElementType { TITLE, USAGE, HINT }
