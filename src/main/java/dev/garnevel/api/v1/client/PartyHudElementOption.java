/*
 * Describes one named element option with a label and a default value; the label is copied in and
 * out.
 */
package dev.garnevel.api.v1.client;

import dev.garnevel.api.v1.model.PartyMemberValue;

import java.util.Objects;

import net.minecraft.network.chat.Component;

public record PartyHudElementOption(String key, Component label, PartyMemberValue defaultValue) {
    public PartyHudElementOption {
        // The key must be 1 to 64 characters: lowercase letters, digits, underscore, dot or
        // hyphen. A null key is rejected.
        if (key == null || key.length() > 64 || !key.matches("[a-z0-9_.-]+"))
            throw new IllegalArgumentException("Invalid element option key");
        label = Objects.requireNonNull(label).copy();
        Objects.requireNonNull(defaultValue);
    }
    public Component label() { return label.copy(); }
}
