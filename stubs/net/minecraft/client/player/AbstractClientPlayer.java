// Stand-in for Minecraft's client-side player: a copy of a server player in the client level, refreshed from it every client tick.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    /** Host: copies what the server knows about this player (position, health, armor, food, experience). */
    public void copyFrom(Player source) {
        setPos(source.getX(), source.getY(), source.getZ());
        setHealth(source.getHealth());
        setAbsorptionAmount(source.getAbsorptionAmount());
        setArmorValue(source.getArmorValue());
        getFoodData().setFoodLevel(source.getFoodData().getFoodLevel());
        experienceLevel = source.experienceLevel;
        experienceProgress = source.experienceProgress;
        totalExperience = source.totalExperience;
    }
}
