package dev.garnevel.api.v1.server;

import dev.garnevel.api.v1.model.PartyMemberHealth;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;

/** Supplies authoritative health for an online player. */
@FunctionalInterface
public interface PartyMemberHealthProvider {
    /**
     * Return empty to defer to the next provider. A null return or a runtime exception is treated
     * as a failure and logged once per provider ID.
     */
    Optional<PartyMemberHealth> health(ServerPlayer player);
}
