// Stand-in for Minecraft's tab-list entry of an online player: the skin its profile carries.
package net.minecraft.client.multiplayer;

import java.util.Locale;

import com.mojang.authlib.GameProfile;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

public class PlayerInfo {
    private final PlayerSkin skin;

    public PlayerInfo(GameProfile profile) {
        this.skin = new PlayerSkin(Identifier.fromNamespaceAndPath("minecraft",
                "skins/" + profile.name().toLowerCase(Locale.ROOT)));
    }

    /** The player's own skin (a per-player texture id). */
    public PlayerSkin getSkin() {
        return skin;
    }
}
