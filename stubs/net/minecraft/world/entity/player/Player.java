// Stand-in for Minecraft's player: profile, name, food, experience (points, levels, progress) and the XP pickup delay.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final FoodData foodData = new FoodData();
    public int experienceLevel;
    public int totalExperience;
    /** Progress towards the next level, 0..1. */
    public float experienceProgress;
    /** Ticks until the next experience orb can be picked up. */
    public int takeXpDelay;

    protected Player(Level level, GameProfile gameProfile) {
        super(level, gameProfile.id());
        this.gameProfile = gameProfile;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public Component getName() {
        return Component.literal(gameProfile.name());
    }

    public Component getDisplayName() {
        return getName();
    }

    @Override
    public String getScoreboardName() {
        return gameProfile.name();
    }

    @Override
    public float getBbHeight() {
        return 1.8F;
    }

    @Override
    public float getEyeHeight() {
        return 1.62F;
    }

    public FoodData getFoodData() {
        return foodData;
    }

    /** Points needed to go from the current level to the next: 7+2L below 15, 37+5(L-15) below 30, then 112+9(L-30). */
    public int getXpNeededForNextLevel() {
        if (experienceLevel >= 30) {
            return 112 + (experienceLevel - 30) * 9;
        }
        return experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }

    /** Adds points (negative removes them), carrying whole levels up or down. */
    public void giveExperiencePoints(int amount) {
        totalExperience = Math.max(0, totalExperience + amount);
        int points = Math.round(experienceProgress * getXpNeededForNextLevel()) + amount;
        while (points < 0 && experienceLevel > 0) {
            experienceLevel--;
            points += getXpNeededForNextLevel();
        }
        points = Math.max(0, points);
        while (points >= getXpNeededForNextLevel()) {
            points -= getXpNeededForNextLevel();
            experienceLevel++;
        }
        experienceProgress = points / (float) getXpNeededForNextLevel();
    }

    @Override
    public void tick() {
        super.tick();
        if (takeXpDelay > 0) {
            takeXpDelay--;
        }
    }
}
