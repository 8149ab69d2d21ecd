// Stand-in for Minecraft's default skins: a fixed set of built-in skins, picked from the player's UUID.
package net.minecraft.client.resources;

import java.util.List;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

public final class DefaultPlayerSkin {
    private static final List<String> NAMES = List.of("steve", "alex", "ari", "efe", "kai", "makena", "noor", "sunny", "zuri");

    private DefaultPlayerSkin() {
    }

    public static PlayerSkin get(UUID playerId) {
        String name = NAMES.get(Math.floorMod(playerId.hashCode(), NAMES.size()));
        return new PlayerSkin(Identifier.fromNamespaceAndPath("minecraft", "textures/entity/player/wide/" + name + ".png"));
    }
}
