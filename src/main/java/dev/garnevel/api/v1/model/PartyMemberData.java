/*
 * Validates and freezes one member's effects, vitals and namespaced custom values. The constructor
 * copies both collections before checking limits, so later edits to the caller's list or map
 * cannot undo the checks. PartyStatusEffect reuses requireKey to validate its effect ids.
 */
package dev.garnevel.api.v1.model;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * High-frequency member state kept separate from the canonical {@link PartyView}.
 * Custom namespaced values give add-ons an extension point.
 */
public record PartyMemberData(
        List<PartyStatusEffect> effects,
        PartyMemberVitals vitals,
        Map<String, PartyMemberValue> values) {
    public static final int MAX_EFFECTS = 64;
    public static final int MAX_VALUES = 32;
    public static final int MAX_KEY_LENGTH = 128;
    private static final Pattern KEY = Pattern.compile("[a-z0-9_.-]+:[a-z0-9/._-]+");

    public PartyMemberData {
        // List.copyOf and Map.copyOf throw NullPointerException on a null collection or any null
        // element, key or value.
        effects = List.copyOf(effects);
        Objects.requireNonNull(vitals, "vitals");
        values = Map.copyOf(values);
        if (effects.size() > MAX_EFFECTS || values.size() > MAX_VALUES) {
            throw new IllegalArgumentException("Too much member data");
        }
        // Effects must be unique by effectId, so the same id at two amplifiers is rejected.
        final Set<String> ids = new HashSet<>();
        for (final var effect : effects) {
            if (!ids.add(effect.effectId())) {
                throw new IllegalArgumentException("Duplicate effect");
            }
        }
        values.keySet().forEach(PartyMemberData::requireKey);
    }

    public Optional<PartyMemberValue> value(final String key) {
        return Optional.ofNullable(values.get(key));
    }

    /**
     * A key is namespace:path, so "mymod:mana" passes while "Mana" or any 129-character key fails.
     */
    public static void requireKey(final String key) {
        if (key == null || key.length() > MAX_KEY_LENGTH || !KEY.matcher(key).matches()) {
            throw new IllegalArgumentException("Expected a namespaced key of at most " + MAX_KEY_LENGTH + " characters");
        }
    }
}
