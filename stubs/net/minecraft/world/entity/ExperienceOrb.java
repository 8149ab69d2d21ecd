// Stand-in for Minecraft's experience orb: a value that a touching player picks up (posting PlayerXpEvent.PickupXp).
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.player.PlayerXpEvent;

public class ExperienceOrb extends Entity {
    private int value;

    public ExperienceOrb(Level level, double x, double y, double z, int value) {
        super(level, UUID.randomUUID());
        setPos(x, y, z);
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    /**
     * Server side, when the player's pickup delay is 0: posts PickupXp; unless cancelled, sets the
     * delay to 2, gives the value and removes the orb.
     */
    public void playerTouch(Player player) {
        if (level() == null || level().isClientSide() || isRemoved() || player.takeXpDelay != 0) {
            return;
        }
        if (PlayerXpEvent.PickupXp.BUS.post(new PlayerXpEvent.PickupXp(player, this))) {
            return;
        }
        player.takeXpDelay = 2;
        if (value > 0) {
            player.giveExperiencePoints(value);
        }
        discard();
    }
}
