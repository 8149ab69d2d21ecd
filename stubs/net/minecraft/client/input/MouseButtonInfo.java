// Stand-in for Minecraft's mouse button description: which button (0 = left) and modifier bits.
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {
}
