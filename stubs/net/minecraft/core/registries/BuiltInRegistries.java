// Stand-in for Minecraft's built-in registries; only the status effect registry (id <-> effect) is needed.
package net.minecraft.core.registries;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffect;

public final class BuiltInRegistries {
    public static final Registry<MobEffect> MOB_EFFECT = new Registry<>();

    private BuiltInRegistries() {
    }

    public static final class Registry<T> {
        private final Map<T, Identifier> keys = new LinkedHashMap<>();

        public Holder<T> register(Identifier id, T value) {
            // Nothing checks for duplicate keys or for a frozen registry, while Minecraft's
            // registries throw on both.
            keys.put(value, id);
            return () -> value;
        }

        public Identifier getKey(T value) {
            return keys.get(value);
        }
    }
}
