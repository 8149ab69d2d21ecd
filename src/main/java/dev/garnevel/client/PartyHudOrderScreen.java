/*
 * Screen for reordering the party members that the HUD orders by hand. init reads the manual
 * member list from PartyHudSettings and the current snapshot, adds an up and a down button per row
 * and records the menu revision. Each button moves its member by -1 or 1 through
 * PartyHudSettings.moveMember and rebuilds the widgets so the buttons match the new order. The
 * render pass reads the list again each frame for the labels, and tick rebuilds whenever
 * PartyClientState reports a menu revision other than the one seen in init.
 */
package dev.garnevel.client;

import dev.garnevel.network.PartyMemberSnapshot;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;

/**
 * Lists the manually ordered members with up and down buttons. Each move, and each new menu
 * revision, rebuilds the widgets.
 */
public final class PartyHudOrderScreen extends ScaledPartyScreen {
    /**
     * Logical panel size passed to ScaledPartyScreen; every widget and text offset here is
     * relative to uiLeft and uiTop inside it.
     */
    private static final int WIDTH = 420;
    private static final int HEIGHT = 340;

    private final Screen parent;
    /**
     * Revision captured on each init; tick compares against it.
     */
    private long observedRevision;

    public PartyHudOrderScreen(Screen parent) {
        super(PartyUi.text("better_party.hud.order_title"), WIDTH, HEIGHT);
        this.parent = parent;
    }

    @Override
    protected void init() {
        int left = uiLeft();
        int top = uiTop();
        // Read before the member list, so any later change yields a different revision and
        // triggers a rebuild.
        observedRevision = PartyClientState.menuRevision();
        List<PartyMemberSnapshot> members = PartyHudSettings.manualMembers(PartyClientState.snapshot().members());
        // Button rows start at top + 70, six pixels above the label rows at top + 76, and both
        // step by 24, so each label sits beside its buttons.
        int rowY = top + 70;
        for (PartyMemberSnapshot member : members) {
            // Each lambda captures its row's member, but applies the move to a freshly read
            // snapshot rather than to the list read in init.
            addRenderableWidget(Button.builder(PartyUi.text("better_party.hud.order_up"), button -> {
                PartyHudSettings.moveMember(member.playerId(), -1, PartyClientState.snapshot().members());
                // Rebuilding runs init again, which reads the new order and captures the members
                // again for each row.
                rebuildWidgets();
            }).bounds(left + 300, rowY, 38, 20).build());
            addRenderableWidget(Button.builder(PartyUi.text("better_party.hud.order_down"), button -> {
                PartyHudSettings.moveMember(member.playerId(), 1, PartyClientState.snapshot().members());
                rebuildWidgets();
            }).bounds(left + 344, rowY, 38, 20).build());
            rowY += 24;
        }
        addRenderableWidget(Button.builder(PartyUi.text("better_party.common.back"), button -> onClose())
                .bounds(left + 145, top + 306, 130, 22)
                .build());
    }

    @Override
    protected void extractPartyRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int left = uiLeft();
        int top = uiTop();
        PartyUi.frame(graphics, left, top, WIDTH, HEIGHT, 0xF218202D);
        graphics.text(font, PartyUi.text("better_party.hud.order_heading"), left + 28, top + 20, 0xFFFFD98A, true);
        graphics.text(font, PartyUi.fit(font, PartyUi.text("better_party.hud.order_hint"), WIDTH - 56),
                left + 28, top + 42, 0xFFB9C3D2, true);
        // This list is read again every frame. tick() rebuilds the buttons when the snapshot
        // changes, so they follow the labels.
        List<PartyMemberSnapshot> members = PartyHudSettings.manualMembers(PartyClientState.snapshot().members());
        int rowY = top + 76;
        for (PartyMemberSnapshot member : members) {
            graphics.text(font, PartyUi.fit(font,
                            PartyUi.text("better_party.party.member_label", member.name(), PartyUi.role(member.role())), 250),
                    left + 34, rowY, member.online() ? 0xFFF0F2F5 : 0xFF777B84, true);
            rowY += 24;
        }
        // Children are drawn after the frame and labels so the buttons appear on top.
        extractPartyChildren(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void tick() {
        super.tick();
        // Rebuilds only when the revision has changed, not on every tick.
        if (PartyClientState.menuRevision() != observedRevision) rebuildWidgets();
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one instead of closing all screens.
        minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
