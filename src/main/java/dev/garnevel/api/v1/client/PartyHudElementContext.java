/*
 * Bundles the per-element frame state: the HUD context, an optional member with optional data, the
 * server tick and the layout. The constructor requires that a given member belongs to hud.party().
 * Member data is allowed only together with a member.
 */
package dev.garnevel.api.v1.client;

import dev.garnevel.api.v1.model.PartyMemberData;
import dev.garnevel.api.v1.model.PartyMemberValue;
import dev.garnevel.api.v1.model.PartyMemberView;

import java.util.Objects;
import java.util.Optional;

public record PartyHudElementContext(
        PartyHudRenderContext hud,
        Optional<PartyMemberView> member,
        Optional<PartyMemberData> memberData,
        long serverTick,
        PartyHudElementLayout layout
) {
    public PartyHudElementContext {
        Objects.requireNonNull(hud); Objects.requireNonNull(member);
        Objects.requireNonNull(memberData); Objects.requireNonNull(layout);
        // The member is matched by playerId against the party, not against the hud members list.
        if (member.isPresent() && hud.party().member(member.orElseThrow().playerId()).isEmpty())
            throw new IllegalArgumentException("Element member is outside the supplied party");
        if (member.isEmpty() && memberData.isPresent())
            throw new IllegalArgumentException("Data requires a member");
    }
    /**
     * Reads the value from the layout's option map. A missing key throws NullPointerException with
     * a message naming the key.
     */
    public PartyMemberValue option(String key) { return Objects.requireNonNull(layout.options().get(key),
            () -> "Unknown element option: " + key); }
}
