/*
 * Immutable record describing one change to an add-on setting on the server: who made it, whose
 * setting it is, its scope and key, and the encoded value before and after the change.
 */
package dev.garnevel.api.v1.server;

import dev.garnevel.api.v1.settings.AddonSettingScope;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/** A stored add-on setting value changed on the logical server. */
public record AddonSettingServerChangeEvent(
        MinecraftServer server,
        UUID actorId,
        UUID ownerId,
        AddonSettingScope scope,
        String key,
        String previousEncodedValue,
        String currentEncodedValue) {

    /**
     * Compact constructor that rejects null in every component and names it in the
     * NullPointerException, so listeners can read any field without checking for null.
     */
    public AddonSettingServerChangeEvent {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(actorId, "actorId");
        Objects.requireNonNull(ownerId, "ownerId");
        Objects.requireNonNull(scope, "scope");
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(previousEncodedValue, "previousEncodedValue");
        Objects.requireNonNull(currentEncodedValue, "currentEncodedValue");
    }
}
