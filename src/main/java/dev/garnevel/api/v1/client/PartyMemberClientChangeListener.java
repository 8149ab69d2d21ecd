/*
 * Single-method callback taking a PartyMemberChange, usable as a lambda.
 */
package dev.garnevel.api.v1.client;

import dev.garnevel.api.v1.model.PartyMemberChange;

@FunctionalInterface
public interface PartyMemberClientChangeListener {
    void onMemberChanged(PartyMemberChange change);
}
