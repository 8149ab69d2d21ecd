// Stand-in for DataFixerUpper's Codec: turns a value into a Gson JSON tree and back.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** Decoding throws {@link IllegalArgumentException} when the JSON does not fit. */
public interface Codec<A> {
    /**
     * Returns the value or throws, unlike DataFixerUpper, whose codecs go through DynamicOps and
     * return a DataResult.
     */
    JsonElement encode(A value);

    A decode(JsonElement json);

    Codec<String> STRING = primitive("string", JsonPrimitive::isString, JsonPrimitive::getAsString, JsonPrimitive::new);
    Codec<Boolean> BOOL = primitive("boolean", JsonPrimitive::isBoolean, JsonPrimitive::getAsBoolean, JsonPrimitive::new);
    /**
     * Whole numbers only: 1.5 is rejected here, while DataFixerUpper's INT reads any JSON number
     * and truncates it with intValue, so 1.5 gives 1.
     */
    Codec<Integer> INT = primitive("int", p -> p.isNumber() && isInt(p), JsonPrimitive::getAsInt, JsonPrimitive::new);

    private static boolean isInt(JsonPrimitive p) {
        try {
            return new java.math.BigDecimal(p.getAsString()).intValueExact() == p.getAsInt();
        } catch (ArithmeticException | NumberFormatException e) {
            return false;
        }
    }

    private static <A> Codec<A> primitive(String what, java.util.function.Predicate<JsonPrimitive> accepts,
            Function<JsonPrimitive, A> read, Function<A, JsonPrimitive> write) {
        return new Codec<>() {
            public JsonElement encode(A value) {
                return write.apply(value);
            }

            public A decode(JsonElement json) {
                if (json != null && json.isJsonPrimitive() && accepts.test(json.getAsJsonPrimitive())) {
                    return read.apply(json.getAsJsonPrimitive());
                }
                throw new IllegalArgumentException("Not a " + what + ": " + json);
            }
        };
    }

    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return new Codec<>() {
            public JsonElement encode(Map<K, V> map) {
                JsonObject object = new JsonObject();
                map.forEach((key, value) -> object.add(STRING.decode(keyCodec.encode(key)), valueCodec.encode(value)));
                return object;
            }

            public Map<K, V> decode(JsonElement json) {
                if (json == null || !json.isJsonObject()) throw new IllegalArgumentException("Not a map: " + json);
                Map<K, V> map = new LinkedHashMap<>();
                json.getAsJsonObject().entrySet().forEach(entry -> map.put(
                        keyCodec.decode(new JsonPrimitive(entry.getKey())), valueCodec.decode(entry.getValue())));
                return Map.copyOf(map);
            }
        };
    }

    default Codec<List<A>> listOf() {
        Codec<A> element = this;
        return new Codec<>() {
            public JsonElement encode(List<A> list) {
                JsonArray array = new JsonArray();
                list.forEach(value -> array.add(element.encode(value)));
                return array;
            }

            public List<A> decode(JsonElement json) {
                if (json == null || !json.isJsonArray()) throw new IllegalArgumentException("Not a list: " + json);
                List<A> list = new ArrayList<>();
                json.getAsJsonArray().forEach(item -> list.add(element.decode(item)));
                return List.copyOf(list);
            }
        };
    }

    default <B> Codec<B> xmap(Function<? super A, ? extends B> to, Function<? super B, ? extends A> from) {
        Codec<A> base = this;
        return new Codec<>() {
            public JsonElement encode(B value) {
                return base.encode(from.apply(value));
            }

            public B decode(JsonElement json) {
                return to.apply(base.decode(json));
            }
        };
    }

    /** A required field of a JSON object. */
    default MapCodec<A> fieldOf(String name) {
        return new MapCodec<>(name, this, false, null);
    }

    /** A field that may be missing (or null); then the default is used. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return new MapCodec<>(name, this, true, defaultValue);
    }
}
