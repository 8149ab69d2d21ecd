/*
 * Modal prompt that shows who invited the player, the party's name, size, access and category, and
 * a live countdown. Accept or Deny sends the matching PartyActionPayload to the server and returns
 * to the previous screen. The countdown's deadline is fixed when the screen is built from the
 * client's current snapshot, and tick closes the screen once it passes.
 */
package dev.garnevel.client;

import dev.garnevel.network.PartyActionPayload;
import dev.garnevel.network.PartyListingSnapshot;
import dev.garnevel.network.PartyNetwork;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;

import org.jspecify.annotations.Nullable;

public final class PartyInvitationScreen extends ScaledPartyScreen {
    private static final int WIDTH = 360;
    private static final int HEIGHT = 190;

    private final @Nullable Screen parent;
    private final PartyListingSnapshot invitation;
    /**
     * Wall-clock deadline in milliseconds, fixed at construction from the snapshot's remaining
     * invite seconds. A negative remaining time counts as zero, so the screen closes on its first
     * tick.
     */
    private final long expiresAtMillis;

    public PartyInvitationScreen(@Nullable Screen parent, PartyListingSnapshot invitation) {
        super(PartyUi.text("better_party.invitation.title"), WIDTH, HEIGHT);
        this.parent = parent;
        this.invitation = invitation;
        this.expiresAtMillis = System.currentTimeMillis()
                + Math.max(0, PartyClientState.snapshot().inviteSecondsRemaining()) * 1000L;
    }

    @Override
    protected void init() {
        int left = uiLeft();
        int top = uiTop();
        // Buttons sit side by side, each 128 wide with a 20 pixel gap, laid out from the scaled
        // screen's origin.
        addRenderableWidget(Button.builder(
                        PartyUi.text("better_party.common.accept"),
                        button -> answer(PartyActionPayload.Action.ACCEPT))
                .bounds(left + 42, top + 136, 128, 22)
                .build());
        addRenderableWidget(Button.builder(
                        PartyUi.text("better_party.common.deny"),
                        button -> answer(PartyActionPayload.Action.DENY))
                .bounds(left + 190, top + 136, 128, 22)
                .build());
    }

    @Override
    protected void extractPartyRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int left = uiLeft();
        int top = uiTop();
        // Dims the whole canvas behind the dialog with a translucent black fill.
        graphics.fill(0, 0, uiCanvasWidth(), uiCanvasHeight(), 0x88000000);
        PartyUi.frame(graphics, left, top, WIDTH, HEIGHT, 0xFA18202D);

        graphics.text(font, PartyUi.fit(font, PartyUi.text("better_party.invitation.heading"), WIDTH - 48),
                left + 24, top + 20, 0xFFFFD98A, true);
        graphics.centeredText(font, PartyUi.fit(font,
                        PartyUi.text("better_party.invitation.from", invitation.inviterName()), WIDTH - 48),
                left + WIDTH / 2, top + 58, 0xFFD7DCE5);
        graphics.centeredText(font, PartyUi.fit(font, invitation.name(), WIDTH - 48),
                left + WIDTH / 2, top + 78, 0xFFFFFFFF);
        graphics.centeredText(font, PartyUi.fit(font, PartyUi.text(
                        "better_party.invitation.details",
                        invitation.size(),
                        invitation.capacity(),
                        PartyUi.access(invitation.access()),
                        PartyUi.category(invitation.category())), WIDTH - 48),
                left + WIDTH / 2, top + 98, 0xFF9FAABA);

        // Rounds up to whole seconds so the label shows 1 until the deadline passes. Example: 4001
        // ms left gives (4001 + 999) / 1000 = 5.
        int remainingSeconds = (int) Math.max(
                0,
                (expiresAtMillis - System.currentTimeMillis() + 999) / 1000);
        // Switches to red for the last five seconds.
        int countdownColor = remainingSeconds <= 5 ? 0xFFFF6B5F : 0xFFFFC95B;
        graphics.centeredText(font, PartyUi.fit(font,
                        PartyUi.text("better_party.invitation.expires", remainingSeconds), WIDTH - 48),
                left + WIDTH / 2, top + 116, countdownColor);

        extractPartyChildren(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void tick() {
        super.tick();
        if (System.currentTimeMillis() >= expiresAtMillis) {
            onClose();
        }
    }

    private void answer(PartyActionPayload.Action action) {
        // The text field is sent empty.
        PartyNetwork.sendToServer(new PartyActionPayload(action, ""));
        onClose();
    }
}
