/*
 * Asks for a password to join a listed party. init lays out a masked password box plus join and
 * cancel buttons at offsets from the scaled panel's corner. Join sends a JOIN_PARTY action with
 * the party id and the typed password, then goes straight back to the parent screen without
 * waiting for the server's reply. Cancel and closing also return to the parent. Rendering draws
 * the frame and three text lines, then the widgets.
 */
package dev.garnevel.client;

import dev.garnevel.network.PartyActionPayload;
import dev.garnevel.network.PartyListingSnapshot;
import dev.garnevel.network.PartyNetwork;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public final class PartyPasswordScreen extends ScaledPartyScreen {
    private static final int WIDTH = 360;
    private static final int HEIGHT = 190;

    private final Screen parent;
    private final PartyListingSnapshot party;
    private EditBox passwordBox;

    public PartyPasswordScreen(Screen parent, PartyListingSnapshot party) {
        super(PartyUi.text("better_party.password.title"), WIDTH, HEIGHT);
        this.parent = parent;
        this.party = party;
    }

    @Override
    protected void init() {
        int left = uiLeft();
        int top = uiTop();
        // Kept in a field because join reads its value; it is only set once init has run.
        this.passwordBox = addRenderableWidget(new EditBox(
                this.font, left + 38, top + 84, 284, 22,
                PartyUi.text("better_party.common.password")));
        // Typed input stops at 32 characters.
        passwordBox.setMaxLength(32);
        passwordBox.setHint(PartyUi.text("better_party.password.hint"));
        // The formatter only changes what is displayed, one bullet per visible character; getValue
        // still returns the plain text that join sends.
        passwordBox.addFormatter((visible, firstCharacter) -> FormattedCharSequence.forward(
                "•".repeat(visible.length()), Style.EMPTY));
        setInitialFocus(passwordBox);
        addRenderableWidget(Button.builder(PartyUi.text("better_party.common.join"), button -> join())
                .bounds(left + 38, top + 122, 136, 22)
                .build());
        addRenderableWidget(Button.builder(PartyUi.text("better_party.common.cancel"), button -> onClose())
                .bounds(left + 186, top + 122, 136, 22)
                .build());
    }

    private void join() {
        // The party's UUID travels as a string.
        PartyNetwork.sendToServer(new PartyActionPayload(PartyActionPayload.Action.JOIN_PARTY,
                this.party.partyId().toString(), this.passwordBox.getValue(), 0));
        // Any success or failure arrives later over the network.
        this.minecraft.gui.setScreen(this.parent);
    }

    @Override
    protected void extractPartyRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int left = uiLeft();
        int top = uiTop();
        // Text widths are fitted to 284, the width of the password box, so every line stays in the
        // same column.
        PartyUi.frame(graphics, left, top, WIDTH, HEIGHT, 0xF218202D);
        graphics.text(this.font, PartyUi.fit(this.font,
                PartyUi.text("better_party.password.heading"), 284), left + 38, top + 24, 0xFFFFD98A, true);
        graphics.text(this.font, PartyUi.fit(this.font, this.party.name(), 284), left + 38,
                top + 46, 0xFFF0F2F5, true);
        graphics.text(this.font, PartyUi.fit(this.font,
                PartyUi.text("better_party.password.description"), 284), left + 38,
                top + 63, 0xFF9FAABA, true);
        // Widgets are drawn after the panel and texts, so they appear on top.
        extractPartyChildren(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        // Escape returns to the parent screen rather than closing every screen.
        this.minecraft.gui.setScreen(this.parent);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player game running while this screen is open.
        return false;
    }
}
