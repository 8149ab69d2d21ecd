/*
 * Lists add-on settings pages from GarneVelClientApi and lets the player open one, showing at most
 * seven at a time. The open helpers first decide whether a list is needed at all. init builds one
 * button per visible page from the scroll offset. Scrolling moves that offset and rebuilds the
 * widgets so init runs again for the new window. Closing returns to the screen the list was opened
 * from.
 */
package dev.garnevel.client;

import dev.garnevel.api.v1.client.AddonSettingsScope;
import dev.garnevel.api.v1.client.GarneVelClientApi;
import dev.garnevel.api.v1.client.GarneVelClientApi.AddonSettingsPage;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class PartyAddonSettingsScreen extends ScaledPartyScreen {
    private static final int WIDTH = 380;
    private static final int HEIGHT = 310;
    /**
     * Buttons shown at once; with more pages than this, the scroll hint is drawn and scrolling is
     * enabled.
     */
    private static final int VISIBLE_ROWS = 7;

    private final Screen parent;
    private final List<AddonSettingsPage> pages;
    /**
     * Index of the first visible page, kept between 0 and pages.size() minus VISIBLE_ROWS by
     * mouseScrolledInPartyUi.
     */
    private int scroll;

    private PartyAddonSettingsScreen(Screen parent, List<AddonSettingsPage> pages) {
        super(PartyUi.text("better_party.addons.title"), WIDTH, HEIGHT);
        this.parent = parent;
        this.pages = pages;
    }

    static Screen open(Screen parent) {
        return open(parent, GarneVelClientApi.addonSettingsPages());
    }

    static Screen open(Screen parent, AddonSettingsScope scope) {
        return open(parent, GarneVelClientApi.addonSettingsPages(scope));
    }

    /**
     * With no pages the parent itself is returned, so no empty list appears. A single page that
     * can open is opened directly with the caller's parent. A single page that cannot open still
     * gets the list, where its button is disabled.
     */
    private static Screen open(Screen parent, List<AddonSettingsPage> pages) {
        if (pages.isEmpty()) return parent;
        if (pages.size() == 1 && pages.get(0).canOpen()) {
            return pages.get(0).createScreen(parent);
        }
        return new PartyAddonSettingsScreen(parent, pages);
    }

    @Override
    protected void init() {
        int left = uiLeft();
        int top = uiTop();
        // Rows start 70 pixels below the top and step by 26, so the seventh sits at top + 226,
        // above the scroll hint at 258 and the back button at 276.
        int rowY = top + 70;
        int end = Math.min(pages.size(), scroll + VISIBLE_ROWS);
        for (int index = scroll; index < end; index++) {
            AddonSettingsPage page = pages.get(index);
            Component scope = PartyUi.text(page.scope() == AddonSettingsScope.PERSONAL
                    ? "better_party.addons.scope.personal"
                    : "better_party.addons.scope.party_leader");
            // Pages the player cannot edit get the read-only text in front of their scope label.
            if (!page.canEdit()) {
                scope = PartyUi.text("better_party.addons.read_only")
                        .copy()
                        .append(" ")
                        .append(scope);
            }
            Component label = scope.copy()
                    .append(" - ")
                    .append(page.displayName());
            // The label is fitted to 304 pixels inside the 312-wide button; clicking opens the
            // page's own screen with this list as its parent.
            Button pageButton = Button.builder(
                            Component.literal(PartyUi.fit(font, label, 304)),
                            button -> minecraft.gui.setScreen(page.createScreen(this)))
                    .bounds(left + 34, rowY, 312, 20)
                    .build();
            pageButton.active = page.canOpen();
            addRenderableWidget(pageButton);
            rowY += 26;
        }
        addRenderableWidget(Button.builder(PartyUi.text("better_party.common.back"), button -> onClose())
                .bounds(left + 105, top + 276, 170, 20)
                .build());
    }

    @Override
    protected void extractPartyRenderState(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            float partialTick) {
        int left = uiLeft();
        int top = uiTop();
        PartyUi.frame(graphics, left, top, WIDTH, HEIGHT, 0xF018202D);
        graphics.text(
                font,
                PartyUi.text("better_party.addons.heading"),
                left + 34,
                top + 22,
                0xFFFFD98A,
                true);
        graphics.text(
                font,
                PartyUi.fit(font, PartyUi.text("better_party.addons.hint"), 312),
                left + 34,
                top + 43,
                0xFFB9C3D2,
                true);
        if (pages.size() > VISIBLE_ROWS) {
            graphics.centeredText(
                    font,
                    PartyUi.text("better_party.addons.scroll_hint"),
                    left + WIDTH / 2,
                    top + 258,
                    0xFF7F8996);
        }
        extractPartyChildren(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    protected boolean mouseScrolledInPartyUi(
            double mouseX,
            double mouseY,
            double scrollX,
            double scrollY) {
        // With no vertical movement or nothing to scroll, the event is passed to the superclass.
        if (scrollY == 0.0 || pages.size() <= VISIBLE_ROWS) {
            return super.mouseScrolledInPartyUi(mouseX, mouseY, scrollX, scrollY);
        }
        // Scrolling down (negative scrollY) moves one page forward and up moves one back, clamped;
        // with 10 pages the offset stays within 0 to 3.
        int next = Math.max(0, Math.min(
                pages.size() - VISIBLE_ROWS,
                scroll + (scrollY < 0 ? 1 : -1)));
        if (next != scroll) {
            scroll = next;
            // Buttons exist only as built by init, so they are rebuilt to show the new window; an
            // unchanged offset skips the rebuild.
            rebuildWidgets();
        }
        return true;
    }

    @Override public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    @Override public boolean isPauseScreen() {
        return false;
    }
}
