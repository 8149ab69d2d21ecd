// Stand-in for Forge's hook that knows the currently running server.
package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleHooks {
    private static MinecraftServer currentServer;

    private ServerLifecycleHooks() {
    }

    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    /** Called by the server when it starts (itself) and stops (null). */
    public static void setCurrentServer(MinecraftServer server) {
        currentServer = server;
    }
}
