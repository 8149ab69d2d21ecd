/*
 * Wires the party system into the Forge server lifecycle. The constructor registers the common
 * config and subscribes handlers for commands, server shutdown, login and logout, ticks, player
 * damage and XP pickup, then initializes networking and, on the client distribution, the client
 * side. Each handler hands off to the per-server PartyManager returned by forServer and to
 * PartyNetwork for client synchronization. Two instance fields link the handlers: the
 * stopping-server set makes logouts during shutdown skip disconnect handling, and a reentrancy
 * flag stops the XP handler from splitting again the pickup it triggers itself.
 */
package dev.garnevel;

import com.mojang.logging.LogUtils;

import dev.garnevel.client.GarneVelClient;
import dev.garnevel.command.PartyCommands;
import dev.garnevel.network.PartyNetwork;
import dev.garnevel.party.Party;
import dev.garnevel.party.PartyManager;
import dev.garnevel.party.PartyMember;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerXpEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.slf4j.Logger;

@Mod(GarneVel.MOD_ID)
public final class GarneVel {
    public static final String MOD_ID = "better_party";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Holds servers between ServerStoppingEvent and ServerStoppedEvent; onPlayerLogout checks it
     * so players kicked by shutdown keep their party state instead of going through
     * handleDisconnect.
     */
    private final Set<MinecraftServer> stoppingServers = new HashSet<>();
    /**
     * True only while shareCollectedExperience runs orb.playerTouch; the nested PickupXp event
     * that this pickup posts then returns false at once, so the collector's share is picked up
     * normally instead of being split a second time.
     */
    private boolean redistributingExperience;

    /**
     * Constructs the mod and registers all Forge event and networking entry points.
     */
    public GarneVel(FMLJavaModLoadingContext context) {
        context.registerConfig(ModConfig.Type.COMMON, GarneVelConfig.SPEC);

        RegisterCommandsEvent.BUS.addListener(this::registerCommands);
        ServerStoppedEvent.BUS.addListener(this::onServerStopped);
        ServerStoppingEvent.BUS.addListener(this::onServerStopping);
        PlayerEvent.PlayerLoggedInEvent.BUS.addListener(this::onPlayerLogin);
        PlayerEvent.PlayerLoggedOutEvent.BUS.addListener(this::onPlayerLogout);
        TickEvent.ServerTickEvent.Post.BUS.addListener(this::onServerTick);
        LivingHurtEvent.BUS.addListener(this::preventFriendlyFire);
        // Returning true from this listener cancels vanilla's pickup, which the handler only does
        // after it has performed the shared pickup itself; the explicit byte priority orders it
        // among other PickupXp listeners.
        PlayerXpEvent.PickupXp.BUS.addListener((byte) -127, this::shareCollectedExperience);

        PartyNetwork.initialize();
        // Client setup runs only on the client distribution, so a dedicated server never loads
        // client classes.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            GarneVelClient.initialize();
        }
    }

    public void registerCommands(RegisterCommandsEvent event) {
        PartyCommands.register(event.getDispatcher());
    }

    public void onServerStopped(ServerStoppedEvent event) {
        // Dropping the server here keeps the set from holding a reference to a stopped server;
        // network state and the party manager are then released for it.
        stoppingServers.remove(event.getServer());
        PartyNetwork.clearServer(event.getServer());
        PartyManager.unload(event.getServer());
    }

    /**
     * Marks the server as stopping so player logouts during shutdown skip disconnect handling.
     */
    public void onServerStopping(ServerStoppingEvent event) {
        stoppingServers.add(event.getServer());
        // The server is marked before the manager's stopping hook runs, so any logout during
        // shutdown already sees the mark.
        PartyManager.forServer(event.getServer()).handleServerStopping();
    }

    /**
     * Handles the login party state and synchronizes party-dependent client state.
     */
    public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PartyManager manager = PartyManager.forServer(player.level().getServer());
            // handleLogin runs first so that membership restored at login is in place before the
            // name refresh, the state sync and the partyOf lookup below.
            manager.handleLogin(player);
            manager.refreshPlayerName(player);
            PartyNetwork.syncState(player);
            manager.partyOf(player.getUUID()).ifPresent(party ->
                    PartyNetwork.syncPartyMembers(player.level().getServer(), party, player.getUUID()));
        }
    }

    public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PartyManager manager = PartyManager.forServer(player.level().getServer());
            // The party is captured before handleDisconnect may change membership, so the member
            // sync below still reaches the party the player belonged to; it is null when the
            // player had none.
            Party party = manager.partyOf(player.getUUID()).orElse(null);
            if (!stoppingServers.contains(player.level().getServer())) {
                manager.handleDisconnect(player);
            }
            PartyNetwork.clearPlayer(player.level().getServer(), player.getUUID());
            PartyNetwork.syncPartyMembers(player.level().getServer(), party, player.getUUID());
        }
    }

    /**
     * Reconciles Better Party with vanilla teams and rebuilds live client cues.
     */
    public void onServerTick(TickEvent.ServerTickEvent.Post event) {
        MinecraftServer server = event.server();
        // Team reconciliation runs every tick, while the heavier work is throttled below.
        PartyManager.forServer(server).reconcileVanillaTeams(server);
        // Every 20 ticks, about once per second at the normal 20 ticks per second, the manager's
        // periodic tick runs; live positions sync every 10 ticks.
        if (server.getTickCount() % 20 == 0) {
            PartyManager.forServer(server).tick(server, server.getTickCount());
        }
        if (server.getTickCount() % 10 == 0) {
            PartyNetwork.syncLive(server);
        }
    }

    /**
     * Cancels damage between party members when their party blocks friendly fire.
     */
    public boolean preventFriendlyFire(LivingHurtEvent event) {
        // getEntity is the responsible entity rather than the direct one, so a player's arrow
        // counts as that player's attack; damage from non-players is never blocked.
        if (event.getEntity() instanceof ServerPlayer victim
                && event.getSource().getEntity() instanceof ServerPlayer attacker) {
            return PartyManager.forServer(attacker.level().getServer()).blocksFriendlyFire(attacker, victim);
        }
        return false;
    }

    /**
     * Intercepts the XP pickup stage and splits the orb's value among eligible party members.
     * The collector picks up its own share from the orb itself.
     */
    public boolean shareCollectedExperience(PlayerXpEvent.PickupXp event) {
        // Returning false leaves the event uncancelled, so vanilla performs its ordinary pickup.
        if (redistributingExperience || !(event.getEntity() instanceof ServerPlayer collector)) {
            return false;
        }
        ExperienceOrb orb = event.getOrb();
        int value = orb.getValue();
        if (value <= 0) {
            return false;
        }

        MinecraftServer server = collector.level().getServer();
        PartyManager manager = PartyManager.forServer(server);
        Party party = manager.partyOf(collector.getUUID()).orElse(null);
        if (party == null || !GarneVelConfig.xpSharingAllowed() || !party.shareExperience()) {
            return false;
        }

        // The party's radius is capped by the server limit, e.g. a party radius of 48 with a
        // 2-chunk limit gives 32 blocks, compared below as a squared distance of 1024.
        int radius = Math.min(party.xpShareRadius(), GarneVelConfig.xpSharingMaxRadiusBlocks());
        List<ServerPlayer> recipients = new ArrayList<>();
        // The collector is itself a member at distance zero, so it lands in recipients whenever
        // its party entry matches its UUID; offline members and members in other dimensions are
        // skipped.
        for (PartyMember member : party.members()) {
            ServerPlayer online = server.getPlayerList().getPlayer(member.playerId());
            if (online != null
                    && online.level().dimension().equals(collector.level().dimension())
                    && online.distanceToSqr(collector) <= (double) radius * radius) {
                recipients.add(online);
            }
        }
        // With fewer than two nearby members there is nobody to share with.
        if (recipients.size() < 2) {
            return false;
        }

        // amounts is indexed in step with recipients, so amounts[i] is the share of
        // recipients.get(i).
        int[] amounts = manager.allocateSharedExperience(party, value, recipients.size());
        int collectorIndex = -1;
        for (int index = 0; index < recipients.size(); index++) {
            if (recipients.get(index).getUUID().equals(collector.getUUID())) {
                collectorIndex = index;
                break;
            }
        }
        // Without a matching recipient entry the collector's share is unknown, so the pickup is
        // left to vanilla.
        if (collectorIndex < 0) {
            return false;
        }

        // Temporarily reduce this orb to the collector's share and let vanilla perform the pickup,
        // recording the pickup delay to detect whether it succeeded.
        int previousDelay = collector.takeXpDelay;
        // Restoring the original value in finally means a refused pickup leaves the orb worth its
        // full amount for the next attempt.
        orb.setValue(amounts[collectorIndex]);
        redistributingExperience = true;
        try {
            orb.playerTouch(collector);
        } finally {
            redistributingExperience = false;
            if (!orb.isRemoved()) {
                orb.setValue(value);
            }
        }

        // Pickup is considered successful if vanilla removed the orb or assigned it a pickup delay.
        boolean collected = collector.takeXpDelay != previousDelay || orb.isRemoved();
        // On failure no one else is paid, and the uncancelled event lets vanilla continue with the
        // orb's restored value.
        if (!collected) {
            return false;
        }
        for (int index = 0; index < recipients.size(); index++) {
            // Other recipients are credited directly rather than through orbs; zero shares are
            // skipped.
            if (index != collectorIndex && amounts[index] > 0) {
                recipients.get(index).giveExperiencePoints(amounts[index]);
            }
        }
        logSharedExperience(party, collector, value, recipients, amounts);
        return true;
    }

    /** Logs the per-member allocation of a shared experience pickup when enabled in the config. */
    private static void logSharedExperience(
            Party party,
            ServerPlayer collector,
            int value,
            List<ServerPlayer> recipients,
            int[] amounts) {
        // Allocation details are built only when diagnostics logging is enabled.
        if (!GarneVelConfig.logXpSharing()) {
            return;
        }
        List<String> allocations = new ArrayList<>(recipients.size());
        for (int index = 0; index < recipients.size(); index++) {
            ServerPlayer recipient = recipients.get(index);
            // Locale.ROOT keeps the decimal separator stable in the one-decimal distance, e.g.
            // "12.5 blocks".
            allocations.add(String.format(
                    Locale.ROOT,
                    "%s=%d XP (%.1f blocks)",
                    recipient.getGameProfile().name(),
                    amounts[index],
                    recipient.distanceTo(collector)));
        }
        LOGGER.info(
                "[XP Share] party=\"{}\", collector={}, orb={}, recipients=[{}]",
                party.name(),
                collector.getGameProfile().name(),
                value,
                String.join(", ", allocations));
    }
}
