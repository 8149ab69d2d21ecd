// Stand-in for Minecraft's client world: one dimension mirrored from the server (its players as client copies, its solid blocks, its time).
package net.minecraft.client.multiplayer;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final Map<UUID, AbstractClientPlayer> copies = new LinkedHashMap<>();

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, null, true);
    }

    /** Host: adds a client player that is kept in step by {@link #syncFrom}. */
    public void addClientPlayer(AbstractClientPlayer player) {
        copies.put(player.getUUID(), player);
        addEntity(player);
    }

    /** Host: mirrors the server level's blocks and time, and the players in it (new ones get copies, gone ones are removed). */
    public void syncFrom(Level serverLevel, List<? extends Player> serverPlayers) {
        setGameTime(serverLevel.getGameTime());
        blocks().clear();
        blocks().addAll(serverLevel.blocks());
        Set<UUID> present = new HashSet<>();
        for (Player source : serverPlayers) {
            if (source.isRemoved() || !source.level().dimension().equals(dimension())) {
                continue;
            }
            present.add(source.getUUID());
            copies.computeIfAbsent(source.getUUID(), id -> new RemotePlayer(this, source.getGameProfile())).copyFrom(source);
        }
        copies.values().removeIf(copy -> {
            if (present.contains(copy.getUUID())) {
                return false;
            }
            copy.discard();
            return true;
        });
    }
}
