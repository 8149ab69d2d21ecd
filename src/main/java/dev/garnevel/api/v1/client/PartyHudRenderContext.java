/*
 * Carries one frame's HUD state: the party, its members, the local player, the viewport size, the
 * origin, the scale, the partial tick, a preview flag, and addon rows keyed by player. The
 * canonical constructor is written out to validate its arguments and make immutable copies.
 * localMember and memberRows answer lookups from that stored state.
 */
package dev.garnevel.api.v1.client;

import dev.garnevel.api.v1.model.PartyMemberView;
import dev.garnevel.api.v1.model.PartyView;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/** State passed to HUD renderers for one frame. */
public record PartyHudRenderContext(
        PartyView party,
        List<PartyMemberView> members,
        Optional<UUID> localPlayerId,
        int screenWidth,
        int screenHeight,
        int originX,
        int originY,
        float scale,
        float partialTick,
        boolean preview,
        Map<UUID, List<PartyMemberHudRow>> addonRows
) {
    public PartyHudRenderContext(PartyView party, List<PartyMemberView> members,
                                 Optional<UUID> localPlayerId, int screenWidth, int screenHeight,
                                 int originX, int originY, float scale, float partialTick,
                                 boolean preview,
                                 Map<UUID, List<PartyMemberHudRow>> addonRows) {
        this.party = Objects.requireNonNull(party, "party");
        this.members = List.copyOf(members);
        this.localPlayerId = Objects.requireNonNull(localPlayerId, "localPlayerId");
        // Screen size must be non-negative, scale must be finite and positive, and partialTick
        // must be finite. The origin is not checked and may be negative.
        if (screenWidth < 0 || screenHeight < 0 || !Float.isFinite(scale) || scale <= 0f
                || !Float.isFinite(partialTick)) throw new IllegalArgumentException(
                "Invalid HUD viewport, scale or frame time");
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.originX = originX;
        this.originY = originY;
        this.scale = scale;
        this.partialTick = partialTick;
        this.preview = preview;
        // Each row list is copied and each key is null-checked. Map.copyOf then rejects null lists
        // and fixes the map, and it does not keep the insertion order.
        Map<UUID, List<PartyMemberHudRow>> copied = new LinkedHashMap<>();
        addonRows.forEach((id, rows) -> copied.put(Objects.requireNonNull(id), List.copyOf(rows)));
        this.addonRows = Map.copyOf(copied);
    }

    public Optional<PartyMemberView> localMember() {
        // The result is empty when there is no local player id or that id is not in the party.
        return localPlayerId.flatMap(party::member);
    }

    /** Immutable rows contributed by addons for the supplied member. */
    public List<PartyMemberHudRow> memberRows(UUID playerId) {
        // A player with no rows gets an empty list. A null id throws.
        return addonRows.getOrDefault(Objects.requireNonNull(playerId), List.of());
    }
}
