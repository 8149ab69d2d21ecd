// Stand-in for Forge's packet distributor: to the server, or to one player.
package net.minecraftforge.network;

import net.minecraft.server.level.ServerPlayer;

/**
 * Only SERVER and PLAYER exist in this stub; Forge also defines broadcast targets such as ALL.
 */
public final class PacketDistributor<T> {
    public static final PacketDistributor<Void> SERVER = new PacketDistributor<>();
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>();

    private PacketDistributor() {
    }

    public PacketTarget noArg() {
        if (this != SERVER) throw new IllegalStateException("This distributor needs a target");
        return new PacketTarget(true, null);
    }

    public PacketTarget with(T target) {
        if (this != PLAYER) throw new IllegalStateException("This distributor takes no target");
        return new PacketTarget(false, (ServerPlayer) target);
    }

    /** serverbound, or clientbound to player. */
    public record PacketTarget(boolean serverbound, ServerPlayer player) {
    }
}
