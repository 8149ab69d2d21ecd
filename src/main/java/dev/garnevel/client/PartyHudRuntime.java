/*
 * Turns a party snapshot and the members to show into a render context for the HUD API, then hands
 * drawing or layout to GarneVelClientApi with the caller's built-in HUD as the fallback. render
 * wraps the GUI graphics in a new canvas each time the API asks for one. bounds builds a preview
 * context with a zero partial tick from an explicit width and height instead of the GUI size.
 */
package dev.garnevel.client;

import dev.garnevel.api.v1.client.GarneVelClientApi;
import dev.garnevel.api.v1.client.PartyHudBounds;
import dev.garnevel.api.v1.client.PartyHudRenderContext;
import dev.garnevel.api.v1.client.PartyMemberHudRow;
import dev.garnevel.api.v1.model.PartyView;
import dev.garnevel.network.PartyMemberSnapshot;
import dev.garnevel.network.PartySnapshotPayload;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;

final class PartyHudRuntime {
    private PartyHudRuntime() {}

    static void render(
            GuiGraphicsExtractor graphics,
            PartySnapshotPayload party,
            List<PartyMemberSnapshot> members,
            float partialTick,
            boolean preview,
            Consumer<PartyHudRenderContext> builtIn) {

        PartyHudRenderContext context = context(party, members, graphics.guiWidth(), graphics.guiHeight(),
                partialTick, preview);
        // The built-in fallback receives the same context the styles and layers were given.
        GarneVelClientApi.renderHud(
                context, () -> new DefaultPartyHudCanvas(graphics), () -> builtIn.accept(context));
    }

    static PartyHudBounds bounds(
            PartySnapshotPayload party,
            List<PartyMemberSnapshot> members,
            int width,
            int height,
            Supplier<PartyHudBounds> builtIn) {

        return GarneVelClientApi.hudBounds(context(party, members, width, height, 0.0F, true), builtIn);
    }

    private static PartyHudRenderContext context(
            PartySnapshotPayload snapshot,
            List<PartyMemberSnapshot> members,
            int width,
            int height,
            float partialTick,
            boolean preview) {

        // Throws NoSuchElementException when the snapshot yields no party view, so callers must
        // pass a snapshot that maps to a party.
        PartyView party = PartyApiViews.party(snapshot).orElseThrow();
        // Keeps the order of the members list; a repeated player ID keeps a single entry.
        Map<UUID, List<PartyMemberHudRow>> rows = new LinkedHashMap<>();
        for (PartyMemberSnapshot member : members) {
            rows.put(member.playerId(), GarneVelClientApi.memberHudRows(party, member.playerId()));
        }
        Minecraft minecraft = Minecraft.getInstance();
        // Empty when the client has no player entity.
        Optional<UUID> localId = Optional.ofNullable(minecraft.player)
                .map(LocalPlayer::getUUID);
        // Without a local player, a preview treats the first party member as the viewer.
        if (preview && localId.isEmpty() && !party.members().isEmpty()) {
            localId = Optional.of(party.members().get(0).playerId());
        }
        // Each listed member must exist in the party view or orElseThrow fails the whole context;
        // position and scale are read from PartyHudSettings each time a context is built.
        return new PartyHudRenderContext(
                party,
                members.stream().map(member -> party.member(member.playerId()).orElseThrow())
                        .toList(),
                localId,
                width,
                height,
                PartyHudSettings.positionX(),
                PartyHudSettings.positionY(),
                PartyHudSettings.scale(),
                partialTick,
                preview,
                rows);
    }
}
