// Stand-in for Forge's channel builder: registers payload types with codec and handler per direction.
package net.minecraftforge.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraftforge.event.network.CustomPayloadEvent;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

public final class ChannelBuilder {
    private final Identifier name;
    private final Map<Identifier, Channel.Registration<?>> serverbound = new LinkedHashMap<>();
    private final Map<Identifier, Channel.Registration<?>> clientbound = new LinkedHashMap<>();
    private Map<Identifier, Channel.Registration<?>> current;

    private ChannelBuilder(Identifier name) {
        this.name = name;
    }

    public static ChannelBuilder named(Identifier name) {
        return new ChannelBuilder(name);
    }

    /** Both sides run the same code here, so the version always matches. */
    public ChannelBuilder networkProtocolVersion(int version) {
        // The version is ignored in this stub, whereas Forge's builder keeps it so that peers with
        // mismatched versions are detected on connection.
        return this;
    }

    public ChannelBuilder payloadChannel() {
        return this;
    }

    /** Only the play phase exists here. */
    public ChannelBuilder play() {
        return this;
    }

    public ChannelBuilder serverbound() {
        current = serverbound;
        return this;
    }

    public ChannelBuilder clientbound() {
        current = clientbound;
        return this;
    }

    public <T extends CustomPacketPayload> ChannelBuilder addMain(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, BiConsumer<T, CustomPayloadEvent.Context> handler) {
        if (current == null) throw new IllegalStateException("Choose serverbound() or clientbound() first");
        if (current.putIfAbsent(type.id(), new Channel.Registration<>(codec, handler)) != null) {
            throw new IllegalStateException("Payload " + type.id() + " registered twice on " + name);
        }
        return this;
    }

    public Channel<CustomPacketPayload> build() {
        return new Channel<>(name, Map.copyOf(serverbound), Map.copyOf(clientbound));
    }
}
