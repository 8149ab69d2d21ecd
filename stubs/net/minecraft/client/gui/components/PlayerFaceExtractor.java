// Stand-in for Minecraft's player-face drawer: draws the face of a skin as a size x size square, tinted by an ARGB colour.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.player.PlayerSkin;

public final class PlayerFaceExtractor {
    private PlayerFaceExtractor() {
    }

    public static void extractRenderState(GuiGraphicsExtractor graphics, PlayerSkin skin, int x, int y, int size, int color) {
        graphics.face(skin, x, y, size, color);
    }
}
