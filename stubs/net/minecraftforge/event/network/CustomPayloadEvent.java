// Stand-in for Forge's custom payload event; only its Context (side and sender of a received payload) is used.
package net.minecraftforge.event.network;

import net.minecraft.server.level.ServerPlayer;

public final class CustomPayloadEvent {
    private CustomPayloadEvent() {
    }

    /** sender: the server's player who sent a serverbound payload; null on the client side. */
    public static final class Context {
        private final boolean clientSide;
        private final ServerPlayer sender;

        public Context(boolean clientSide, ServerPlayer sender) {
            this.clientSide = clientSide;
            this.sender = sender;
        }

        public boolean isClientSide() {
            return clientSide;
        }

        public ServerPlayer getSender() {
            return sender;
        }
    }
}
