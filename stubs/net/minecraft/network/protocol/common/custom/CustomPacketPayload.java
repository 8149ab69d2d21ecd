// Stand-in for Minecraft's custom packet payload: a typed payload with a stream codec built from member write/read.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

import java.util.function.BiConsumer;
import java.util.function.Function;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    /** writer: the payload's own write(buffer) method; reader: its constructor from a buffer. */
    static <B extends FriendlyByteBuf, T extends CustomPacketPayload> StreamCodec<B, T> codec(
            BiConsumer<T, B> writer, Function<B, T> reader) {
        return new StreamCodec<>() {
            public void encode(B buffer, T value) {
                writer.accept(value, buffer);
            }

            public T decode(B buffer) {
                return reader.apply(buffer);
            }
        };
    }

    record Type<T extends CustomPacketPayload>(Identifier id) {
    }
}
