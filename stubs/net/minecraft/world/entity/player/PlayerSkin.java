// Stand-in for Minecraft's player skin: the skin texture a face is cut from.
package net.minecraft.world.entity.player;

import net.minecraft.resources.Identifier;

public record PlayerSkin(Identifier texture) {
}
