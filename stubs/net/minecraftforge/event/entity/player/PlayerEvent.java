// Stand-in for Forge's player events; login and logout each have their own bus.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.bus.EventBus;

public abstract class PlayerEvent {
    private final Player player;

    protected PlayerEvent(Player player) {
        this.player = player;
    }

    public Player getEntity() {
        return player;
    }

    /** Posted after the player was added to the server's player list. */
    public static class PlayerLoggedInEvent extends PlayerEvent {
        public static final EventBus<PlayerLoggedInEvent> BUS = new EventBus<>();

        public PlayerLoggedInEvent(Player player) {
            super(player);
        }
    }

    /** Posted while the leaving player is still in the server's player list. */
    public static class PlayerLoggedOutEvent extends PlayerEvent {
        public static final EventBus<PlayerLoggedOutEvent> BUS = new EventBus<>();

        public PlayerLoggedOutEvent(Player player) {
            super(player);
        }
    }
}
