package dev.garnevel.api.v1.server;

import dev.garnevel.api.v1.model.PartyMemberChange;

import net.minecraft.server.MinecraftServer;

/** Receives authoritative member-data changes on the logical server. */
@FunctionalInterface
public interface PartyMemberServerChangeListener {
    /**
     * Registered through addMemberChangeListener and removed through the returned Subscription.
     */
    void onMemberChanged(MinecraftServer server, PartyMemberChange change);
}
