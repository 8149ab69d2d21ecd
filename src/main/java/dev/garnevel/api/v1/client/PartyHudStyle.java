/*
 * Registers a named HUD style with its renderer and an optional editor screen factory; the display
 * name is copied in and out.
 */
package dev.garnevel.api.v1.client;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.network.chat.Component;

/** A complete HUD style contributed by an add-on. */
public record PartyHudStyle(
        String id,
        Component displayName,
        PartyHudRenderer renderer,
        Optional<GarneVelClientApi.SettingsScreenFactory> editorFactory
) {
    public PartyHudStyle {
        // The id is only null-checked. It is not validated with requireKey the way element ids
        // are.
        Objects.requireNonNull(id, "id");
        displayName = Objects.requireNonNull(displayName, "displayName").copy();
        Objects.requireNonNull(renderer, "renderer");
        Objects.requireNonNull(editorFactory, "editorFactory");
    }

    public Component displayName() { return displayName.copy(); }
}
