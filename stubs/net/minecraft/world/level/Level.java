// Stand-in for Minecraft's world of one dimension: its entities, solid block boxes, game time and ray clipping.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class Level {
    private final ResourceKey<Level> dimension;
    private final MinecraftServer server;
    public final boolean isClientSide;
    private final List<Entity> entities = new ArrayList<>();
    private final List<AABB> blocks = new ArrayList<>();
    private long gameTime;

    /** A server level has its server; a client level passes null and clientSide true. */
    public Level(ResourceKey<Level> dimension, MinecraftServer server, boolean clientSide) {
        this.dimension = dimension;
        this.server = server;
        this.isClientSide = clientSide;
    }

    /** Dimension key for "overworld", "the_nether" or "namespace:path". */
    public static ResourceKey<Level> dimensionKey(String name) {
        int colon = name.indexOf(':');
        return new ResourceKey<>(colon < 0 ? Identifier.fromNamespaceAndPath("minecraft", name)
                : Identifier.fromNamespaceAndPath(name.substring(0, colon), name.substring(colon + 1)));
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    public long getGameTime() {
        return gameTime;
    }

    public void tickTime() {
        gameTime++;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    public void addEntity(Entity entity) {
        if (!entities.contains(entity)) {
            entities.add(entity);
        }
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    public List<Entity> entities() {
        return entities;
    }

    public List<? extends Player> players() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity instanceof Player player) {
                players.add(player);
            }
        }
        return players;
    }

    public Entity getEntity(int id) {
        for (Entity entity : entities) {
            if (entity.getId() == id) {
                return entity;
            }
        }
        return null;
    }

    /** Makes the block at x, y, z a full solid cube. */
    public void addBlock(int x, int y, int z) {
        AABB box = AABB.ofBlock(x, y, z);
        if (!blocks.contains(box)) {
            blocks.add(box);
        }
    }

    public List<AABB> blocks() {
        return blocks;
    }

    /** Whether a solid block box stands on the ray; every block here has a full collision shape, fluids don't exist. */
    public HitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        boolean blocked = blocks.stream().anyMatch(box -> box.clip(from, to) >= 0);
        return new HitResult(blocked ? HitResult.Type.BLOCK : HitResult.Type.MISS);
    }
}
