// Stand-in for DataFixerUpper's RecordCodecBuilder: a codec for an object made of named JSON fields.
package com.mojang.serialization.codecs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.function.Function;

/** One field of a record: how to store it and how to read it from the object being encoded. */
public final class RecordCodecBuilder<O, F> {
    private final MapCodec<F> field;
    private final Function<O, F> getter;

    public RecordCodecBuilder(MapCodec<F> field, Function<O, F> getter) {
        this.field = field;
        this.getter = getter;
    }

    public static <O> Codec<O> create(Function<Instance<O>, Codec<O>> builder) {
        return builder.apply(new Instance<>());
    }

    private static <O> Codec<O> record(List<RecordCodecBuilder<O, ?>> fields, Function<Object[], O> constructor) {
        return new Codec<>() {
            public JsonElement encode(O value) {
                JsonObject object = new JsonObject();
                fields.forEach(field -> field.encodeInto(value, object));
                return object;
            }

            public O decode(JsonElement json) {
                if (json == null || !json.isJsonObject()) throw new IllegalArgumentException("Not an object: " + json);
                Object[] values = new Object[fields.size()];
                for (int i = 0; i < values.length; i++) values[i] = fields.get(i).field.decode(json.getAsJsonObject());
                return constructor.apply(values);
            }
        };
    }

    private void encodeInto(O value, JsonObject object) {
        field.encode(getter.apply(value), object);
    }

    /**
     * Only groups of 3, 4 and 15 fields exist here, while DataFixerUpper's Instance offers group
     * for every count from 1 to 16.
     */
    public static final class Instance<O> {
        public <T1, T2, T3> P3<O, T1, T2, T3> group(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2,
                RecordCodecBuilder<O, T3> f3) {
            return new P3<>(List.of(f1, f2, f3));
        }

        public <T1, T2, T3, T4> P4<O, T1, T2, T3, T4> group(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2,
                RecordCodecBuilder<O, T3> f3, RecordCodecBuilder<O, T4> f4) {
            return new P4<>(List.of(f1, f2, f3, f4));
        }

        public <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15>
                P15<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15> group(
                RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2, RecordCodecBuilder<O, T3> f3,
                RecordCodecBuilder<O, T4> f4, RecordCodecBuilder<O, T5> f5, RecordCodecBuilder<O, T6> f6,
                RecordCodecBuilder<O, T7> f7, RecordCodecBuilder<O, T8> f8, RecordCodecBuilder<O, T9> f9,
                RecordCodecBuilder<O, T10> f10, RecordCodecBuilder<O, T11> f11, RecordCodecBuilder<O, T12> f12,
                RecordCodecBuilder<O, T13> f13, RecordCodecBuilder<O, T14> f14, RecordCodecBuilder<O, T15> f15) {
            return new P15<>(List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11, f12, f13, f14, f15));
        }
    }

    public interface F3<T1, T2, T3, R> {
        R apply(T1 t1, T2 t2, T3 t3);
    }

    public interface F4<T1, T2, T3, T4, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4);
    }

    public interface F15<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7, T8 t8, T9 t9, T10 t10, T11 t11, T12 t12,
                T13 t13, T14 t14, T15 t15);
    }

    @SuppressWarnings("unchecked")
    public record P3<O, T1, T2, T3>(List<RecordCodecBuilder<O, ?>> fields) {
        public Codec<O> apply(Instance<O> instance, F3<T1, T2, T3, O> constructor) {
            return record(fields, v -> constructor.apply((T1) v[0], (T2) v[1], (T3) v[2]));
        }
    }

    @SuppressWarnings("unchecked")
    public record P4<O, T1, T2, T3, T4>(List<RecordCodecBuilder<O, ?>> fields) {
        public Codec<O> apply(Instance<O> instance, F4<T1, T2, T3, T4, O> constructor) {
            return record(fields, v -> constructor.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3]));
        }
    }

    @SuppressWarnings("unchecked")
    public record P15<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15>(
            List<RecordCodecBuilder<O, ?>> fields) {
        public Codec<O> apply(Instance<O> instance,
                F15<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, O> constructor) {
            return record(fields, v -> constructor.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4],
                    (T6) v[5], (T7) v[6], (T8) v[7], (T9) v[8], (T10) v[9], (T11) v[10], (T12) v[11], (T13) v[12],
                    (T14) v[13], (T15) v[14]));
        }
    }
}
