/*
 * Shows a modal prompt for a party action and, on confirm, sends that action to the server and
 * returns to the parent screen. Each factory pairs an action with a target name and a translated
 * heading and question; leave and disband send an empty target. inviteCooldown builds a notice
 * instead, with a null action, which makes init add a single OK button and skips the warning line
 * when rendering. Cancel, OK and closing all return to the parent without sending anything.
 */
package dev.garnevel.client;

import dev.garnevel.network.PartyActionPayload;
import dev.garnevel.network.PartyNetwork;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class PartyConfirmationScreen extends ScaledPartyScreen {
    private static final int WIDTH = 360;
    private static final int HEIGHT = 180;

    private final Screen parent;
    /**
     * Null marks a notice with nothing to send; confirm can only be reached from the button init
     * adds when this is set.
     */
    private final PartyActionPayload.Action action;
    /**
     * Player name sent with the action; empty for leave, disband and notices.
     */
    private final String target;
    private final Component heading;
    private final Component question;

    private PartyConfirmationScreen(
            Screen parent,
            PartyActionPayload.Action action,
            String target,
            Component heading,
            Component question) {
        super(heading, WIDTH, HEIGHT);
        this.parent = parent;
        this.action = action;
        this.target = target;
        this.heading = heading;
        this.question = question;
    }

    public static PartyConfirmationScreen kick(Screen parent, String playerName) {
        return new PartyConfirmationScreen(
                parent,
                PartyActionPayload.Action.KICK,
                playerName,
                PartyUi.text("better_party.confirm.kick_heading"),
                PartyUi.text("better_party.confirm.kick_question", playerName));
    }

    public static PartyConfirmationScreen promote(Screen parent, String playerName) {
        return new PartyConfirmationScreen(
                parent,
                PartyActionPayload.Action.PROMOTE,
                playerName,
                PartyUi.text("better_party.confirm.promote_heading"),
                PartyUi.text("better_party.confirm.promote_question", playerName));
    }

    public static PartyConfirmationScreen demote(Screen parent, String playerName) {
        return new PartyConfirmationScreen(
                parent,
                PartyActionPayload.Action.DEMOTE,
                playerName,
                PartyUi.text("better_party.confirm.demote_heading"),
                PartyUi.text("better_party.confirm.demote_question", playerName));
    }

    public static PartyConfirmationScreen leave(Screen parent) {
        return new PartyConfirmationScreen(
                parent,
                PartyActionPayload.Action.LEAVE,
                "",
                PartyUi.text("better_party.confirm.leave_heading"),
                PartyUi.text("better_party.confirm.leave_question"));
    }

    public static PartyConfirmationScreen disband(Screen parent) {
        return new PartyConfirmationScreen(
                parent,
                PartyActionPayload.Action.DISBAND,
                "",
                PartyUi.text("better_party.confirm.disband_heading"),
                PartyUi.text("better_party.confirm.disband_question"));
    }

    public static PartyConfirmationScreen transferLeadership(Screen parent, String playerName) {
        return new PartyConfirmationScreen(
                parent,
                PartyActionPayload.Action.TRANSFER_LEADERSHIP,
                playerName,
                PartyUi.text("better_party.confirm.transfer_heading"),
                PartyUi.text("better_party.confirm.transfer_question", playerName));
    }

    public static PartyConfirmationScreen inviteCooldown(
            Screen parent,
            String playerName,
            int seconds) {
        // No action is attached, so this screen only informs and never sends a request.
        return new PartyConfirmationScreen(
                parent,
                null,
                "",
                PartyUi.text("better_party.notice.invite_cooldown_heading"),
                PartyUi.text("better_party.notice.invite_cooldown", playerName, seconds));
    }

    @Override protected void init() {
        int left = uiLeft();
        int top = uiTop();
        if (action == null) {
            // The 136-wide OK button at left + 112 is centred: 112 + 136 = 248, leaving 112 pixels
            // to the right edge of the 360-wide panel.
            addRenderableWidget(Button.builder(PartyUi.text("better_party.common.ok"), button -> onClose())
                    .bounds(left + 112, top + 116, 136, 22)
                    .build());
            return;
        }
        // Confirm and cancel sit at 38 and 186, each 136 wide, leaving a 12-pixel gap between them
        // and 38-pixel margins on both sides.
        addRenderableWidget(Button.builder(
                        PartyUi.text("better_party.common.confirm"),
                        button -> confirm())
                .bounds(left + 38, top + 116, 136, 22)
                .build());
        addRenderableWidget(Button.builder(
                        PartyUi.text("better_party.common.cancel"),
                        button -> onClose())
                .bounds(left + 186, top + 116, 136, 22)
                .build());
    }

    private void confirm() {
        // The request is sent and the parent shown at once; this screen does not wait for a reply
        // from the server.
        PartyNetwork.sendToServer(new PartyActionPayload(action, target));
        minecraft.gui.setScreen(parent);
    }

    @Override protected void extractPartyRenderState(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            float partialTick) {
        int left = uiLeft();
        int top = uiTop();
        // Darkens the whole canvas behind the panel with semi-transparent black.
        graphics.fill(0, 0, uiCanvasWidth(), uiCanvasHeight(), 0x88000000);
        PartyUi.frame(graphics, left, top, WIDTH, HEIGHT, 0xFA18202D);
        graphics.text(
                font,
                PartyUi.fit(font, heading, WIDTH - 56),
                left + 28,
                top + 24,
                0xFFFFD98A,
                true);
        graphics.centeredText(
                font,
                PartyUi.fit(font, question, WIDTH - 56),
                left + WIDTH / 2,
                top + 70,
                0xFFF0F2F5);
        // The warning line appears only when there is an action to confirm.
        if (action != null) {
            graphics.centeredText(
                    font,
                    PartyUi.fit(font, PartyUi.text("better_party.confirm.warning"), WIDTH - 56),
                    left + WIDTH / 2,
                    top + 91,
                    0xFFE39A78);
        }
        extractPartyChildren(graphics, mouseX, mouseY, partialTick);
    }

    @Override public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    @Override public boolean isPauseScreen() {
        return false;
    }
}
