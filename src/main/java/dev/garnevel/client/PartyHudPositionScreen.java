/*
 * Full-screen editor for placing and sizing the party HUD over a generated preview party. init
 * builds a PartySnapshotPayload from the local player, or fixed values when there is none, plus a
 * fixed list of sample members cut to previewMemberCount. Input handlers change PartyHudSettings
 * and then clamp the HUD origin so the bounds from PartyHud.previewBounds stay on screen. Dragging
 * moves the HUD live and saves on release; scrolling and keys change scale, layout, position and
 * preview size, and closing saves before returning to the parent. An info panel sits at the
 * bottom, or at the top when the preview covers the bottom spot.
 */
package dev.garnevel.client;

import dev.garnevel.api.v1.client.PartyHudBounds;
import dev.garnevel.network.PartyMemberSnapshot;
import dev.garnevel.network.PartySnapshotPayload;
import dev.garnevel.party.Party;
import dev.garnevel.party.PartyAccess;
import dev.garnevel.party.PartyCategory;
import dev.garnevel.party.PartyRole;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.resources.Identifier;

public final class PartyHudPositionScreen extends Screen {
    /**
     * Panel height shared by drawing, placement and the click test, so all three cover the same
     * area.
     */
    private static final int INFO_HEIGHT = 64;
    private static final int KEY_NUMPAD_SUBTRACT = 333;

    private final Screen parent;
    private PartySnapshotPayload preview;
    /**
     * Number of sample members in the preview; 5 at start and after a reset.
     */
    private int previewMemberCount = 5;
    private boolean dragging;
    /**
     * Distance from the HUD origin to the grab point, so the origin does not jump to the cursor
     * when a drag starts.
     */
    private double dragOffsetX;
    private double dragOffsetY;

    public PartyHudPositionScreen(Screen parent) {
        super(PartyUi.text("better_party.hud.editor.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // The preview must exist first, because clampPreviewPosition does nothing while it is
        // null.
        preview = createPreview();
        clampPreviewPosition();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0x66000000);
        if (preview != null) PartyHud.renderPreview(graphics, minecraft, preview, partialTick);
        int panelWidth = infoPanelWidth();
        // The panel is centred horizontally; infoPanelY picks its vertical spot.
        int x = (width - panelWidth) / 2;
        int y = infoPanelY(x, panelWidth);
        var bounds = previewBounds();
        // A different fill is used when the preview still overlaps the panel, which happens when
        // it covers both the bottom and top spots.
        int background = intersects(bounds, x, y, panelWidth, INFO_HEIGHT) ? 0xB018202D : 0xF018202D;
        PartyUi.frame(graphics, x, y, panelWidth, INFO_HEIGHT, background);
        graphics.text(font, PartyUi.fit(font, PartyUi.text("better_party.hud.editor.title"), panelWidth - 12),
                x + 6, y + 6, 0xFFFFD98A, true);
        graphics.text(font, PartyUi.fit(font, PartyUi.text("better_party.hud.editor.hint"), panelWidth - 12),
                x + 6, y + 18, 0xFFB9C3D2, true);
        graphics.text(font, PartyUi.fit(font, PartyUi.text("better_party.hud.editor.hint_more"), panelWidth - 12),
                x + 6, y + 31, 0xFFB9C3D2, true);
        graphics.text(font, PartyUi.fit(font, PartyUi.text("better_party.hud.editor.values",
                        PartyHudSettings.scalePercentage(),
                        PartyUi.text(PartyHudSettings.hudLayout().translationKey()),
                        previewMemberCount), panelWidth - 12),
                x + 6, y + 45, 0xFFD3B981, true);
        // Called last so widgets draw over the preview and the panel.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Widgets get the click first; clicks on the info panel are then consumed, so they never
        // start a drag even when the HUD lies under the panel.
        if (super.mouseClicked(event, doubleClick)) return true;
        int panelWidth = infoPanelWidth();
        int x = (width - panelWidth) / 2;
        int y = infoPanelY(x, panelWidth);
        if (inside(event.x(), event.y(), x, y, panelWidth, INFO_HEIGHT)) return true;
        var bounds = previewBounds();
        if (!bounds.contains(event.x(), event.y())) return false;
        dragging = true;
        // Example: origin (40, 30) and a click at (55, 42) give an offset of (15, 12).
        dragOffsetX = event.x() - PartyHudSettings.positionX();
        dragOffsetY = event.y() - PartyHudSettings.positionY();
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (!dragging) return super.mouseDragged(event, dx, dy);
        var bounds = previewBounds();
        // The bounds may start away from the saved origin, so that gap is subtracted to keep the
        // whole box on screen; width 400, box width 120 and box x 10 past the origin give a max
        // origin x of 270. Math.max keeps the range non-empty when the HUD is wider than the
        // screen.
        int maxOriginX = Math.max(0, width - bounds.width() - (bounds.x() - PartyHudSettings.positionX()));
        int maxOriginY = Math.max(0, height - bounds.height() - (bounds.y() - PartyHudSettings.positionY()));
        int targetX = clamp((int) Math.round(event.x() - dragOffsetX), 0, maxOriginX);
        int targetY = clamp((int) Math.round(event.y() - dragOffsetY), 0, maxOriginY);
        // Updates only the live position; saving waits until release.
        PartyHudSettings.setHudPositionLive(targetX, targetY);
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (!dragging) return super.mouseReleased(event);
        dragging = false;
        // Saves once per drag rather than on every motion event.
        PartyHudSettings.saveHudPosition();
        return true;
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        // Horizontal-only scrolling is passed on.
        if (scrollY == 0d) return super.mouseScrolled(x, y, scrollX, scrollY);
        // One step per event whatever the scroll amount; the clamp follows because a larger scale
        // can push the HUD past the screen edge.
        PartyHudSettings.adjustScale(scrollY > 0d ? 1 : -1);
        clampPreviewPosition();
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Key codes 50-57, the digits 2 to 9, pick a preview of 2 to 9 members.
        if (event.key() >= 50 && event.key() <= 57) {
            // Example: key 50 gives 2 and key 57 gives 9.
            setPreviewMemberCount(event.key() - 48);
            // The member count changes the preview's size, so the origin is clamped again.
            clampPreviewPosition();
            return true;
        }
        // Step is 5 when either of the two lowest modifier bits is set, otherwise 1.
        int keyboardStep = (event.modifiers() & 3) != 0 ? 5 : 1;
        // Each handled key continues to the shared clamp and save below; unhandled keys go to
        // super and return before it.
        switch (event.key()) {
            case 263 -> PartyHudSettings.move(-keyboardStep, 0);
            case 262 -> PartyHudSettings.move(keyboardStep, 0);
            case 265 -> PartyHudSettings.move(0, -keyboardStep);
            case 264 -> PartyHudSettings.move(0, keyboardStep);
            case 61, 334 -> PartyHudSettings.adjustScale(1);
            case 45, KEY_NUMPAD_SUBTRACT -> PartyHudSettings.adjustScale(-1);
            case 86 -> PartyHudSettings.toggleHudLayout();
            // This key picks the largest preview, Party.MAX_MEMBERS, instead of a digit count.
            case 48 -> setPreviewMemberCount(Party.MAX_MEMBERS);
            case 82 -> resetEditorDefaults();
            case 69 -> {
                // Returns at once; onClose does the saving.
                onClose();
                return true;
            }
            default -> { return super.keyPressed(event); }
        }
        clampPreviewPosition();
        return true;
    }

    @Override
    public void onClose() {
        // Also keeps a position set by a drag that never got its release event, for example when a
        // key closes the screen mid-drag.
        PartyHudSettings.saveHudPosition();
        minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Wraps the bounds in PartyHudBounds so its clamp helpers keep the HUD within the screen width
     * and height. The result is applied and saved at once, so every handler that calls this also
     * persists its change.
     */
    private void clampPreviewPosition() {
        if (preview == null) return;
        var bounds = previewBounds();
        var rectangle = new PartyHudBounds(bounds.x(), bounds.y(), bounds.width(), bounds.height());
        PartyHudSettings.setHudPositionLive(
                rectangle.clampOriginX(PartyHudSettings.positionX(), width),
                rectangle.clampOriginY(PartyHudSettings.positionY(), height));
        PartyHudSettings.saveHudPosition();
    }

    private PartyHud.HudBounds previewBounds() {
        return PartyHud.previewBounds(minecraft, preview, width, height);
    }

    private int infoPanelWidth() {
        // Example: width 300 gives 292, width 100 gives 180 and width 1000 gives 520.
        return Math.min(Math.max(180, width - 8), 520);
    }

    private int infoPanelY(int panelX, int panelWidth) {
        // Bottom spot is 5 pixels above the lower edge and never above y 4; height 240 gives 171,
        // and if the preview overlaps there the panel moves to y 5.
        int bottomY = Math.max(4, height - INFO_HEIGHT - 5);
        var bounds = previewBounds();
        if (!intersects(bounds, panelX, bottomY, panelWidth, INFO_HEIGHT)) return bottomY;
        return 5;
    }

    private static boolean intersects(PartyHud.HudBounds bounds, int x, int y, int width, int height) {
        // Strict comparisons, so rectangles that only touch at an edge do not count as
        // overlapping.
        return bounds.x() < x + width && bounds.x() + bounds.width() > x
                && bounds.y() < y + height && bounds.y() + bounds.height() > y;
    }

    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        // Half-open test: the right and bottom edges fall outside.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    private void setPreviewMemberCount(int count) {
        // Keeps the count within the party's member limits before the preview is rebuilt.
        previewMemberCount = clamp(count, Party.MIN_MEMBERS, Party.MAX_MEMBERS);
        preview = createPreview();
    }

    private void resetEditorDefaults() {
        dragging = false;
        previewMemberCount = 5;
        // Also resets the HUD settings; keyPressed then clamps and saves the result.
        PartyHudSettings.resetHudLayout();
        preview = createPreview();
    }

    private PartySnapshotPayload createPreview() {
        // With no player, each value falls back to a fixed sample and the id comes from previewId.
        UUID localId = minecraft.player == null ? previewId("Local") : minecraft.player.getUUID();
        String localName = minecraft.player == null ? PartyUi.text("better_party.hud.preview.you").getString() : minecraft.player.getName().getString();
        var dimension = minecraft.player == null ? Identifier.fromNamespaceAndPath("minecraft", "overworld") : minecraft.player.level().dimension().identifier();
        float maxHealth = minecraft.player == null ? 20f : minecraft.player.getMaxHealth();
        float health = minecraft.player == null ? 20f : minecraft.player.getHealth();
        int armor = minecraft.player == null ? 8 : minecraft.player.getArmorValue();
        int food = minecraft.player == null ? 20 : minecraft.player.getFoodData().getFoodLevel();
        int level = minecraft.player == null ? 24 : minecraft.player.experienceLevel;
        List<PartyMemberSnapshot> allMembers = List.of(
                member(localId, localName, PartyRole.LEADER, 0, health, maxHealth, 0f, armor, food, level, dimension),
                member(previewId("Alex"), "Alex", PartyRole.OFFICER, 1, 17f, 20f, 0f, 14, 18, 31, dimension),
                member(previewId("Steve"), "Steve", PartyRole.MEMBER, 2, 13f, 20f, 0f, 5, 15, 12, dimension),
                member(previewId("Luna"), "Luna", PartyRole.MEMBER, 3, 20f, 20f, 4f, 18, 20, 46, dimension),
                member(previewId("Kai"), "Kai", PartyRole.MEMBER, 4, 8f, 20f, 0f, 0, 10, 7, dimension),
                member(previewId("Mia"), "Mia", PartyRole.MEMBER, 5, 19f, 20f, 0f, 9, 17, 22, dimension),
                member(previewId("Noah"), "Noah", PartyRole.MEMBER, 6, 15f, 20f, 2f, 11, 16, 28, dimension),
                member(previewId("Zoe"), "Zoe", PartyRole.MEMBER, 7, 11f, 20f, 0f, 6, 13, 18, dimension),
                member(previewId("Finn"), "Finn", PartyRole.MEMBER, 8, 6f, 20f, 0f, 3, 8, 9, dimension),
                member(previewId("Ivy"), "Ivy", PartyRole.MEMBER, 9, 20f, 20f, 0f, 16, 20, 52, dimension));
        // Copies the sublist so the preview does not hold a view of allMembers.
        List<PartyMemberSnapshot> members = List.copyOf(allMembers.subList(0, previewMemberCount));
        // Shows the real party name while in a party.
        String partyName = PartyClientState.snapshot().inParty()
                ? PartyClientState.snapshot().partyName()
                : PartyUi.text("better_party.hud.preview.party_name").getString();
        return new PartySnapshotPayload(true, previewId("Party"), partyName, PartyAccess.PUBLIC,
                false, true, true, true, true, true,
                previewMemberCount, Party.MAX_MEMBERS, PartyCategory.ADVENTURE, true, true, true,
                Party.DEFAULT_INVITE_EXPIRY_SECONDS, 0, 0, Party.DEFAULT_XP_SHARE_RADIUS, 32, Map.of(), Map.of(), members, List.of(), List.of(), false);
    }

    private static PartyMemberSnapshot member(UUID id, String name, PartyRole role, int colorIndex, float health, float maxHealth,
            float absorption, int armor, int food, int level, Identifier dimension) {
        // Every sample is marked online and shares the same trailing fixed values.
        return new PartyMemberSnapshot(id, name, role, colorIndex, true, health, maxHealth, absorption,
                armor, food, level, dimension, 0d, 64d, 0d);
    }

    private static UUID previewId(String name) {
        // nameUUIDFromBytes is deterministic, so each sample name maps to the same id on every
        // rebuild.
        return UUID.nameUUIDFromBytes(("better_party_preview_" + name).getBytes(StandardCharsets.UTF_8));
    }

    private static int clamp(int value, int minimum, int maximum) {
        // If minimum exceeds maximum, the result is minimum.
        return Math.max(minimum, Math.min(maximum, value));
    }
}
