/*
 * Computes and applies member-data differences for one party. between compares two snapshots and
 * returns either a full replacement or a set of changed and removed entries. apply merges a delta
 * onto the receiver's previous snapshot, refuses stale or mismatched deltas and keeps only allowed
 * members. The constructor stores immutable copies and enforces the delta's invariants.
 */
package dev.garnevel.network;

import dev.garnevel.api.v1.model.PartyMemberData;
import dev.garnevel.api.v1.model.PartyMemberDataSnapshot;
import dev.garnevel.party.Party;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public record PartyMemberDataDelta(UUID partyId, long serverTick, boolean full, Map<UUID, PartyMemberData> changed, Set<UUID> removed) {
  public PartyMemberDataDelta(UUID partyId, long serverTick, boolean full, Map<UUID, PartyMemberData> changed, Set<UUID> removed) {
    this.partyId = Objects.requireNonNull(partyId);
    changed = Map.copyOf(changed);
    removed = Set.copyOf(removed);
    // A full delta replaces everything, so it may not list removals. No id may appear in both
    // changed and removed.
    if (changed.size() > Party.MAX_MEMBERS
        || removed.size() > Party.MAX_MEMBERS
        || !Collections.disjoint(changed.keySet(), removed)
        || full && !removed.isEmpty()) {
      throw new IllegalArgumentException("Invalid member delta");
    }
    this.serverTick = serverTick;
    this.full = full;
    this.changed = changed;
    this.removed = removed;
  }

  public static PartyMemberDataDelta between(PartyMemberDataSnapshot previous, PartyMemberDataSnapshot current, boolean forceFull) {
    boolean full = forceFull || previous == null || !previous.partyId().equals(current.partyId());
    if (full) {
      return new PartyMemberDataDelta(current.partyId(), current.serverTick(), true, current.members(), Set.of());
    }
    Map<UUID, PartyMemberData> changed = new HashMap<>();
    current.members().forEach((id, data) -> {
      // A new member has no previous entry, so get returns null and the member counts as changed.
      if (!data.equals(previous.members().get(id))) changed.put(id, data);
    });
    // For example, previous {A,B} and current {B,C} give removed {A}.
    Set<UUID> removed = new HashSet<>(previous.members().keySet());
    removed.removeAll(current.members().keySet());
    return new PartyMemberDataDelta(current.partyId(), current.serverTick(), false, changed, removed);
  }

  public boolean isEmpty() {
    return !full && changed.isEmpty() && removed.isEmpty();
  }

  public Optional<PartyMemberDataSnapshot> apply(UUID expectedParty, Set<UUID> allowed, PartyMemberDataSnapshot previous) {
    // An older tick for the same party is dropped, while an equal tick is still applied.
    if (!partyId.equals(expectedParty)
        || previous != null && previous.partyId().equals(partyId) && serverTick < previous.serverTick()) return Optional.empty();
    if (!full && (previous == null || !previous.partyId().equals(partyId))) return Optional.empty();
    Map<UUID, PartyMemberData> merged = full ? new HashMap<>() : new HashMap<>(previous.members());
    removed.forEach(merged::remove);
    merged.putAll(changed);
    // Entries whose ids are not in allowed are dropped from the result, whatever the delta said.
    merged.keySet().retainAll(allowed);
    return Optional.of(new PartyMemberDataSnapshot(partyId, serverTick, merged));
  }
}
