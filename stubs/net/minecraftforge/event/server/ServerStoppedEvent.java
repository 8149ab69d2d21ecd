// Stand-in for Forge's event posted once a server has fully stopped and saved.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.bus.EventBus;

public class ServerStoppedEvent {
    public static final EventBus<ServerStoppedEvent> BUS = new EventBus<>();

    private final MinecraftServer server;

    public ServerStoppedEvent(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }
}
