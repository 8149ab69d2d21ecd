// Stand-in for Minecraft's server-side player: belongs to a server and receives system (chat) messages.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    private final List<Component> receivedMessages = new ArrayList<>();

    public ServerPlayer(MinecraftServer server, Level level, GameProfile gameProfile) {
        super(level, gameProfile);
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** Records the message and hands it to the server's chat listener (the console prints it). */
    public void sendSystemMessage(Component message) {
        receivedMessages.add(message);
        server.onSystemMessage(this, message);
    }

    public List<Component> receivedMessages() {
        return receivedMessages;
    }
}
