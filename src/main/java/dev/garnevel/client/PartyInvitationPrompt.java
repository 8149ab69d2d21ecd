/*
 * Opens an invitation screen when a party snapshot shows a pending invite and closes it when the
 * invite disappears. It remembers the last prompted party so repeated snapshots for the same
 * invite do not reopen the screen.
 */
package dev.garnevel.client;

import dev.garnevel.network.PartyListingSnapshot;
import dev.garnevel.network.PartySnapshotPayload;

import java.util.UUID;

import net.minecraft.client.Minecraft;

public final class PartyInvitationPrompt {
    /**
     * Cleared whenever no invite is present, so a later invite from the same party prompts again.
     */
    private static UUID lastPromptedParty;

    private PartyInvitationPrompt() {
    }

    public static void handle(PartySnapshotPayload payload) {
        // A player already in a party is never prompted, and only the first invited listing is
        // shown.
        PartyListingSnapshot invitation = payload.inParty()
                ? null
                : payload.availableParties().stream()
                        .filter(PartyListingSnapshot::invited)
                        .findFirst()
                        .orElse(null);
        if (invitation == null) {
            lastPromptedParty = null;
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.gui.screen() instanceof PartyInvitationScreen current) {
                // Screen changes are queued on the client thread with execute.
                minecraft.execute(current::onClose);
            }
            return;
        }
        if (invitation.partyId().equals(lastPromptedParty)) {
            return;
        }

        lastPromptedParty = invitation.partyId();
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.execute(() -> minecraft.gui.setScreen(
                new PartyInvitationScreen(minecraft.gui.screen(), invitation)));
    }
}
