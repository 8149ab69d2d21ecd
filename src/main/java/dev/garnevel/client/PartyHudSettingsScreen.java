/*
 * Builds a scaled settings panel for the party HUD in which most buttons flip or cycle one value
 * in PartyHudSettings and then relabel themselves from a fresh read of that value. The panel is
 * 430 wide and either 450 or 500 tall, depending on whether personal addon settings exist; that
 * choice is fixed when the screen is constructed and moves the addon section, the saved hint and
 * the Back button. init lays out the widgets from the current party snapshot and records the menu
 * revision. tick compares the revision against that record and rebuilds when it changes, or opens
 * PartyScreen once a party the screen was opened in is gone. Sub-screens get this screen as their
 * parent, and closing returns to whichever screen opened this one.
 */
package dev.garnevel.client;

import dev.garnevel.api.v1.client.AddonSettingsScope;
import dev.garnevel.api.v1.client.GarneVelClientApi;
import dev.garnevel.network.PartySnapshotPayload;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class PartyHudSettingsScreen extends ScaledPartyScreen {
    private static final int WIDTH = 430;
    private static final int BASE_HEIGHT = 450;
    private static final int ADDON_HEIGHT = 500;
    private final Screen parent;
    private final boolean openedInParty;
    private final boolean addonSettingsAvailable;
    private final int designHeight;
    /**
     * Menu revision seen by the last init or tick; tick does work only when PartyClientState
     * reports a different value.
     */
    private long observedRevision;

    public PartyHudSettingsScreen(Screen parent) {
        // Addon availability is checked once here and is never re-read, so the panel height stays
        // the same across widget rebuilds.
        this(parent, GarneVelClientApi.hasAddonSettings(AddonSettingsScope.PERSONAL));
    }

    /**
     * Takes the flag as a parameter so that the super height and the stored field come from one
     * evaluation and cannot disagree.
     */
    private PartyHudSettingsScreen(Screen parent, boolean addonSettingsAvailable) {
        super(PartyUi.text("better_party.hud.title"),
                WIDTH,
                addonSettingsAvailable ? ADDON_HEIGHT : BASE_HEIGHT);
        this.parent = parent;
        // Captured once so tick can tell whether a player who opened the screen inside a party has
        // since left it.
        this.openedInParty = PartyClientState.snapshot().inParty();
        this.addonSettingsAvailable = addonSettingsAvailable;
        // Mirrors the height given to super so that the frame drawn in extractPartyRenderState
        // matches the scaled area.
        this.designHeight = addonSettingsAvailable ? ADDON_HEIGHT : BASE_HEIGHT;
    }

    @Override
    protected void init() {
        int left = uiLeft();
        int top = uiTop();
        // Re-recorded on every init, which includes rebuilds, so the rebuild that tick triggers
        // does not cause another rebuild on the next tick.
        observedRevision = PartyClientState.menuRevision();
        PartySnapshotPayload snapshot = PartyClientState.snapshot();
        addRenderableWidget(Button.builder(PartyUi.text("better_party.common.close"), button -> onClose())
                .bounds(left + WIDTH - 34, top + 12, 20, 20)
                .build());

        // When no styles are registered and the default style is selected, the Styles button is
        // skipped, so the editor spans the full 362. Otherwise it is 234 wide, ending at
        // 34+234=268 and leaving an 8 pixel gap before the 120-wide Styles button at 276. This
        // condition is the exact negation of the one below.
        int editorButtonWidth = GarneVelClientApi.hudStyles().isEmpty()
                && GarneVelClientApi.DEFAULT_HUD_STYLE.equals(GarneVelClientApi.selectedHudStyleId()) ? 362 : 234;
        addRenderableWidget(Button.builder(PartyUi.text("better_party.hud.layout_editor"),
                        button -> minecraft.gui.setScreen(GarneVelClientApi.createHudEditor(this)))
                .bounds(left + 34, top + 80, editorButtonWidth, 20)
                .build());
        if (!GarneVelClientApi.hudStyles().isEmpty()
                || !GarneVelClientApi.DEFAULT_HUD_STYLE.equals(GarneVelClientApi.selectedHudStyleId())) {
            addRenderableWidget(Button.builder(PartyUi.text("better_party.hud.styles"),
                            button -> minecraft.gui.setScreen(new PartyHudStylesScreen(this)))
                    .bounds(left + 276, top + 80, 120, 20)
                    .build());
        }
        // Each setting button follows the same pattern: change the stored setting, then set its
        // own message from a new read so the label always shows the stored state.
        addRenderableWidget(Button.builder(legendLabel(), button -> {
                    PartyHudSettings.toggleLegend();
                    button.setMessage(legendLabel());
                })
                .bounds(left + 34, top + 105, 362, 20)
                .build());

        // In a party whose member locator is disabled, one inactive full-width notice replaces the
        // mode and intensity pair. Outside a party the pair is always shown.
        if (snapshot.inParty() && !snapshot.memberLocatorEnabled()) {
            Button disabledLocator = addRenderableWidget(Button.builder(
                            PartyUi.text("better_party.hud.member_locator_disabled"),
                            button -> {})
                    .bounds(left + 34, top + 130, 362, 20)
                    .build());
            // The handler is empty, and marking the button inactive also stops it being focused or
            // clicked.
            disabledLocator.active = false;
        } else {
            addRenderableWidget(Button.builder(memberLocatorLabel(), button -> {
                        PartyHudSettings.cycleMemberLocatorMode();
                        button.setMessage(memberLocatorLabel());
                    })
                    .bounds(left + 34, top + 130, 174, 20)
                    .build());
            addRenderableWidget(Button.builder(memberLocatorIntensityLabel(), button -> {
                        PartyHudSettings.cycleMemberLocatorIntensity();
                        button.setMessage(memberLocatorIntensityLabel());
                    })
                    .bounds(left + 222, top + 130, 174, 20)
                    .build());
        }

        addRenderableWidget(Button.builder(facesLabel(), button -> {
                    PartyHudSettings.toggleFaces();
                    button.setMessage(facesLabel());
                })
                .bounds(left + 34, top + 178, 174, 20)
                .build());
        addRenderableWidget(Button.builder(hungerLabel(), button -> {
                    PartyHudSettings.toggleHunger();
                    button.setMessage(hungerLabel());
                })
                .bounds(left + 222, top + 178, 174, 20)
                .build());
        addRenderableWidget(Button.builder(levelLabel(), button -> {
                    PartyHudSettings.toggleLevel();
                    button.setMessage(levelLabel());
                })
                .bounds(left + 34, top + 203, 174, 20)
                .build());
        addRenderableWidget(Button.builder(offlineLabel(), button -> {
                    PartyHudSettings.toggleOfflinePlayers();
                    button.setMessage(offlineLabel());
                })
                .bounds(left + 222, top + 203, 174, 20)
                .build());
        addRenderableWidget(Button.builder(sortLabel(), button -> {
                    PartyHudSettings.cycleSortMode();
                    button.setMessage(sortLabel());
                })
                .bounds(left + 34, top + 251, 362, 20)
                .build());
        addRenderableWidget(Button.builder(colorModeLabel(), button -> {
                    PartyHudSettings.cycleColorMode();
                    button.setMessage(colorModeLabel());
                })
                .bounds(left + 34, top + 276, 362, 20)
                .build());
        Button manualOrder = addRenderableWidget(Button.builder(
                        PartyUi.text("better_party.hud.manual_order"),
                        button -> minecraft.gui.setScreen(new PartyHudOrderScreen(this)))
                .bounds(left + 34, top + 301, 362, 20)
                .build());
        // Manual ordering needs a party. Because tick rebuilds on each revision change, this flag
        // follows joins and leaves while the screen is open.
        manualOrder.active = snapshot.inParty();
        addRenderableWidget(Button.builder(inventoryButtonLabel(), button -> {
                    PartyHudSettings.toggleInventoryButton();
                    button.setMessage(inventoryButtonLabel());
                })
                .bounds(left + 34, top + 349, 174, 20)
                .build());
        addRenderableWidget(Button.builder(inventoryButtonIconLabel(), button -> {
                    PartyHudSettings.cycleInventoryButtonIcon();
                    button.setMessage(inventoryButtonIconLabel());
                })
                .bounds(left + 222, top + 349, 174, 20)
                .build());
        addRenderableWidget(Button.builder(PartyUi.text("better_party.hud.inventory_button_settings"),
                        button -> minecraft.gui.setScreen(new PartyInventoryButtonSettingsScreen(this)))
                .bounds(left + 34, top + 374, 362, 20)
                .build());

        // The addon row at 416 exists only in the 500-high layout.
        if (addonSettingsAvailable) {
            addRenderableWidget(Button.builder(PartyUi.text("better_party.hud.addon_settings"),
                            button -> minecraft.gui.setScreen(
                                    PartyAddonSettingsScreen.open(this, AddonSettingsScope.PERSONAL)))
                    .bounds(left + 34, top + 416, 362, 20)
                    .build());
        }
        // 468 is 500 minus 32 and 418 is 450 minus 32, so Back keeps the same distance from the
        // bottom edge in both layouts.
        addRenderableWidget(Button.builder(PartyUi.text("better_party.common.back"), button -> onClose())
                .bounds(left + 130, top + (addonSettingsAvailable ? 468 : 418), 170, 20)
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
        // Uses designHeight rather than a constant so the frame grows with the addon layout.
        PartyUi.frame(graphics, left, top, WIDTH, designHeight, 0xF018202D);
        graphics.text(
                font,
                PartyUi.fit(font, PartyUi.text("better_party.hud.heading"), 362),
                left + 34,
                top + 22,
                0xFFFFD98A,
                true);
        // Reads the effective style id, unlike init, which tests the selected id, so the hint
        // follows whichever style is actually applied.
        graphics.text(
                font,
                PartyUi.fit(font, PartyUi.text(
                        GarneVelClientApi.DEFAULT_HUD_STYLE.equals(GarneVelClientApi.effectiveHudStyleId())
                                ? "better_party.hud.mandatory_hint"
                                : "better_party.hud.custom_style_hint"), 362),
                left + 34,
                top + 43,
                0xFFB9C3D2,
                true);
        // A 2-pixel divider inset 24 pixels from each side of the panel.
        graphics.fill(left + 24, top + 55, left + WIDTH - 24, top + 57, 0xFF76592F);
        graphics.text(font, PartyUi.text("better_party.hud.section_display"),
                left + 34, top + 66, 0xFFD3B981, true);
        graphics.text(font, PartyUi.text("better_party.hud.section_member_details"),
                left + 34, top + 164, 0xFFD3B981, true);
        graphics.text(font, PartyUi.text("better_party.hud.section_order_colors"),
                left + 34, top + 237, 0xFFD3B981, true);
        graphics.text(font, PartyUi.text("better_party.hud.section_inventory_button"),
                left + 34, top + 335, 0xFFD3B981, true);
        if (addonSettingsAvailable) {
            graphics.text(font, PartyUi.text("better_party.hud.section_addons"),
                    left + 34, top + 402, 0xFFD3B981, true);
        }
        // The hint is centred and sits just above the Back button in both layouts.
        graphics.centeredText(
                font,
                PartyUi.fit(font, PartyUi.text("better_party.hud.saved_hint"), 362),
                left + WIDTH / 2,
                top + (addonSettingsAvailable ? 448 : 402),
                0xFF7F8996);
        // Children are drawn after the frame and text so the buttons appear on top of them.
        extractPartyChildren(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        // Both the corner close button and Back route here and return to the screen that opened
        // this one.
        minecraft.gui.setScreen(parent);
    }

    @Override
    public void tick() {
        super.tick();
        long revision = PartyClientState.menuRevision();
        // No revision change means nothing needs rebuilding.
        if (revision == observedRevision) return;
        observedRevision = revision;
        // Only a screen that was opened inside a party gets replaced after leaving it. One opened
        // outside a party simply rebuilds.
        if (openedInParty && !PartyClientState.snapshot().inParty()) {
            minecraft.gui.setScreen(new PartyScreen());
            return;
        }
        // Runs init again, which reads the new snapshot and records the current revision.
        rebuildWidgets();
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running while the panel is open.
        return false;
    }

    private static Component legendLabel() {
        return toggleLabel("better_party.hud.legend", PartyHudSettings.showLegend());
    }

    private static Component facesLabel() {
        return toggleLabel("better_party.hud.faces", PartyHudSettings.showFaces());
    }

    private static Component hungerLabel() {
        return toggleLabel("better_party.hud.hunger", PartyHudSettings.showHunger());
    }

    private static Component levelLabel() {
        return toggleLabel("better_party.hud.level", PartyHudSettings.showLevel());
    }

    private static Component offlineLabel() {
        // Offline players are either shown grayed or hidden, so this label shows those two states
        // rather than on or off.
        return PartyUi.text(
                "better_party.hud.offline_players",
                PartyUi.text(PartyHudSettings.showOfflinePlayers()
                        ? "better_party.hud.offline_gray"
                        : "better_party.hud.offline_hidden"));
    }

    private static Component memberLocatorLabel() {
        Component mode = PartyUi.text(PartyHudSettings.memberLocatorMode().translationKey());
        return PartyUi.text("better_party.hud.member_locator", mode);
    }

    private static Component memberLocatorIntensityLabel() {
        // The intensity is passed as a percentage argument to the translated text instead of as a
        // nested translation key.
        return PartyUi.text(
                "better_party.hud.locator_intensity",
                PartyHudSettings.memberLocatorIntensityPercentage());
    }

    private static Component sortLabel() {
        return PartyUi.text("better_party.hud.sorting",
                PartyUi.text(PartyHudSettings.sortMode().translationKey()));
    }

    private static Component colorModeLabel() {
        return PartyUi.text("better_party.hud.color_mode",
                PartyUi.text(PartyHudSettings.colorMode().translationKey()));
    }

    private static Component inventoryButtonLabel() {
        return toggleLabel("better_party.hud.inventory_button", PartyHudSettings.showInventoryButton());
    }

    private static Component inventoryButtonIconLabel() {
        return PartyUi.text(
                "better_party.hud.inventory_icon",
                PartyUi.text(PartyHudSettings.inventoryButtonIcon().translationKey()));
    }

    /**
     * Combines a setting name with the shared on or off text through one common option template,
     * so all toggles read alike.
     */
    private static Component toggleLabel(String key, boolean enabled) {
        return PartyUi.text(
                "better_party.common.option",
                PartyUi.text(key),
                PartyUi.onOff(enabled));
    }
}
