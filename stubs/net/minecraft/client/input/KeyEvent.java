// Stand-in for Minecraft's key press event: a key code numbered as GLFW does (Enter 257, Escape 256, arrows 262-265) and modifier bits.
package net.minecraft.client.input;

public record KeyEvent(int key, int modifiers) implements InputWithModifiers {
}
