/*
 * Lists HUD styles in pages of six, with a built-in default entry at index 0 placed ahead of the
 * registered styles. Clicking an entry selects it through GarneVelClientApi and rebuilds the
 * widgets, so the "> " marker moves to the new choice. The page index survives rebuilds, is
 * clamped in init, and is changed by the previous and next buttons, which then rebuild.
 */
package dev.garnevel.client;

import dev.garnevel.api.v1.client.GarneVelClientApi;
import dev.garnevel.api.v1.client.PartyHudStyle;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class PartyHudStylesScreen extends ScaledPartyScreen {
    private static final int WIDTH = 430;
    private static final int HEIGHT = 310;
    private static final int PAGE_SIZE = 6;

    private final Screen parent;
    /**
     * Zero-based page index. It is a field rather than a local so that it survives rebuildWidgets.
     */
    private int page;

    public PartyHudStylesScreen(Screen parent) {
        super(PartyUi.text("better_party.hud.styles"), WIDTH, HEIGHT);
        this.parent = parent;
    }

    @Override
    protected void init() {
        int left = uiLeft();
        int top = uiTop();
        List<PartyHudStyle> styles = GarneVelClientApi.hudStyles();
        // Counts the default entry too, so count is at least 1 and the first page is never empty.
        int count = styles.size() + 1;
        // Pulls the page back if the style list shrank. For example, 7 styles give count 8, and
        // the last page is (8-1)/6 = 1.
        page = Math.min(page, (count - 1) / PAGE_SIZE);
        // With count 8, page 1 covers indices 6 and 7 only.
        for (int index = page * PAGE_SIZE; index < Math.min(count, (page + 1) * PAGE_SIZE); index++) {
            // Index 0 is the built-in default, so registered styles are read with an offset of
            // one.
            String id = index == 0 ? GarneVelClientApi.DEFAULT_HUD_STYLE : styles.get(index - 1).id();
            Component name = index == 0
                    ? PartyUi.text("better_party.hud.style_default")
                    : styles.get(index - 1).displayName();
            Component label = Component.literal(id.equals(GarneVelClientApi.selectedHudStyleId()) ? "> " : "")
                    .append(name);
            // Trims the label to 346 pixels so it fits inside the 362-wide button.
            addRenderableWidget(Button.builder(Component.literal(PartyUi.fit(font, label, 346)),
                            button -> {
                                GarneVelClientApi.selectHudStyle(id);
                                rebuildWidgets();
                            })
                    .bounds(left + 34, top + 65 + index % PAGE_SIZE * 25, 362, 20)
                    .build());
        }
        Button previous = addRenderableWidget(Button.builder(Component.literal("<"),
                        button -> {
                            page--;
                            rebuildWidgets();
                        })
                .bounds(left + 34, top + 220, 40, 20)
                .build());
        // Previous is disabled on the first page, so page never goes below 0.
        previous.active = page > 0;
        Button next = addRenderableWidget(Button.builder(Component.literal(">"),
                        button -> {
                            page++;
                            rebuildWidgets();
                        })
                .bounds(left + WIDTH - 74, top + 220, 40, 20)
                .build());
        // Next stays active while entries remain past this page. For example, page 0 with count 8
        // gives 6 < 8.
        next.active = (page + 1) * PAGE_SIZE < count;
        addRenderableWidget(Button.builder(PartyUi.text("better_party.hud.layout_editor"),
                        button -> minecraft.gui.setScreen(GarneVelClientApi.createHudEditor(this)))
                .bounds(left + 84, top + 220, 262, 20)
                .build());
        addRenderableWidget(Button.builder(PartyUi.text("better_party.common.back"), button -> onClose())
                .bounds(left + 130, top + 270, 170, 20)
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
        graphics.text(font, PartyUi.text("better_party.hud.styles"), left + 34, top + 22, 0xFFFFD98A, true);
        graphics.text(font, PartyUi.fit(font, PartyUi.text("better_party.hud.styles_hint"), 362),
                left + 34, top + 43, 0xFFB9C3D2, true);
        extractPartyChildren(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        // Returns to the opening screen, which is where the Back button also leads.
        minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
