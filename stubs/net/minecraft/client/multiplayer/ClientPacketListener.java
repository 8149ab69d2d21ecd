// Stand-in for Minecraft's client connection: the online player list (tab list) as the server reports it.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> players = new LinkedHashMap<>();

    public PlayerInfo getPlayerInfo(UUID playerId) {
        return players.get(playerId);
    }

    /** Host: keeps the list equal to the server's online players. */
    public void updatePlayers(Collection<GameProfile> online) {
        players.keySet().removeIf(id -> online.stream().noneMatch(profile -> profile.id().equals(id)));
        for (GameProfile profile : online) {
            players.computeIfAbsent(profile.id(), id -> new PlayerInfo(profile));
        }
    }
}
