/*
 * Compares two snapshots of a party and reports each per-member difference to a callback as
 * PartyMemberChange events. views diffs PartyView snapshots by membership, online state, role,
 * stats, position and identity; data diffs per-member data maps by effects, vitals and values.
 * Both walk the union of player ids in sorted UUID order, so the same input always yields events
 * in the same order.
 */
package dev.garnevel.party;

import dev.garnevel.api.v1.model.PartyMemberChange;
import dev.garnevel.api.v1.model.PartyMemberData;
import dev.garnevel.api.v1.model.PartyMemberView;
import dev.garnevel.api.v1.model.PartyView;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Consumer;

public final class PartyMemberChanges {
    private PartyMemberChanges() {}

    public static void views(Optional<PartyView> before, Optional<PartyView> after, Consumer<PartyMemberChange> emit) {
        // When the viewer moved to a different party, the old party is reported as all LEFT and
        // the new one as all JOINED, each under its own party id.
        if (before.isPresent() && after.isPresent() && !before.get().partyId().equals(after.get().partyId())) {
            views(before, Optional.empty(), emit);
            views(Optional.empty(), after, emit);
            return;
        }
        if (before.isEmpty() && after.isEmpty()) {
            return;
        }
        // The new snapshot's id is preferred; past the check above, both ids are equal whenever
        // both are present.
        UUID partyId = after.or(() -> before).orElseThrow().partyId();
        Map<UUID, PartyMemberView> old = index(before);
        Map<UUID, PartyMemberView> now = index(after);
        // TreeSet orders ids by UUID compareTo, giving an order independent of map iteration.
        Set<UUID> ids = new TreeSet<>(old.keySet());
        ids.addAll(now.keySet());
        for (UUID id : ids) {
            PartyMemberView a = old.get(id);
            PartyMemberView b = now.get(id);
            Consumer<PartyMemberChange.Type> send = type -> emit.accept(new PartyMemberChange(partyId, id, type, Optional.ofNullable(a), Optional.ofNullable(b), Optional.empty(), Optional.empty()));
            // Joins and leaves end the checks for that member; otherwise one member can produce
            // several events, in the order listed below.
            if (a == null) { send.accept(PartyMemberChange.Type.JOINED); continue; }
            if (b == null) { send.accept(PartyMemberChange.Type.LEFT); continue; }
            if (a.online() != b.online()) send.accept(PartyMemberChange.Type.ONLINE_CHANGED);
            if (a.role() != b.role()) send.accept(PartyMemberChange.Type.ROLE_CHANGED);
            if (!a.stats().equals(b.stats())) send.accept(PartyMemberChange.Type.STATS_CHANGED);
            if (!a.position().equals(b.position())) send.accept(PartyMemberChange.Type.POSITION_CHANGED);
            // Name, slot index and colour changes are merged into one IDENTITY_CHANGED event.
            if (!a.name().equals(b.name()) || a.slotIndex() != b.slotIndex() || a.colorArgb() != b.colorArgb()) send.accept(PartyMemberChange.Type.IDENTITY_CHANGED);
        }
    }

    private static Map<UUID, PartyMemberView> index(Optional<PartyView> party) {
        Map<UUID, PartyMemberView> result = new LinkedHashMap<>();
        party.ifPresent(p -> p.members().forEach(m -> result.put(m.playerId(), m)));
        return result;
    }

    /**
     * A member missing from one map is compared as null in all three categories, so it gets an
     * event for each category whose value on the other side is non-null; no JOINED or LEFT is sent
     * here.
     */
    public static void data(UUID partyId, Map<UUID, PartyMemberData> before, Map<UUID, PartyMemberData> after, Consumer<PartyMemberChange> emit) {
        Set<UUID> ids = new TreeSet<>(before.keySet());
        ids.addAll(after.keySet());
        for (UUID id : ids) {
            PartyMemberData a = before.get(id);
            PartyMemberData b = after.get(id);
            Consumer<PartyMemberChange.Type> send = type -> emit.accept(new PartyMemberChange(partyId, id, type, Optional.empty(), Optional.empty(), Optional.ofNullable(a), Optional.ofNullable(b)));
            if (!Objects.equals(a == null ? null : a.effects(), b == null ? null : b.effects())) send.accept(PartyMemberChange.Type.EFFECTS_CHANGED);
            if (!Objects.equals(a == null ? null : a.vitals(), b == null ? null : b.vitals())) send.accept(PartyMemberChange.Type.VITALS_CHANGED);
            if (!Objects.equals(a == null ? null : a.values(), b == null ? null : b.values())) send.accept(PartyMemberChange.Type.VALUES_CHANGED);
        }
    }
}
