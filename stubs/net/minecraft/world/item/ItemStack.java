// Stand-in for Minecraft's item stack: which item and how many (only handed through to the HUD canvas).
package net.minecraft.world.item;

public record ItemStack(String item, int count) {
}
