// Stand-in for Minecraft's in-game GUI: the open screen (setScreen sizes it, runs init, posts ScreenEvent.Init.Post), the HUD flag and HUD layers.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraftforge.client.gui.overlay.ForgeLayeredDraw;

public class Gui {
    /** The HUD; hidden while F1 is toggled. */
    public static final class Hud {
        private boolean hidden;

        public boolean isHidden() {
            return hidden;
        }
    }

    public final Hud hud = new Hud();
    public final ForgeLayeredDraw layers;
    private final Minecraft minecraft;
    private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        Identifier hotbar = Identifier.fromNamespaceAndPath("minecraft", "hud/hotbar");
        this.layers = new ForgeLayeredDraw((graphics, delta) -> graphics.blitSprite(RenderPipelines.GUI_TEXTURED, hotbar,
                graphics.guiWidth() / 2 - 91, graphics.guiHeight() - 22, 182, 22));
    }

    public Screen screen() {
        return screen;
    }

    /** Shows the screen (null returns to the game); the old one gets removed(). */
    public void setScreen(Screen next) {
        Screen previous = screen;
        screen = next;
        if (previous != null && previous != next) {
            previous.removed();
        }
        if (next != null) {
            next.init(minecraft, minecraft.guiWidth(), minecraft.guiHeight());
        }
    }
}
