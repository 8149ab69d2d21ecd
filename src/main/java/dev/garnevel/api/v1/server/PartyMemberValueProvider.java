package dev.garnevel.api.v1.server;

import dev.garnevel.api.v1.model.PartyMemberValue;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;

/** Supplies the current value for one add-on-defined member data key. */
@FunctionalInterface
public interface PartyMemberValueProvider {
    /**
     * Registered for one key and declared value type through registerMemberValue.
     */
    Optional<PartyMemberValue> value(ServerPlayer player);
}
