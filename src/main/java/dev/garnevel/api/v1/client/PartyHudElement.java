/*
 * Declares one configurable HUD part: its id, texts, scope, default size, options, and the
 * renderer and tooltip callbacks. The compact constructor validates these values and copies the
 * Components and the option list. The accessors copy the Components again, so callers never hold
 * the stored instances. defaultLayout turns the default size into a starting layout.
 */
package dev.garnevel.api.v1.client;

import dev.garnevel.api.v1.model.PartyMemberData;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.network.chat.Component;

/** Option-driven declaration of one part of the party HUD. */
public record PartyHudElement(
        String id,
        Component displayName,
        Component description,
        Scope scope,
        int defaultWidth,
        int defaultHeight,
        List<PartyHudElementOption> options,
        Renderer renderer,
        Tooltip tooltip
) {
    public enum Scope { PARTY, MEMBER }

    /** Draws the element. */
    @FunctionalInterface public interface Renderer { void render(PartyHudElementContext context, PartyHudCanvas canvas); }
    /** Supplies tooltip lines for the given cursor position. */
    @FunctionalInterface public interface Tooltip { List<Component> lines(PartyHudElementContext context, double cursorX, double cursorY); }

    public PartyHudElement {
        PartyMemberData.requireKey(id);
        displayName = Objects.requireNonNull(displayName).copy();
        description = Objects.requireNonNull(description).copy();
        Objects.requireNonNull(scope);
        Objects.requireNonNull(renderer);
        Objects.requireNonNull(tooltip);
        // Each default size must lie in 0..16384 inclusive, the same range that
        // PartyHudElementLayout accepts.
        if (defaultWidth < 0 || defaultHeight < 0
                || defaultWidth > 16384
                || defaultHeight > 16384) throw new IllegalArgumentException(
                "Invalid default element size");
        // List.copyOf rejects a null list or null entries. The duplicate check then runs over the
        // stored copy.
        options = List.copyOf(options);
        Set<String> keys = new HashSet<>();
        // Option keys must be unique within an element. Two options both keyed color throw here.
        for (PartyHudElementOption option : options) if (!keys.add(option.key()))
            throw new IllegalArgumentException("Duplicate option: " + option.key());
    }

    public Component displayName() { return displayName.copy(); }
    public Component description() { return description.copy(); }

    public PartyHudElementLayout defaultLayout(int x, int y) {
        // The layout is visible at scale 1 with an empty option map. PartyHudElementContext.option
        // therefore throws for every key until a layout carrying option values is used.
        return new PartyHudElementLayout(x, y, defaultWidth, defaultHeight, 1f, true, Map.of());
    }
}
