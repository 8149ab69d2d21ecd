/*
 * Turns the player's inventory screen into an editor for the party inventory button. Each frame it
 * draws the normal inventory plus a three-line panel with the current scale, offsets and
 * visibility read from PartyHudSettings, placed so it does not cover the button. Key presses and
 * scrolling change those settings at once and are reflected in the next frame. Closing saves the
 * settings and returns to the screen that opened the editor.
 */
package dev.garnevel.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public final class PartyInventoryButtonSettingsScreen extends InventoryScreen {
    private static final int PANEL_HEIGHT = 46;
    /**
     * Key code for the numpad minus, paired with the main minus key for shrinking the button.
     */
    private static final int KEY_NUMPAD_SUBTRACT = 333;

    private final Screen parent;

    public PartyInventoryButtonSettingsScreen(Screen parent) {
        // Uses the local player, so this screen can only be built while a player exists in the
        // client.
        super(Minecraft.getInstance().player);
        this.parent = parent;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);

        Component heading = PartyUi.text("better_party.inventory.settings.heading");
        Component hint = PartyUi.text("better_party.inventory.settings.hint");
        Component values = PartyUi.text(
                "better_party.inventory.settings.position",
                PartyHudSettings.inventoryButtonScalePercentage(),
                PartyHudSettings.inventoryButtonOffsetX(),
                PartyHudSettings.inventoryButtonOffsetY(),
                PartyUi.onOff(PartyHudSettings.showInventoryButton()));

        // Keeps at least 120 pixels even on very narrow windows, then caps the panel at the widest
        // of the three lines plus 16 padding, never below 190. Example: width 400 and a widest
        // line of 220 gives a 236 wide panel at x 82.
        int availableWidth = Math.max(120, width - 8);
        int panelWidth = Math.min(
                availableWidth,
                Math.max(190, Math.max(
                        font.width(heading),
                        Math.max(font.width(hint), font.width(values))) + 16));
        int panelX = (width - panelWidth) / 2;
        int panelY = panelY(panelX, panelWidth);

        PartyUi.frame(graphics, panelX, panelY, panelWidth, PANEL_HEIGHT, 0xF018202D);
        // Each line is trimmed to the panel width minus its 6 pixel side margins, so long
        // translations are cut rather than overflowing the frame.
        graphics.text(font, PartyUi.fit(font, heading, panelWidth - 12),
                panelX + 6, panelY + 6, 0xFFFFD98A, true);
        graphics.text(font, PartyUi.fit(font, hint, panelWidth - 12),
                panelX + 6, panelY + 18, 0xFFB9C3D2, true);
        graphics.text(font, PartyUi.fit(font, values, panelWidth - 12),
                panelX + 6, panelY + 30, 0xFFD3B981, true);
    }

    /**
     * Tries above the inventory, below it, the top edge and the bottom edge, in that order, and
     * takes the first spot whose box, grown by 2 pixels on every side, misses the button. If all
     * four overlap, the panel goes to the edge opposite the half of the screen holding the
     * button's centre.
     */
    private int panelY(int panelX, int panelWidth) {
        int highestY = 2;
        // On a window shorter than the panel this collapses to the top margin, so both bounds stay
        // valid for clamp.
        int lowestY = Math.max(highestY, height - PANEL_HEIGHT - 2);
        int aboveInventory = clamp(getGuiTop() - PANEL_HEIGHT - 3, highestY, lowestY);
        int belowInventory = clamp(getGuiTop() + getYSize() + 3, highestY, lowestY);
        PartyInventoryButton.Bounds button = PartyInventoryButton.bounds(this);
        int[] candidates = {aboveInventory, belowInventory, highestY, lowestY};
        for (int candidate : candidates) {
            if (!button.intersects(panelX - 2, candidate - 2, panelWidth + 4, PANEL_HEIGHT + 4)) {
                return candidate;
            }
        }
        return button.y() + button.height() / 2 < height / 2 ? lowestY : highestY;
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // The low two modifier bits are Shift and Control in GLFW, and holding either moves the
        // button 5 pixels per press instead of 1.
        int step = (event.modifiers() & 3) != 0 ? 5 : 1;
        switch (event.key()) {
            case 262 -> PartyHudSettings.moveInventoryButton(step, 0);
            case 263 -> PartyHudSettings.moveInventoryButton(-step, 0);
            case 264 -> PartyHudSettings.moveInventoryButton(0, step);
            case 265 -> PartyHudSettings.moveInventoryButton(0, -step);
            case 45, KEY_NUMPAD_SUBTRACT ->
                    PartyHudSettings.adjustInventoryButtonScale(-1);
            case 61, 334 ->
                    PartyHudSettings.adjustInventoryButtonScale(1);
            case 82 -> PartyHudSettings.resetInventoryButton();
            case 72 -> PartyHudSettings.toggleInventoryButton();
            // Unhandled keys go to the inventory screen, so Escape and other normal inventory keys
            // still work.
            default -> {
                return super.keyPressed(event);
            }
        }
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (scrollY != 0) {
            // Only vertical scroll counts, and each event changes the scale by exactly one step
            // whatever its magnitude.
            PartyHudSettings.adjustInventoryButtonScale(scrollY > 0 ? 1 : -1);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void onClose() {
        // Saves before switching screens, so every change made here persists however the screen is
        // closed through this method.
        PartyHudSettings.saveInventoryButton();
        minecraft.gui.setScreen(parent);
    }
}
