/*
 * Immutable event given to PartyClientChangeListener for a party transition; null fields are
 * rejected, and an empty Optional means no party on that side.
 */
package dev.garnevel.api.v1.client;

import dev.garnevel.api.v1.model.PartyView;

import java.util.Objects;
import java.util.Optional;

public record PartyClientChangeEvent(
        PartyClientChangeType type,
        Optional<PartyView> previousParty,
        Optional<PartyView> currentParty) {

    public PartyClientChangeEvent {
        Objects.requireNonNull(type, "type");
        previousParty = Objects.requireNonNull(previousParty, "previousParty");
        currentParty = Objects.requireNonNull(currentParty, "currentParty");
    }
}
