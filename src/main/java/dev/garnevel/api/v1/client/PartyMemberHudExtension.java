package dev.garnevel.api.v1.client;

import dev.garnevel.api.v1.model.PartyMemberView;
import dev.garnevel.api.v1.model.PartyView;

import java.util.List;

/** Supplies extra HUD rows for a party member. */
@FunctionalInterface
public interface PartyMemberHudExtension {
    /**
     * Each returned row is checked by PartyMemberHudRow's constructor, not here.
     */
    List<PartyMemberHudRow> rows(PartyView party, PartyMemberView member);
}
