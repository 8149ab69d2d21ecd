// Stand-in for Minecraft's server: world folder, levels, players, scoreboard, saved data, commands, ticking and shutdown.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedDataStorage;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

public class MinecraftServer {
    private final Path worldFolder;
    private final Map<ResourceKey<Level>, Level> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final Scoreboard scoreboard = new Scoreboard();
    private final SavedDataStorage dataStorage;
    private final Commands commands = new Commands();
    private int tickCount;
    private BiConsumer<ServerPlayer, Component> chatListener = (player, message) -> { };

    /** Opens (or creates) the world in the folder: saved data from world/data, teams from world/data/scoreboard.json. */
    public MinecraftServer(Path worldFolder) {
        this.worldFolder = worldFolder;
        this.dataStorage = new SavedDataStorage(worldFolder);
        try {
            scoreboard.load(scoreboardFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        level("overworld");
    }

    /** Makes this the current server and lets mods register their commands. */
    public void start() {
        ServerLifecycleHooks.setCurrentServer(this);
        RegisterCommandsEvent.BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public SavedDataStorage getDataStorage() {
        return dataStorage;
    }

    public Commands getCommands() {
        return commands;
    }

    public int getTickCount() {
        return tickCount;
    }

    public Level overworld() {
        return level("overworld");
    }

    /** The level of a dimension ("overworld", "the_nether", "ns:path"), created on first use. */
    public Level level(String dimension) {
        return levels.computeIfAbsent(Level.dimensionKey(dimension), key -> new Level(key, this, false));
    }

    /** Every system message a player receives is also handed to this listener. */
    public void setChatListener(BiConsumer<ServerPlayer, Component> listener) {
        this.chatListener = listener;
    }

    public void onSystemMessage(ServerPlayer player, Component message) {
        chatListener.accept(player, message);
    }

    /**
     * Offline-mode login: the UUID comes from the name. Once the player is listed, connect runs (a client
     * joining as this player is connected by then in the game), then PlayerLoggedInEvent is posted.
     */
    public ServerPlayer login(String name, Consumer<ServerPlayer> connect) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer existing = playerList.getPlayer(id);
        if (existing != null) {
            return existing;
        }
        ServerPlayer player = new ServerPlayer(this, overworld(), new GameProfile(id, name));
        playerList.getPlayers().add(player);
        connect.accept(player);
        PlayerEvent.PlayerLoggedInEvent.BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /** Posts PlayerLoggedOutEvent while the player is still listed, then removes them. */
    public void logout(ServerPlayer player) {
        if (!playerList.getPlayers().contains(player)) {
            return;
        }
        PlayerEvent.PlayerLoggedOutEvent.BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        playerList.getPlayers().remove(player);
        player.discard();
    }

    /** One server tick: time advances, players tick, then TickEvent.ServerTickEvent.Post. */
    public void tick() {
        tickCount++;
        levels.values().forEach(Level::tickTime);
        for (ServerPlayer player : List.copyOf(playerList.getPlayers())) {
            player.tick();
        }
        TickEvent.ServerTickEvent.Post.BUS.post(new TickEvent.ServerTickEvent.Post(this));
    }

    /** ServerStoppingEvent, everyone logged out, saved data and teams written, ServerStoppedEvent. */
    public void stop() {
        ServerStoppingEvent.BUS.post(new ServerStoppingEvent(this));
        for (ServerPlayer player : List.copyOf(playerList.getPlayers())) {
            logout(player);
        }
        dataStorage.save();
        try {
            scoreboard.save(scoreboardFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ServerStoppedEvent.BUS.post(new ServerStoppedEvent(this));
        if (ServerLifecycleHooks.getCurrentServer() == this) {
            ServerLifecycleHooks.setCurrentServer(null);
        }
    }

    private Path scoreboardFile() {
        return worldFolder.resolve("data").resolve("scoreboard.json");
    }
}
