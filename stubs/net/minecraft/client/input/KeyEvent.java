// Stand-in for Minecraft's key press event: a key code in the mod's numbering (Enter 40, Escape 41, arrows 79-82) and modifier bits.
package net.minecraft.client.input;

public record KeyEvent(int key, int modifiers) implements InputWithModifiers {
}
