// Stand-in for Forge's network channel: encodes each payload to bytes and decodes it on the receiving side in this JVM.
package net.minecraftforge.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.server.ServerLifecycleHooks;

import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Serverbound: sent by the local client's player, handled with the server's player of the same UUID
 * as sender. Clientbound: handled only if the target is the local client's player, otherwise dropped
 * (no other client exists). Delivery is immediate, on the calling thread.
 */
public final class Channel<T extends CustomPacketPayload> {
    record Registration<P extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, P> codec,
            BiConsumer<P, CustomPayloadEvent.Context> handler) {
        void decodeAndHandle(RegistryFriendlyByteBuf buffer, CustomPayloadEvent.Context context) {
            handler.accept(codec.decode(buffer), context);
        }
    }

    private final Identifier name;
    private final Map<Identifier, Registration<?>> serverbound;
    private final Map<Identifier, Registration<?>> clientbound;

    Channel(Identifier name, Map<Identifier, Registration<?>> serverbound, Map<Identifier, Registration<?>> clientbound) {
        this.name = name;
        this.serverbound = serverbound;
        this.clientbound = clientbound;
    }

    public void send(T payload, PacketDistributor.PacketTarget target) {
        Map<Identifier, Registration<?>> table = target.serverbound() ? serverbound : clientbound;
        ByteBuf bytes = encode(payload, table);
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(bytes);
        var local = FMLEnvironment.dist == Dist.CLIENT ? Minecraft.getInstance().player : null;
        CustomPayloadEvent.Context context;
        if (target.serverbound()) {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            ServerPlayer sender = local == null || server == null ? null : server.getPlayerList().getPlayer(local.getUUID());
            if (sender == null) return; // not connected to a server
            context = new CustomPayloadEvent.Context(false, sender);
        } else {
            if (local == null || !local.getUUID().equals(target.player().getUUID())) return; // no client for that player
            context = new CustomPayloadEvent.Context(true, null);
        }
        Identifier id = buffer.readIdentifier();
        Registration<?> registration = table.get(id);
        registration.decodeAndHandle(buffer, context);
        if (bytes.isReadable()) {
            throw new IllegalStateException("Payload " + id + " on " + name + " left " + bytes.readableBytes() + " bytes unread");
        }
    }

    @SuppressWarnings("unchecked")
    private ByteBuf encode(T payload, Map<Identifier, Registration<?>> table) {
        Identifier id = payload.type().id();
        Registration<T> registration = (Registration<T>) table.get(id);
        if (registration == null) {
            throw new IllegalArgumentException("Payload " + id + " is not registered on " + name + " for this direction");
        }
        ByteBuf bytes = Unpooled.buffer();
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(bytes);
        buffer.writeIdentifier(id);
        registration.codec().encode(buffer, payload);
        return bytes;
    }
}
