package dev.garnevel.api.v1.settings;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/** Static registry of add-on setting definitions. */
public final class GarneVelAddonSettings {
    private static final int MAX_DEFINITIONS = 256;
    /**
     * LinkedHashMap keeps registration order for definitions(). It is not thread-safe, so every
     * access goes through a synchronized method.
     */
    private static final Map<String, AddonSettingDefinition<?>> DEFINITIONS = new LinkedHashMap<>();

    private GarneVelAddonSettings() {}

    /**
     * Registers an immutable setting definition.
     *
     * @throws IllegalStateException if too many settings are registered
     * @throws IllegalArgumentException if the key is already registered
     */
    public static synchronized <T> AddonSettingDefinition<T> register(AddonSettingDefinition<T> definition) {
        Objects.requireNonNull(definition, "definition");
        // The limit is checked before the duplicate check, so a duplicate key arriving when the
        // registry is full gets IllegalStateException.
        if (DEFINITIONS.size() >= MAX_DEFINITIONS) {
            throw new IllegalStateException("Too many Better Party add-on settings registered");
        }
        // putIfAbsent keeps the first definition, so a rejected duplicate leaves the registry
        // unchanged.
        if (DEFINITIONS.putIfAbsent(definition.key(), definition) != null) {
            throw new IllegalArgumentException(
                    "Better Party add-on setting already registered: " + definition.key()
            );
        }
        return definition;
    }

    /** @return the registered definition for the namespaced key */
    public static synchronized Optional<AddonSettingDefinition<?>> definition(String key) {
        return Optional.ofNullable(DEFINITIONS.get(Objects.requireNonNull(key, "key")));
    }

    /** @return an immutable registration-order snapshot of all definitions */
    public static synchronized List<AddonSettingDefinition<?>> definitions() {
        return List.copyOf(DEFINITIONS.values());
    }
}
