// Stand-in for Forge's tick events: the end of a server tick and the end of a client tick.
package net.minecraftforge.event;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.bus.EventBus;

public final class TickEvent {
    private TickEvent() {
    }

    public static final class ServerTickEvent {
        private ServerTickEvent() {
        }

        /** Posted after the server has run one tick. */
        public record Post(MinecraftServer server) {
            public static final EventBus<Post> BUS = new EventBus<>();
        }
    }

    public static final class ClientTickEvent {
        private ClientTickEvent() {
        }

        /** Posted after the client has run one tick. */
        public record Post() {
            public static final EventBus<Post> BUS = new EventBus<>();
        }
    }
}
