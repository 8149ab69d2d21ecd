/*
 * Holds the client's view of the current party and the latest member data for it, and reports each
 * difference as a PartyMemberChange through the supplied consumer. align follows party membership
 * changes and drops data for other parties or offline members. apply merges server deltas against
 * the current party and its online members. The class has no locking, so callers must serialise
 * access.
 */
package dev.garnevel.client;

import dev.garnevel.api.v1.model.PartyMemberChange;
import dev.garnevel.api.v1.model.PartyMemberData;
import dev.garnevel.api.v1.model.PartyMemberDataSnapshot;
import dev.garnevel.api.v1.model.PartyMemberView;
import dev.garnevel.api.v1.model.PartyView;
import dev.garnevel.network.PartyMemberDataDelta;
import dev.garnevel.party.PartyMemberChanges;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

public final class PartyMemberDataCache {
    private final Consumer<PartyMemberChange> emit;
    private PartyView party;
    private PartyMemberDataSnapshot data;
    /**
     * Client tick at which the last delta was applied, used to extrapolate the server tick.
     */
    private long localTick;

    public PartyMemberDataCache(Consumer<PartyMemberChange> emit) {
        this.emit = Objects.requireNonNull(emit);
    }

    public void reset() {
        party = null;
        data = null;
        localTick = 0L;
    }

    public Optional<PartyMemberDataSnapshot> snapshot() {
        return Optional.ofNullable(data);
    }

    public long estimatedServerTick(long clientTick) {
        // Adds client ticks elapsed since the last delta to its server tick. Example: server tick
        // 1000 received at client tick 500, queried at 520, gives 1020. A client tick earlier than
        // localTick adds nothing.
        return data == null ? 0L : data.serverTick() + Math.max(0, clientTick - localTick);
    }

    public void align(Optional<PartyView> next) {
        PartyView oldParty = party;
        PartyMemberDataSnapshot oldData = data;
        party = next.orElse(null);
        // Data belongs to one party id, so leaving the party or joining another discards it.
        if (party == null || (data != null && !data.partyId().equals(party.partyId()))) {
            data = null;
        } else if (data != null) {
            Map<UUID, PartyMemberData> kept = new HashMap<>(data.members());
            // Keeps entries only for members the new view marks online.
            kept.keySet().retainAll(onlineIds());
            data = new PartyMemberDataSnapshot(data.partyId(), data.serverTick(), kept);
        }
        // Membership changes are emitted first, then data changes between the old data and
        // whatever survived pruning.
        PartyMemberChanges.views(Optional.ofNullable(oldParty), next, emit);
        if (oldData != null) {
            PartyMemberChanges.data(
                    oldData.partyId(), oldData.members(), data == null ? Map.of() : data.members(), emit);
        }
    }

    private Set<UUID> onlineIds() {
        Set<UUID> ids = new HashSet<>();
        if (party != null) {
            party.members().stream().filter(PartyMemberView::online).forEach(m -> ids.add(m.playerId()));
        }
        return ids;
    }

    public boolean apply(PartyMemberDataDelta delta, long clientTick) {
        // Deltas are ignored until a party view has been aligned.
        if (party == null) {
            return false;
        }
        Optional<PartyMemberDataSnapshot> merged = delta.apply(party.partyId(), onlineIds(), data);
        // An empty result from the delta means it was rejected, and the cache and tick stay
        // unchanged.
        if (merged.isEmpty()) {
            return false;
        }
        Map<UUID, PartyMemberData> previous = data == null ? Map.of() : data.members();
        data = merged.orElseThrow();
        localTick = clientTick;
        PartyMemberChanges.data(party.partyId(), previous, data.members(), emit);
        return true;
    }
}
