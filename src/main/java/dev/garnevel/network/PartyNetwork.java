/*
 * Runs the party feature's network traffic: it receives party actions from clients and sends back
 * party snapshots and optional member-data packets. Each action passes through a per-player tick
 * cooldown, then is routed to PartyManager or to a local helper, and its result is shown to the
 * actor as a green or red chat line. After the action, every online player who may be affected
 * gets a fresh snapshot, and some of them also get the player and party directory. The limiter
 * maps are kept per server and shared by all calls, so clearPlayer and clearServer must run when a
 * player or server goes away.
 */
package dev.garnevel.network;

import dev.garnevel.GarneVelConfig;
import dev.garnevel.api.v1.model.PartyMemberHealth;
import dev.garnevel.api.v1.server.GarneVelServerApi;
import dev.garnevel.api.v1.settings.AddonSettingScope;
import dev.garnevel.api.v1.settings.AddonSettingUpdateStatus;
import dev.garnevel.client.PartyNetworkClient;
import dev.garnevel.party.AddonSettingsService;
import dev.garnevel.party.Party;
import dev.garnevel.party.PartyAccess;
import dev.garnevel.party.PartyCategory;
import dev.garnevel.party.PartyInvite;
import dev.garnevel.party.PartyManager;
import dev.garnevel.party.PartyManager.Result;
import dev.garnevel.party.PartyMember;
import dev.garnevel.party.PartyMemberDataService;
import dev.garnevel.party.PartyRole;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.network.Channel;
import net.minecraftforge.network.ChannelBuilder;
import net.minecraftforge.network.PacketDistributor;

public final class PartyNetwork {
    /**
     * Minimum gap between two honoured REQUEST_SYNC messages from one player; at the standard 20
     * ticks per second this is one second.
     */
    private static final int FULL_SYNC_COOLDOWN_TICKS = 20;
    /**
     * Minimum gap between two state-changing actions from one player. This uses its own limiter
     * map, so sync requests and actions never use up each other's budget.
     */
    private static final int ACTION_COOLDOWN_TICKS = 4;
    /**
     * One channel carries three payloads: actions go from client to server, and snapshots and
     * member data go from server to client. Both sides have to be built with the same protocol
     * version.
     */
    private static final Channel<CustomPacketPayload> CHANNEL = ChannelBuilder
            .named(Identifier.fromNamespaceAndPath("better_party", "network"))
            .networkProtocolVersion(19)
            .payloadChannel()
            .play()
            .serverbound()
            .addMain(PartyActionPayload.TYPE, PartyActionPayload.STREAM_CODEC, PartyNetwork::handleAction)
            .clientbound()
            .addMain(PartySnapshotPayload.TYPE, PartySnapshotPayload.STREAM_CODEC, PartyNetwork::handleSnapshot)
            .addMain(PartyMemberDataPayload.TYPE, PartyMemberDataPayload.STREAM_CODEC, PartyNetwork::handleMemberData)
            .build();
    /**
     * Limiters are created lazily for each server by allow and dropped by clearServer. Keying them
     * by server keeps the state of separate server instances apart.
     */
    private static final Map<MinecraftServer, TickRateLimiter> FULL_SYNC_LIMITERS = new ConcurrentHashMap<>();
    private static final Map<MinecraftServer, TickRateLimiter> ACTION_LIMITERS = new ConcurrentHashMap<>();

    private PartyNetwork() {
    }

    public static void initialize() {
        // Force static channel construction during the mod lifecycle.
    }

    /**
     * Used on the client; sends the action to the connected server, where it arrives in
     * handleAction.
     */
    public static void sendToServer(PartyActionPayload payload) {
        CHANNEL.send(payload, PacketDistributor.SERVER.noArg());
    }

    private static void sendToPlayer(ServerPlayer player, PartySnapshotPayload payload) {
        CHANNEL.send(payload, PacketDistributor.PLAYER.with(player));
    }

    private static void sendMemberData(ServerPlayer player, PartyMemberDataPayload payload) {
        CHANNEL.send(payload, PacketDistributor.PLAYER.with(player));
    }

    /**
     * Polls member data and API changes first, so the snapshots built below use current values.
     * Every party member and every pending invitee gets a state-only sync.
     */
    public static void syncLive(MinecraftServer server) {
        PartyMemberDataService.poll(server);
        GarneVelServerApi.pollChanges(server);
        PartyManager manager = PartyManager.forServer(server);

        Set<UUID> recipients = new HashSet<>();
        for (Party party : manager.parties()) {
            party.members().forEach(member -> recipients.add(member.playerId()));
        }
        // Players holding a live invitation are included even though they are not in a party yet,
        // so their invite countdown stays up to date.
        recipients.addAll(manager.pendingInvitees(server.getTickCount()));

        // Both expired-invite results are read once, before any sync runs. Expired invitees get a
        // state sync. Members of parties whose invites expired get a full sync further down,
        // because their directory's invite flags and cooldowns have changed.
        Set<UUID> expiredInviteParties = new HashSet<>(manager.consumeExpiredInviteParties());
        recipients.addAll(manager.consumeExpiredInvitees());
        for (UUID playerId : recipients) {
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            if (player != null) {
                sync(player, false);
            }
        }
        // A member may receive both a state sync above and a full sync here in the same call. The
        // full one is sent last and carries the directory.
        for (UUID partyId : expiredInviteParties) {
            manager.party(partyId).ifPresent(party -> party.members().forEach(member -> {
                ServerPlayer online = server.getPlayerList().getPlayer(member.playerId());
                if (online != null) {
                    syncFull(online);
                }
            }));
        }
    }

    public static void syncFull(ServerPlayer player) {
        sync(player, true);
    }

    public static void syncState(ServerPlayer player) {
        sync(player, false);
    }

    public static void syncPartyMembers(MinecraftServer server, Party party) {
        syncPartyMembers(server, party, null);
    }

    /**
     * With a null excludedPlayer, equals never matches, so every online member is synced. Offline
     * members are skipped silently.
     */
    public static void syncPartyMembers(MinecraftServer server, Party party, UUID excludedPlayer) {
        if (party == null) {
            return;
        }
        for (PartyMember member : party.members()) {
            if (member.playerId().equals(excludedPlayer)) {
                continue;
            }
            ServerPlayer online = server.getPlayerList().getPlayer(member.playerId());
            if (online != null) {
                sync(online, false);
            }
        }
    }

    /**
     * Removes the player's per-server data and cooldown entries, so a rejoining player starts with
     * no cooldown. Servers with no limiter yet are left alone.
     */
    public static void clearPlayer(MinecraftServer server, UUID playerId) {
        PartyMemberDataService.clearPlayer(server, playerId);
        TickRateLimiter fullSyncs = FULL_SYNC_LIMITERS.get(server);
        if (fullSyncs != null) {
            fullSyncs.clear(playerId);
        }
        TickRateLimiter actions = ACTION_LIMITERS.get(server);
        if (actions != null) {
            actions.clear(playerId);
        }
    }

    /**
     * Drops every limiter for the server together with its member data, so nothing stays keyed by
     * a stopped server.
     */
    public static void clearServer(MinecraftServer server) {
        PartyMemberDataService.clearServer(server);
        FULL_SYNC_LIMITERS.remove(server);
        ACTION_LIMITERS.remove(server);
    }

    /**
     * Builds one snapshot for the viewer. A player without a party gets config defaults and the
     * party listings. A party member gets the live party state and the member list. The directory
     * lists are filled only when includeDirectory is true and are empty otherwise.
     */
    private static void sync(ServerPlayer player, boolean includeDirectory) {
        MinecraftServer server = player.level().getServer();
        PartyManager manager = PartyManager.forServer(server);
        Party party = manager.partyOf(player.getUUID()).orElse(null);
        Map<String, String> personalAddonSettings = manager.personalAddonSettings(player.getUUID());
        long currentTick = server.getTickCount();
        // Online players are sorted by name ignoring case and cut to MAX_DIRECTORY_ENTRIES. Each
        // entry records whether that player is in any party and, if the viewer has a party,
        // whether it has a pending invite to them and its decline cooldown in seconds.
        List<OnlinePlayerSnapshot> onlinePlayers = includeDirectory
                ? server.getPlayerList().getPlayers().stream()
                        .sorted(Comparator.comparing(onlinePlayer -> onlinePlayer.getName().getString(), String.CASE_INSENSITIVE_ORDER))
                        .limit(PartySnapshotPayload.MAX_DIRECTORY_ENTRIES)
                        .map(onlinePlayer -> new OnlinePlayerSnapshot(
                                onlinePlayer.getUUID(),
                                onlinePlayer.getName().getString(),
                                manager.partyOf(onlinePlayer.getUUID()).isPresent(),
                                party != null && manager.hasPendingInvitation(onlinePlayer.getUUID(), party.id(), currentTick),
                                party == null ? 0 : manager.declinedInviteCooldownSeconds(party.id(), onlinePlayer.getUUID(), currentTick)))
                        .toList()
                : List.of();

        if (party == null) {
            PartyMemberDataService.packet(player, null, includeDirectory);
            // The viewer's own live invitation decides which non-public party may still be listed
            // and which listing is flagged as invited.
            PartyInvite invite = manager.invitationFor(player.getUUID(), server.getTickCount()).orElse(null);
            // Listings are sorted by name ignoring case. Parties with no online member are
            // dropped, and only public parties plus the one the viewer is invited to remain. The
            // cap is applied after filtering.
            List<PartyListingSnapshot> listings = includeDirectory
                    ? manager.parties().stream()
                            .sorted(Comparator.comparing(Party::name, String.CASE_INSENSITIVE_ORDER))
                            .filter(candidate -> manager.hasOnlineMember(server, candidate))
                            .filter(candidate -> candidate.publiclyListed() || (invite != null && invite.partyId().equals(candidate.id())))
                            .limit(PartySnapshotPayload.MAX_DIRECTORY_ENTRIES)
                            .map(candidate -> {
                                boolean invited = invite != null && invite.partyId().equals(candidate.id());
                                // Other players' pending invites count as reserved seats; the
                                // viewer's own invite is subtracted so their seat is not counted
                                // twice. Example: 4 members, 3 active invites, viewer invited,
                                // limit 6 gives 2 reservations and min(6, 6) = 6. Without the
                                // viewer's invite it would be min(6, 7) = 6.
                                int reservations = manager.activeInvitationCount(candidate.id(), currentTick) - (invited ? 1 : 0);
                                int visibleSize = Math.min(candidate.memberLimit(), candidate.size() + reservations);
                                return listing(candidate, invited, invited ? invite.inviterName() : "", visibleSize);
                            })
                            .toList()
                    : List.of();
            // Snapshot for a player without a party. inParty is false, the party id is the
            // all-zero UUID, and the remaining party fields are fixed values taken from the server
            // config. The only live party value is the viewer's own invite countdown.
            sendToPlayer(player, new PartySnapshotPayload(
                    false, new UUID(0L, 0L), "", PartyAccess.PUBLIC, false,
                    GarneVelConfig.xpSharingAllowed(), GarneVelConfig.xpSharingAllowed(),
                    GarneVelConfig.friendlyFireProtectionAllowed(), GarneVelConfig.memberLocatorAllowed(), false,
                    Math.min(Party.DEFAULT_MEMBER_LIMIT, GarneVelConfig.maximumPartySize()),
                    GarneVelConfig.maximumPartySize(),
                    PartyCategory.OTHER, true, true, true, Party.DEFAULT_INVITE_EXPIRY_SECONDS,
                    invite == null ? 0 : invite.remainingSeconds(server.getTickCount()),
                    0, Party.DEFAULT_XP_SHARE_RADIUS, GarneVelConfig.xpSharingMaxRadiusBlocks(),
                    personalAddonSettings, Map.of(), List.of(), listings, onlinePlayers,
                    includeDirectory));
            // The member-data call above was made with a null party, and nothing else is sent to a
            // party-less viewer.
            return;
        }

        // Locations are shared only when both the server config and the party allow it.
        boolean shareMemberLocations = GarneVelConfig.memberLocatorAllowed() && party.memberLocatorEnabled();
        // Members are sent in the order party.members() returns them, so the client sees the
        // party's own ordering.
        List<PartyMemberSnapshot> members = new ArrayList<>(party.size());
        for (PartyMember member : party.members()) {
            ServerPlayer online = player.level().getServer().getPlayerList().getPlayer(member.playerId());
            if (online == null) {
                // Offline members are sent with zeroed stats and coordinates and with the viewer's
                // own dimension, so the client always gets a valid dimension id.
                members.add(new PartyMemberSnapshot(member.playerId(), member.lastKnownName(), member.role(),
                        member.colorIndex(), false, 0F, 0F, 0F, 0, 0, 0,
                        player.level().dimension().identifier(), 0, 0, 0));
                continue;
            }
            PartyMemberHealth health = GarneVelServerApi.memberHealth(online);
            // Health and max health come from the server API rather than from the entity directly.
            // Absorption, armor, food and experience level are read from the online player.
            members.add(new PartyMemberSnapshot(
                    member.playerId(), member.lastKnownName(), member.role(), member.colorIndex(), true,
                    health.health(), health.maxHealth(), online.getAbsorptionAmount(),
                    online.getArmorValue(), online.getFoodData().getFoodLevel(), online.experienceLevel,
                    shareMemberLocations ? online.level().dimension().identifier() : player.level().dimension().identifier(),
                    shareMemberLocations ? online.getX() : 0,
                    shareMemberLocations ? online.getY() : 0,
                    shareMemberLocations ? online.getZ() : 0));
        }
        // The member limit and XP share radius are capped to the current config maximums, so a
        // party saved under larger limits is shown within them. The invite countdown is always 0
        // here, and the party's active invitation count is sent in its place.
        sendToPlayer(player, new PartySnapshotPayload(
                true, party.id(), party.name(), party.access(), party.friendlyFire(), party.shareExperience(),
                GarneVelConfig.xpSharingAllowed(), GarneVelConfig.friendlyFireProtectionAllowed(),
                GarneVelConfig.memberLocatorAllowed(), party.memberLocatorEnabled(),
                Math.min(party.memberLimit(), GarneVelConfig.maximumPartySize()), GarneVelConfig.maximumPartySize(), party.category(), party.publiclyListed(),
                party.officersCanInvite(), party.officersCanKick(), party.inviteExpirySeconds(),
                0, manager.activeInvitationCount(party.id(), currentTick), Math.min(party.xpShareRadius(), GarneVelConfig.xpSharingMaxRadiusBlocks()),
                GarneVelConfig.xpSharingMaxRadiusBlocks(), personalAddonSettings, manager.partyAddonSettings(party.id()),
                List.copyOf(members), List.of(), onlinePlayers, includeDirectory));
        // The member-data payload is optional and, when present, is sent after the snapshot.
        PartyMemberDataService.packet(player, party, includeDirectory)
                .ifPresent(payload -> sendMemberData(player, payload));
    }

    private static PartyListingSnapshot listing(Party party, boolean invited, String inviterName, int visibleSize) {
        // The first member with the LEADER role gives the shown leader name. If no member has that
        // role, the fixed fallback string is used.
        String leaderName = party.members().stream()
                .filter(member -> member.role() == PartyRole.LEADER)
                .findFirst()
                .map(PartyMember::lastKnownName)
                .orElse("Unbekannt");
        return new PartyListingSnapshot(party.id(), party.name(), leaderName, party.access(),
                party.category(), visibleSize, party.memberLimit(), invited, inviterName);
    }

    /**
     * Only acted on when running on the client side; on the server the payload is ignored.
     */
    private static void handleSnapshot(PartySnapshotPayload payload, CustomPayloadEvent.Context context) {
        if (context.isClientSide()) {
            PartyNetworkClient.handle(payload);
        }
    }

    private static void handleMemberData(
            PartyMemberDataPayload payload,
            CustomPayloadEvent.Context context
    ) {
        if (context.isClientSide()) {
            PartyNetworkClient.handleMemberData(payload);
        }
    }

    private static void handleAction(PartyActionPayload payload, CustomPayloadEvent.Context context) {
        // Without a sending player the action cannot be tied to anyone, so it is dropped.
        ServerPlayer player = context.getSender();
        if (player == null) {
            return;
        }
        MinecraftServer server = player.level().getServer();
        PartyManager manager = PartyManager.forServer(server);
        long currentTick = server.getTickCount();
        // Sync requests are answered here and return early. Requests that arrive inside the
        // cooldown are dropped without any reply.
        if (payload.action() == PartyActionPayload.Action.REQUEST_SYNC) {
            if (allow(FULL_SYNC_LIMITERS, server, player.getUUID(), currentTick, FULL_SYNC_COOLDOWN_TICKS)) {
                syncFull(player);
            }
            return;
        }
        // Actions inside the 4-tick cooldown are dropped silently: no message is sent and no sync
        // happens.
        if (!allow(ACTION_LIMITERS, server, player.getUUID(), currentTick, ACTION_COOLDOWN_TICKS)) {
            return;
        }

        Set<UUID> affectedPlayers = new HashSet<>();
        Set<UUID> fullSyncTargets = new HashSet<>();
        // The actor and their current party members are gathered before the action runs, so
        // members who leave, are kicked or are disbanded still receive the change.
        affectedPlayers.add(player.getUUID());
        manager.partyOf(player.getUUID()).ifPresent(party -> collectMembers(party, affectedPlayers));
        // Action targets are collected before the mutation as well. For ACCEPT and DENY the
        // invitation still exists at this point, and for CREATE_PARTY the named players are
        // resolved while they are still party-less.
        collectActionTargets(payload, server, manager, player, affectedPlayers, fullSyncTargets, currentTick);

        // Every action yields a Result whose message goes back to the actor. INVITE and the create
        // path need an online target and return the offline error when the name is not found.
        Result result = switch (payload.action()) {
            case CREATE_PARTY -> create(manager, player, server, payload);
            case JOIN_PARTY -> join(manager, player, payload.value(), payload.secret(), currentTick);
            case INVITE -> withTarget(server, payload.value(), target -> manager.invite(player, target, currentTick));
            case ACCEPT -> manager.acceptInvite(player, currentTick);
            case DENY -> manager.denyInvite(player, currentTick);
            case LEAVE -> manager.leave(player);
            case DISBAND -> manager.disband(player);
            case KICK -> manager.kick(player, payload.value());
            case PROMOTE -> manager.promote(player, payload.value());
            case TRANSFER_LEADERSHIP -> manager.transferLeadership(player, payload.value());
            case DEMOTE -> manager.demote(player, payload.value());
            case TOGGLE_PVP -> manager.toggleFriendlyFire(player);
            case TOGGLE_XP -> manager.toggleExperience(player);
            case UPDATE_DETAILS -> updateDetails(manager, player, payload);
            case TOGGLE_LISTED -> manager.toggleListed(player);
            case TOGGLE_OFFICER_INVITE -> manager.toggleOfficerInvite(player);
            case TOGGLE_OFFICER_KICK -> manager.toggleOfficerKick(player);
            case CYCLE_INVITE_EXPIRY -> manager.cycleInviteExpiry(player);
            case CYCLE_XP_RADIUS -> manager.cycleXpShareRadius(player);
            case SET_PERSONAL_ADDON_SETTING -> addonSetting(player, AddonSettingScope.PERSONAL, payload.value(), payload.secret());
            case SET_PARTY_ADDON_SETTING -> addonSetting(player, AddonSettingScope.PARTY, payload.value(), payload.secret());
            // REQUEST_SYNC already returned above, so this branch cannot run. It is listed so the
            // switch covers every action.
            case REQUEST_SYNC -> throw new IllegalStateException("REQUEST_SYNC is handled before mutations");
        };
        // The actor always gets feedback, green on success and red on failure, with the manager's
        // prefix.
        player.sendSystemMessage(PartyManager.prefix()
                .append(result.message().copy()
                        .withStyle(result.success() ? ChatFormatting.GREEN : ChatFormatting.RED)));
        // Members are collected a second time after the action, so players in the actor's new
        // party, after a create, join or accept, are synced too.
        manager.partyOf(player.getUUID()).ifPresent(party -> collectMembers(party, affectedPlayers));
        boolean actorNeedsDirectory = requiresDirectoryRefresh(payload.action());
        for (UUID playerId : affectedPlayers) {
            ServerPlayer affected = server.getPlayerList().getPlayer(playerId);
            if (affected != null) {
                // A player gets the directory when they are the actor and the action changes
                // membership or invites, or when they were marked as a full-sync target. Everyone
                // else gets a state-only snapshot.
                sync(affected, (playerId.equals(player.getUUID()) && actorNeedsDirectory) || fullSyncTargets.contains(playerId));
            }
        }
    }

    private static Result addonSetting(
            ServerPlayer player,
            AddonSettingScope scope,
            String key,
            String encodedValue
    ) {
        AddonSettingUpdateStatus status = AddonSettingsService.updateEncodedFromNetwork(
                player,
                scope,
                key,
                encodedValue);
        // The network path's status is mapped to a translation key. UPDATED and UNCHANGED are
        // listed so the switch covers every constant, and both give the saved message.
        return status.success()
                ? Result.ok("better_party.message.addon_setting_saved")
                : Result.error(switch (status) {
                    case UNKNOWN_SETTING -> "better_party.error.addon_setting_unknown";
                    case WRONG_SCOPE -> "better_party.error.addon_setting_wrong_scope";
                    case INVALID_VALUE -> "better_party.error.addon_setting_invalid";
                    case NOT_IN_PARTY -> "better_party.error.not_in_party";
                    case NOT_AUTHORIZED -> "better_party.error.addon_setting_not_authorized";
                    case STORAGE_LIMIT -> "better_party.error.addon_setting_limit";
                    case UPDATED, UNCHANGED -> "better_party.message.addon_setting_saved";
                });
    }

    /**
     * These actions can change who is in a party or who holds an invite, so the actor's directory
     * view needs rebuilding.
     */
    private static boolean requiresDirectoryRefresh(PartyActionPayload.Action action) {
        return switch (action) {
            case INVITE, CREATE_PARTY, JOIN_PARTY, ACCEPT, DENY, LEAVE, KICK, DISBAND -> true;
            default -> false;
        };
    }

    private static boolean allow(
            Map<MinecraftServer, TickRateLimiter> limits,
            MinecraftServer server,
            UUID playerId,
            long currentTick,
            int delayTicks
    ) {
        // Creates the server's limiter on first use. The limiter, given the player, the current
        // tick and the required delay, decides whether the call is allowed.
        return limits.computeIfAbsent(server, ignored -> new TickRateLimiter())
                .tryAcquire(playerId, currentTick, delayTicks);
    }

    private static void collectMembers(Party party, Set<UUID> recipients) {
        party.members().forEach(member -> recipients.add(member.playerId()));
    }

    private static void collectActionTargets(
            PartyActionPayload payload,
            MinecraftServer server,
            PartyManager manager,
            ServerPlayer actor,
            Set<UUID> affectedPlayers,
            Set<UUID> fullSyncTargets,
            long currentTick
    ) {
        switch (payload.action()) {
            case INVITE -> collectOnlineTarget(server, payload.value(), affectedPlayers, fullSyncTargets);
            case CREATE_PARTY -> {
                // The target field is a comma-separated list of names. Each online one is marked
                // for a full sync; names that are not online are skipped. Duplicates collapse
                // because the sets hold UUIDs.
                for (String target : payload.target().split(",")) {
                    collectOnlineTarget(server, target.trim(), affectedPlayers, fullSyncTargets);
                }
            }
            // An invalid party id gives an empty Optional, in which case no extra members are
            // collected.
            case JOIN_PARTY -> partyId(payload.value())
                    .flatMap(manager::party)
                    .ifPresent(party -> collectMembers(party, affectedPlayers));
            // The invited party's members get a full sync, because accepting or declining changes
            // the invite flags and cooldowns in their directory.
            case ACCEPT, DENY -> manager.invitationFor(actor.getUUID(), currentTick)
                    .flatMap(invite -> manager.party(invite.partyId()))
                    .ifPresent(party -> {
                        collectMembers(party, affectedPlayers);
                        collectMembers(party, fullSyncTargets);
                    });
            default -> {
            }
        }
    }

    private static void collectOnlineTarget(
            MinecraftServer server,
            String playerName,
            Set<UUID> affectedPlayers,
            Set<UUID> fullSyncTargets
    ) {
        // Looks the player up by name among online players only. A target who is offline is left
        // out of both sets.
        ServerPlayer target = server.getPlayerList().getPlayerByName(playerName);
        if (target != null) {
            affectedPlayers.add(target.getUUID());
            fullSyncTargets.add(target.getUUID());
        }
    }

    /**
     * A malformed UUID string gives an empty Optional instead of an exception.
     */
    private static Optional<UUID> partyId(String value) {
        try {
            return Optional.of(UUID.fromString(value));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }

    private static Result join(
            PartyManager manager,
            ServerPlayer player,
            String partyId,
            String password,
            long currentTick
    ) {
        // A malformed party id makes UUID.fromString throw, which is reported as an invalid party
        // id.
        try {
            return manager.joinParty(player, UUID.fromString(partyId), password, currentTick);
        } catch (IllegalArgumentException exception) {
            return Result.error("better_party.error.invalid_party_id");
        }
    }

    private static Result updateDetails(
            PartyManager manager,
            ServerPlayer player,
            PartyActionPayload payload
    ) {
        // The limit of -1 keeps trailing empty fields, so a list with a blank last field still has
        // 8 parts and is then rejected by parseFlag instead of being miscounted. Exactly 8 fields
        // are required, in this order: listed, officers invite, officers kick, expiry, PvP, XP,
        // radius, locator.
        String[] settings = payload.target().split(",", -1);
        if (settings.length != 8) {
            return Result.error("better_party.error.invalid_party_settings");
        }
        // NumberFormatException is a subclass of IllegalArgumentException, so bad numbers and bad
        // flags end in the same error.
        try {
            boolean publiclyListed = parseFlag(settings[0]);
            boolean officersCanInvite = parseFlag(settings[1]);
            boolean officersCanKick = parseFlag(settings[2]);
            int inviteExpirySeconds = Integer.parseInt(settings[3]);
            boolean friendlyFire = parseFlag(settings[4]);
            boolean shareExperience = parseFlag(settings[5]);
            int xpShareRadius = Integer.parseInt(settings[6]);
            boolean memberLocatorEnabled = parseFlag(settings[7]);
            return manager.updateDetails(player, payload.value(), PartyAccess.byOrdinal(payload.option()),
                    payload.secret(), payload.memberLimit(), PartyCategory.byOrdinal(payload.category()),
                    publiclyListed, officersCanInvite, officersCanKick, inviteExpirySeconds,
                    friendlyFire, shareExperience, xpShareRadius, memberLocatorEnabled);
        } catch (IllegalArgumentException exception) {
            return Result.error("better_party.error.invalid_party_settings");
        }
    }

    /**
     * Accepts only "1" and "0". Any other text, including an empty field, throws, and
     * updateDetails turns that into the settings error.
     */
    private static boolean parseFlag(String value) {
        return switch (value) {
            case "1" -> true;
            case "0" -> false;
            default -> throw new IllegalArgumentException("Invalid boolean setting");
        };
    }

    private static Result create(
            PartyManager manager,
            ServerPlayer player,
            MinecraftServer server,
            PartyActionPayload payload
    ) {
        // The party is created first. Invites are attempted only if creation succeeded and the
        // target list is not blank.
        Result created = manager.createParty(player, payload.value(), PartyAccess.byOrdinal(payload.option()),
                payload.secret(), payload.memberLimit(), PartyCategory.byOrdinal(payload.category()));
        if (!created.success() || payload.target().isBlank()) {
            return created;
        }

        List<String> targets = new ArrayList<>();
        for (String value : payload.target().split(",")) {
            String targetName = value.trim();
            if (!targetName.isEmpty()
                    && targets.size() < Math.max(1, payload.memberLimit() - 1)
                    && targets.stream().noneMatch(existing -> existing.equalsIgnoreCase(targetName))) {
                targets.add(targetName);
            }
        }

        int sent = 0;
        int failed = 0;
        Result singleResult = null;
        for (String targetName : targets) {
            // Each invite reads the current tick and runs in list order; only the last result is
            // kept for the single-target message.
            Result invited = withTarget(server, targetName,
                    target -> manager.invite(player, target, server.getTickCount()));
            singleResult = invited;
            if (invited.success()) {
                sent++;
            } else {
                failed++;
            }
        }

        // Exactly one target gives a combined created-and-invited or created-but-failed message.
        // Any other count, including zero when every name was blank, gives the summary with sent
        // and failed counts. All these outcomes count as success, because the party exists.
        if (targets.size() == 1) {
            return singleResult != null && singleResult.success()
                    ? Result.ok(Component.translatable("better_party.message.created_and_invited",
                            created.message(), singleResult.message()))
                    : Result.ok(Component.translatable("better_party.message.created_invite_failed",
                            created.message(), singleResult == null ? Component.empty() : singleResult.message()));
        }
        return Result.ok(Component.translatable("better_party.message.created_invite_summary",
                created.message(), sent, failed));
    }

    private static Result withTarget(
            MinecraftServer server,
            String targetName,
            TargetAction action
    ) {
        // The name is resolved only among online players. An offline name gives the offline error
        // without calling the action.
        ServerPlayer target = server.getPlayerList().getPlayerByName(targetName);
        return target == null ? Result.error("better_party.error.player_offline") : action.run(target);
    }

    @FunctionalInterface
    private interface TargetAction {
        Result run(ServerPlayer target);
    }
}
