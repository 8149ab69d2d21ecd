// Stand-in for Minecraft's entity: id, UUID, level, position, size, removal and the air/fire/freeze state.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final int id = NEXT_ID.getAndIncrement();
    private final UUID uuid;
    private Level level;
    private double x, y, z;
    private boolean removed;

    protected Entity(Level level, UUID uuid) {
        this.level = level;
        this.uuid = uuid;
        if (level != null) {
            level.addEntity(this);
        }
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Level level() {
        return level;
    }

    /** Moves the entity, changing level when another one is given. */
    public void teleportTo(Level target, double x, double y, double z) {
        if (target != level) {
            if (level != null) {
                level.removeEntity(this);
            }
            level = target;
            target.addEntity(this);
        }
        setPos(x, y, z);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public float getBbHeight() {
        return 0.5F;
    }

    public float getEyeHeight() {
        return getBbHeight() * 0.85F;
    }

    public double getEyeY() {
        return y + getEyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, getEyeY(), z);
    }

    public double distanceToSqr(Entity other) {
        return position().distanceToSqr(other.position());
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    public boolean isRemoved() {
        return removed;
    }

    /** Removes the entity from its level for good. */
    public void discard() {
        removed = true;
        if (level != null) {
            level.removeEntity(this);
        }
    }

    /** Nothing in the stand-in world makes an entity invisible. */
    public boolean isInvisibleTo(Player viewer) {
        return false;
    }

    public String getScoreboardName() {
        return uuid.toString();
    }

    // The stand-in world has no water, fire or powder snow: air stays full, nothing burns or freezes.
    public int getAirSupply() {
        return getMaxAirSupply();
    }

    public int getMaxAirSupply() {
        return 300;
    }

    public boolean isOnFire() {
        return false;
    }

    public int getTicksFrozen() {
        return 0;
    }

    public int getTicksRequiredToFreeze() {
        return 140;
    }

    /** One game tick. */
    public void tick() {
    }
}
