// Stand-in for Minecraft's pressable widget: clicks and Enter/Space/keypad Enter call onPress; draws the button sprite and centred label.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public abstract class AbstractButton extends AbstractWidget {
    private static final WidgetSprites SPRITES = new WidgetSprites(
            Identifier.fromNamespaceAndPath("minecraft", "widget/button"),
            Identifier.fromNamespaceAndPath("minecraft", "widget/button_disabled"),
            Identifier.fromNamespaceAndPath("minecraft", "widget/button_highlighted"),
            Identifier.fromNamespaceAndPath("minecraft", "widget/button_disabled"));

    protected AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public abstract void onPress(InputWithModifiers input);

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        onPress(event);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!isActive() || (event.key() != 257 && event.key() != 32 && event.key() != 335)) {
            return false;
        }
        // A keyboard press makes no sound here, while Minecraft plays the click sound before
        // calling onPress.
        onPress(event);
        return true;
    }

    @Override
    protected final void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractContents(graphics, mouseX, mouseY, partialTick);
    }

    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, SPRITES.get(isActive(), isHoveredOrFocused()),
                getX(), getY(), getWidth(), getHeight());
        // A label wider than the button is drawn whole here, while Minecraft scrolls text that
        // does not fit.
        graphics.centeredText(Minecraft.getInstance().font, getMessage(), getX() + getWidth() / 2,
                getY() + (getHeight() - 8) / 2, isActive() ? 0xFFFFFFFF : 0xFFA0A0A0);
    }

    protected void defaultButtonNarrationText(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, getMessage());
    }
}
