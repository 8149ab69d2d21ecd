// Stand-in for DataFixerUpper's MapCodec: one named field of a JSON object.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.Function;

public final class MapCodec<A> {
    private final String name;
    private final Codec<A> codec;
    private final boolean optional;
    private final A defaultValue;

    MapCodec(String name, Codec<A> codec, boolean optional, A defaultValue) {
        this.name = name;
        this.codec = codec;
        this.optional = optional;
        this.defaultValue = defaultValue;
    }

    /**
     * Always writes the field, while DataFixerUpper's optionalFieldOf leaves it out when the value
     * equals the default.
     */
    public void encode(A value, JsonObject target) {
        target.add(name, codec.encode(value));
    }

    public A decode(JsonObject source) {
        JsonElement json = source.get(name);
        if (json == null || json.isJsonNull()) {
            if (optional) return defaultValue;
            throw new IllegalArgumentException("Missing field \"" + name + "\"");
        }
        try {
            return codec.decode(json);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Field \"" + name + "\": " + e.getMessage(), e);
        }
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return new RecordCodecBuilder<>(this, getter);
    }
}
