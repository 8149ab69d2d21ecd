/*
 * Draws a button beside the inventory screen's recipe-book button. In normal mode it requests a
 * party sync from the server and opens PartyScreen. In editable mode a click does nothing; instead
 * dragging moves the button and scrolling resizes it, with offsets and scale written to
 * PartyHudSettings. Size and position are recalculated from those settings through bounds, which
 * keeps the button inside the screen, on construction, on each drag step that moves, on each
 * scroll and on every render. The static bounds method and the Bounds record with intersects can
 * also be used without a button instance.
 */
package dev.garnevel.client;

import dev.garnevel.network.PartyActionPayload;
import dev.garnevel.network.PartyNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.gui.screens.recipebook.RecipeBookComponent;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

final class PartyInventoryButton extends AbstractButton {
    static final int BASE_WIDTH = 20;
    static final int BASE_HEIGHT = 18;

    /**
     * The default position is set relative to the inventory's left edge and to the screen's
     * vertical centre; user offsets are added on top.
     */
    private static final int RECIPE_BUTTON_OFFSET_X = 104;
    private static final int RECIPE_BUTTON_OFFSET_Y = -22;
    /**
     * The icon texture is treated as a 1254-pixel square, and only the 714 by 624 region starting
     * at 270, 300 is drawn inside the button.
     */
    private static final int ICON_TEXTURE_SIZE = 1254;
    private static final int MOTIF_CROP_X = 270;
    private static final int MOTIF_CROP_Y = 300;
    private static final int MOTIF_CROP_WIDTH = 714;
    private static final int MOTIF_CROP_HEIGHT = 624;

    private static final Identifier ADVENTURERS_ICON =
            Identifier.fromNamespaceAndPath("better_party", "textures/gui/party_button_adventurers.png");
    private static final Identifier GREEN_PARTY_ICON =
            Identifier.fromNamespaceAndPath("better_party", "textures/gui/party_button_green.png");

    private final InventoryScreen inventory;
    private final boolean editable;
    /**
     * Fractional drag movement carried over between drag events so that slow drags still add up to
     * whole-pixel moves.
     */
    private double dragRemainderX;
    private double dragRemainderY;

    PartyInventoryButton(InventoryScreen inventory) {
        this(inventory, false);
    }

    PartyInventoryButton(InventoryScreen inventory, boolean editable) {
        super(
                0,
                0,
                scaledWidth(),
                scaledHeight(),
                PartyUi.text("better_party.inventory.button"));
        this.inventory = inventory;
        this.editable = editable;
        setTooltip(Tooltip.create(PartyUi.text(editable
                ? "better_party.inventory.edit_tooltip"
                : "better_party.inventory.tooltip")));
        updatePlacement();
    }

    @Override
    public void onPress(InputWithModifiers input) {
        // In editing mode a click must not open the party screen, so presses are ignored and only
        // drag and scroll act.
        if (editable) return;
        PartyNetwork.sendToServer(new PartyActionPayload(PartyActionPayload.Action.REQUEST_SYNC, ""));
        Minecraft.getInstance().gui.setScreen(new PartyScreen());
    }

    @Override
    protected void onDrag(MouseButtonEvent event, double deltaX, double deltaY) {
        if (!editable) return;
        dragRemainderX += deltaX;
        dragRemainderY += deltaY;
        // Casting truncates toward zero. Three drag steps of 0.4 build up to 0.4, 0.8 and then
        // 1.2; the third moves 1 pixel and keeps 0.2. A step of -0.7 moves nothing and keeps -0.7.
        int moveX = (int) dragRemainderX;
        int moveY = (int) dragRemainderY;
        dragRemainderX -= moveX;
        dragRemainderY -= moveY;
        if (moveX != 0 || moveY != 0) {
            // The position updates immediately but is only saved when the mouse is released.
            PartyHudSettings.moveInventoryButtonLive(moveX, moveY);
            updatePlacement();
        }
    }

    @Override
    public void onRelease(MouseButtonEvent event) {
        if (!editable) return;
        // Clears leftover fractions so the next drag does not start with a partial pixel from this
        // one.
        dragRemainderX = 0.0;
        dragRemainderY = 0.0;
        PartyHudSettings.saveInventoryButton();
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Returning false passes the scroll on when the button is not editable, the pointer is
        // elsewhere, or the scroll is only horizontal.
        if (!editable || !isMouseOver(mouseX, mouseY) || scrollY == 0.0) return false;
        // Each scroll event is one scale step in its direction, whatever the size of scrollY.
        PartyHudSettings.adjustInventoryButtonScale(scrollY > 0.0 ? 1 : -1);
        updatePlacement();
        return true;
    }

    @Override
    protected void extractContents(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            float partialTick) {
        // Recalculating on every frame picks up settings changed elsewhere and any change to the
        // inventory screen's size.
        updatePlacement();
        Identifier buttonSprite = RecipeBookComponent.RECIPE_BUTTON_SPRITES.get(isActive(), isHoveredOrFocused());
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, buttonSprite, getX(), getY(), getWidth(), getHeight());
        Identifier texture = PartyHudSettings.inventoryButtonIcon()
                == PartyHudSettings.InventoryButtonIcon.ADVENTURERS
                ? ADVENTURERS_ICON
                : GREEN_PARTY_ICON;
        // The insets are about 10% and 11% of the button size, with a minimum of 1. At the base 20
        // by 18 both round to 2, giving a 16 by 14 motif.
        int insetX = Math.max(1, Math.round(getWidth() * 0.10F));
        int insetY = Math.max(1, Math.round(getHeight() * 0.11F));
        int motifWidth = Math.max(1, getWidth() - insetX * 2);
        int motifHeight = Math.max(1, getHeight() - insetY * 2);
        graphics.blit(
                RenderPipelines.GUI_TEXTURED,
                texture,
                getX() + insetX,
                getY() + insetY,
                MOTIF_CROP_X,
                MOTIF_CROP_Y,
                motifWidth,
                motifHeight,
                MOTIF_CROP_WIDTH,
                MOTIF_CROP_HEIGHT,
                ICON_TEXTURE_SIZE,
                ICON_TEXTURE_SIZE);
    }

    private void updatePlacement() {
        Bounds bounds = bounds(inventory);
        setSize(bounds.width(), bounds.height());
        setPosition(bounds.x(), bounds.y());
    }

    static Bounds bounds(InventoryScreen inventory) {
        int width = scaledWidth();
        int height = scaledHeight();
        int desiredX = inventory.getGuiLeft() + RECIPE_BUTTON_OFFSET_X
                + PartyHudSettings.inventoryButtonOffsetX();
        int desiredY = inventory.height / 2 + RECIPE_BUTTON_OFFSET_Y
                + PartyHudSettings.inventoryButtonOffsetY();
        // Keeps a 2-pixel margin inside the screen. The outer Math.max stops the upper limit from
        // falling below 2 on a screen too small for the button, which pins it at 2.
        return new Bounds(
                clamp(desiredX, 2, Math.max(2, inventory.width - width - 2)),
                clamp(desiredY, 2, Math.max(2, inventory.height - height - 2)),
                width,
                height);
    }

    /**
     * For example, 150% gives round(30.0) = 30. The width never drops below 10.
     */
    private static int scaledWidth() {
        return Math.max(10, Math.round(BASE_WIDTH
                * PartyHudSettings.inventoryButtonScalePercentage() / 100.0F));
    }

    /**
     * For example, 50% gives round(9.0) = 9, which is also the minimum height.
     */
    private static int scaledHeight() {
        return Math.max(9, Math.round(BASE_HEIGHT
                * PartyHudSettings.inventoryButtonScalePercentage() / 100.0F));
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    @Override
    public void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }

    record Bounds(int x, int y, int width, int height) {
        /**
         * The comparisons are strict, so boxes that only share an edge do not count: x 0 with
         * width 20 against another box at x 20 fails 20 > 20.
         */
        boolean intersects(int otherX, int otherY, int otherWidth, int otherHeight) {
            return x < otherX + otherWidth
                    && x + width > otherX
                    && y < otherY + otherHeight
                    && y + height > otherY;
        }
    }
}
