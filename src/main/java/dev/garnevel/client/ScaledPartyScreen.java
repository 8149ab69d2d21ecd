/*
 * Shrinks a fixed-size party interface to fit the window and keeps mouse input lined up with what
 * is drawn. partyUiScale picks one factor from the window size and the design size. Rendering
 * pushes that factor onto the pose stack and divides the mouse position by it, and each mouse
 * override divides event coordinates the same way, so subclasses work only in design units.
 * Subclasses draw in extractPartyRenderState and call extractPartyChildren to have the base screen
 * draw its widgets inside the same scaled pose.
 */
package dev.garnevel.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

abstract class ScaledPartyScreen extends Screen {
    private static final int SCREEN_MARGIN = 8;

    private final int designWidth;
    private final int designHeight;

    protected ScaledPartyScreen(Component title, int designWidth, int designHeight) {
        super(title);
        this.designWidth = designWidth;
        this.designHeight = designHeight;
    }

    /**
     * Returns 1 while the screen has no size yet, which avoids dividing by zero. Example: a
     * 300x200 window with a 400x250 design and the 8 margin gives 292/400 = 0.73 and 192/250 =
     * 0.768, so the scale is 0.73.
     */
    protected final float partyUiScale() {
        if (width <= 0 || height <= 0) {
            return 1.0F;
        }

        // Shrink the design to fit the window, never enlarging it and never going below 35%.
        float horizontal = (float) (width - SCREEN_MARGIN) / designWidth;
        float vertical = (float) (height - SCREEN_MARGIN) / designHeight;
        return Math.max(0.35F, Math.min(1.0F, Math.min(horizontal, vertical)));
    }

    /**
     * Window width in design units: at scale 0.73 a 300-wide window gives round(410.96) = 411.
     */
    protected final int uiCanvasWidth() {
        return Math.round(width / partyUiScale());
    }

    protected final int uiCanvasHeight() {
        return Math.round(height / partyUiScale());
    }

    /**
     * Centers the design on the canvas; a 411 canvas and a 400 design put the left edge at 5. The
     * value goes negative when even the 0.35 floor leaves the design wider than the canvas.
     */
    protected final int uiLeft() {
        return (uiCanvasWidth() - designWidth) / 2;
    }

    protected final int uiTop() {
        return (uiCanvasHeight() - designHeight) / 2;
    }

    @Override
    public final void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        float scale = partyUiScale();
        int scaledMouseX = Math.round(mouseX / scale);
        int scaledMouseY = Math.round(mouseY / scale);
        // Push and pop keep the scale from leaking into anything drawn after this screen.
        graphics.pose().pushMatrix();
        graphics.pose().scale(scale, scale);
        extractPartyRenderState(graphics, scaledMouseX, scaledMouseY, partialTick);
        graphics.pose().popMatrix();
    }

    protected abstract void extractPartyRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick);

    /**
     * Meant to be called from inside extractPartyRenderState, so widgets draw in the already
     * scaled pose with the already scaled mouse position.
     */
    protected final void extractPartyChildren(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public final boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        return super.mouseClicked(scaled(event), doubleClick);
    }

    @Override
    public final boolean mouseReleased(MouseButtonEvent event) {
        return super.mouseReleased(scaled(event));
    }

    @Override
    public final boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        float scale = partyUiScale();
        // Drag deltas are divided too, so a dragged widget moves the same design distance the
        // pointer covered.
        return super.mouseDragged(scaled(event), dragX / scale, dragY / scale);
    }

    @Override
    public final void mouseMoved(double mouseX, double mouseY) {
        float scale = partyUiScale();
        super.mouseMoved(mouseX / scale, mouseY / scale);
    }

    @Override
    public final boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        float scale = partyUiScale();
        // Only the pointer position is converted; scroll amounts pass through unchanged.
        return mouseScrolledInPartyUi(mouseX / scale, mouseY / scale, scrollX, scrollY);
    }

    /**
     * Overridable hook that receives the position in design units; the default hands it to the
     * base screen.
     */
    protected boolean mouseScrolledInPartyUi(double mouseX, double mouseY, double scrollX, double scrollY) {
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    // Converts screen coordinates into the scaled UI's coordinate space.
    private MouseButtonEvent scaled(MouseButtonEvent event) {
        float scale = partyUiScale();
        return new MouseButtonEvent(event.x() / scale, event.y() / scale, event.buttonInfo());
    }
}
