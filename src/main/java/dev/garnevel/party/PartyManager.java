/*
 * Keeps one party registry per running server and applies party commands to it, such as create,
 * invite, join, leave, kick, rank changes, settings and disband; the command methods answer with a
 * Result that carries a translatable message. Parties live in the saved-data map. The
 * player-to-party index, pending invites, decline cooldowns, scheduled leadership handoffs and
 * experience allocators are in-memory state that must change together with party membership, and
 * removeParty clears all of them for one party. The tick method expires invites and cooldowns and
 * completes due handoffs, while login and disconnect hooks schedule or cancel them. Vanilla
 * scoreboard teams are written through the bridge and read back by reconcileVanillaTeams.
 */
package dev.garnevel.party;

import dev.garnevel.GarneVel;
import dev.garnevel.GarneVelConfig;
import dev.garnevel.network.PartyNetwork;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Instances are built only by forServer, so there is at most one manager per server object.
 */
public final class PartyManager {
    /**
     * 5 minutes × 60 seconds × 20 ticks per second = 6000 ticks during which a party cannot
     * re-invite a player who declined it.
     */
    private static final int DECLINED_INVITE_COOLDOWN_TICKS = 5 * 60 * 20;
    /**
     * 3 × 60 × 20 = 3600 ticks between a leader going offline and the automatic handoff;
     * scheduleLeadershipTransfer passes the literal 3 to its message to match these minutes.
     */
    private static final int LEADERSHIP_TRANSFER_DELAY_TICKS = 3 * 60 * 20;
    /**
     * Holds one manager per server object; unload drops the entry, so the next forServer call
     * builds a fresh manager that reloads the saved data.
     */
    private static final Map<MinecraftServer, PartyManager> INSTANCES = new HashMap<>();

    private final PartySavedData savedData;
    /**
     * The saved data's own map, so puts and removes here change what is persisted once markDirty
     * flags the data.
     */
    private final Map<UUID, Party> parties;
    private final VanillaTeamBridge vanillaTeamBridge;
    /**
     * Reverse index from player id to party id, rebuilt in the constructor and never saved; every
     * member add or remove must also update it, or partyOf will disagree with the party roster.
     */
    private final Map<UUID, UUID> playerParties = new HashMap<>();
    /**
     * Keyed by the invited player's id, so a player holds at most one pending invite at a time.
     */
    private final Map<UUID, PartyInvite> pendingInvites = new HashMap<>();
    /**
     * Filled by expireInvitations and drained by consumeExpiredInvitees, so each expired invitee
     * is reported once; the party set below works the same way.
     */
    private final Set<UUID> expiredInviteesAwaitingSync = new HashSet<>();
    private final Set<UUID> expiredInvitePartiesAwaitingSync = new HashSet<>();
    /**
     * Maps a party and target pair to the tick at which re-inviting becomes allowed; stale entries
     * are pruned in tick, invite and declinedInviteCooldownSeconds.
     */
    private final Map<InviteCooldownKey, Long> declinedInviteCooldowns = new HashMap<>();
    /**
     * Party id to the tick at which an automatic leadership handoff is due.
     */
    private final Map<UUID, Long> pendingLeadershipTransfers = new HashMap<>();
    /**
     * One allocator per party, created on its first shared-experience split and dropped when the
     * party is removed.
     */
    private final Map<UUID, ExperienceShareAllocator> experienceShareAllocators = new HashMap<>();

    private PartyManager(MinecraftServer server) {
        // computeIfAbsent loads the stored party data, or creates an empty store when none exists
        // yet.
        this.savedData = server.getDataStorage().computeIfAbsent(PartySavedData.TYPE);
        this.parties = savedData.parties();
        // Runs before the index is built, so the loop below sees the prepared data.
        PersistentPartyLifecycle.prepareLoadedData(savedData);
        this.vanillaTeamBridge = new VanillaTeamBridge(server);

        boolean policyChanged = false;
        for (Party party : parties.values()) {
            // The policy call is on the right of |=, so it runs for every party, and the flag
            // stays set once any party reports a change.
            policyChanged |= enforceServerPolicy(party);
            for (PartyMember member : party.members()) {
                // Rebuilds the in-memory index from each restored roster.
                playerParties.put(member.playerId(), party.id());
            }
        }
        // Saves only when the policy altered some party, so an unchanged load does not mark the
        // data dirty.
        if (policyChanged) {
            savedData.setDirty();
        }
        // Vanilla player teams are rebuilt from the restored party data.
        if (PersistentPartyLifecycle.enabled() && !parties.isEmpty()) {
            vanillaTeamBridge.syncParties(parties.values());
            GarneVel.LOGGER.info("Restored {} persistent Better Party parties", parties.size());
        }
    }

    public static PartyManager forServer(MinecraftServer server) {
        // On the first call for a server, computeIfAbsent passes it to the private constructor;
        // later calls return the cached manager.
        return INSTANCES.computeIfAbsent(server, PartyManager::new);
    }

    public static void unload(MinecraftServer server) {
        // Without this removal the map would keep the old server reachable and hand back its stale
        // manager.
        INSTANCES.remove(server);
    }

    public Optional<Party> partyOf(UUID playerId) {
        // Yields empty when the player is not indexed, and also when the indexed id has no entry
        // in the party map.
        UUID partyId = playerParties.get(playerId);
        return Optional.ofNullable(partyId).map(parties::get);
    }

    public Optional<Party> party(UUID partyId) {
        return Optional.ofNullable(parties.get(partyId));
    }

    public Collection<Party> parties() {
        // This is the map's values view, not a copy, so it reflects later additions and removals.
        return parties.values();
    }

    public boolean hasOnlineMember(MinecraftServer server, Party party) {
        // A member counts as online when the server's player list finds a player with that id.
        return party.members().stream()
                .anyMatch(member -> server.getPlayerList().getPlayer(member.playerId()) != null);
    }

    public Optional<PartyInvite> invitationFor(UUID playerId, long currentTick) {
        // Expiry runs first, so an invite whose time has passed is never returned.
        expireInvitations(currentTick);
        return Optional.ofNullable(pendingInvites.get(playerId));
    }

    public Collection<UUID> pendingInvitees(long currentTick) {
        expireInvitations(currentTick);
        // Returns a copy, so callers can iterate while invites are added or removed.
        return List.copyOf(pendingInvites.keySet());
    }

    public Collection<UUID> consumeExpiredInvitees() {
        // Copy then clear: callers get each expired id once, and a second call before new expiries
        // returns an empty list.
        List<UUID> expired = List.copyOf(expiredInviteesAwaitingSync);
        expiredInviteesAwaitingSync.clear();
        return expired;
    }

    public Collection<UUID> consumeExpiredInviteParties() {
        List<UUID> expiredParties = List.copyOf(expiredInvitePartiesAwaitingSync);
        expiredInvitePartiesAwaitingSync.clear();
        return expiredParties;
    }

    public boolean hasPendingInvitation(UUID playerId, UUID partyId, long currentTick) {
        // True only when the pending invite is for exactly this party; an invite from another
        // party gives false.
        return invitationFor(playerId, currentTick)
                .map(invite -> invite.partyId().equals(partyId))
                .orElse(false);
    }

    public Result invite(ServerPlayer inviter, ServerPlayer target, long currentTick) {
        // The checks below run in a fixed order, and the first that fails decides the error the
        // inviter sees.
        if (inviter.getUUID().equals(target.getUUID())) {
            return Result.error("better_party.error.invite_self");
        }
        // A player can be in one party only, so members of any party cannot be invited.
        if (partyOf(target.getUUID()).isPresent()) {
            return Result.error("better_party.error.target_in_party", target.getName());
        }
        // invitationFor also expires old invites, so a lapsed invite does not block a new one.
        if (invitationFor(target.getUUID(), currentTick).isPresent()) {
            return Result.error("better_party.error.invite_already_pending", target.getName());
        }

        // An inviter without a party gets a new invite-only party under a default name and becomes
        // its leader, but only after the vanilla-team conflict and name checks pass.
        Party party = partyOf(inviter.getUUID()).orElse(null);
        if (party == null) {
            Optional<Component> teamConflict = vanillaTeamBridge.conflictFor(inviter, null);
            if (teamConflict.isPresent()) {
                return Result.error(teamConflict.get());
            }
            String defaultName = defaultPartyName(inviter);
            if (PartyNames.isTaken(parties.values(), defaultName, null)) {
                return Result.error("better_party.error.party_name_taken", defaultName);
            }
            party = createDefaultParty(inviter, defaultName);
        }
        // Leaders may always invite; officers only while the party allows officer invites; any
        // other role is refused.
        PartyRole inviterRole = party.roleOf(inviter.getUUID());
        if (inviterRole != PartyRole.LEADER
                && (inviterRole != PartyRole.OFFICER || !party.officersCanInvite())) {
            return Result.error("better_party.error.invite_permission");
        }
        // Pending invites count as reserved slots. With an enforced limit of 4, two members and
        // two pending invites, 2 + 2 >= 4, so the invite is refused.
        int enforcedLimit = enforcedMemberLimit(party);
        int reservedSlots = activeInvitationCount(party.id(), currentTick);
        if (party.size() >= enforcedLimit || party.size() + reservedSlots >= enforcedLimit) {
            return Result.error("better_party.error.party_full_limit", enforcedLimit);
        }
        // Expired cooldowns are dropped first so the lookup below sees only live ones.
        declinedInviteCooldowns.entrySet().removeIf(entry -> entry.getValue() <= currentTick);
        InviteCooldownKey cooldownKey = new InviteCooldownKey(party.id(), target.getUUID());
        long cooldownUntil = declinedInviteCooldowns.getOrDefault(cooldownKey, 0L);
        if (cooldownUntil > currentTick) {
            // Remaining ticks are rounded up to whole seconds: 41 ticks give (41 + 19) / 20 = 3
            // seconds, and 1 tick gives (1 + 19) / 20 = 1.
            long remainingSeconds = Math.max(1L, ((cooldownUntil - currentTick) + 19L) / 20L);
            return Result.error("better_party.error.invite_declined_cooldown", target.getName(), remainingSeconds);
        }
        // The deadline is in ticks and computed in long arithmetic: a 60 second expiry ends 60 ×
        // 20 = 1200 ticks after currentTick.
        pendingInvites.put(target.getUUID(), new PartyInvite(
                party.id(),
                inviter.getUUID(),
                inviter.getName().getString(),
                currentTick + (party.inviteExpirySeconds() * 20L)
        ));

        // The notice goes only to the target; the inviter learns the outcome from the returned
        // Result.
        target.sendSystemMessage(prefix()
                .append(Component.translatable("better_party.message.invited_by", inviter.getName()).withStyle(ChatFormatting.AQUA))
                .append(Component.literal("/party accept").withStyle(ChatFormatting.GREEN))
                .append(Component.translatable("better_party.message.invite_or_deny").withStyle(ChatFormatting.RED))
                .append(Component.translatable("better_party.message.invite_expires", Party.DEFAULT_INVITE_EXPIRY_SECONDS).withStyle(ChatFormatting.YELLOW)));
        return Result.ok("better_party.message.player_invited", target.getName());
    }

    public Result createParty(ServerPlayer leader, String requestedName,
                              PartyAccess access, String password, int memberLimit,
                              PartyCategory category) {
        if (partyOf(leader.getUUID()).isPresent()) {
            return Result.error("better_party.error.already_in_party");
        }
        Optional<Component> teamConflict = vanillaTeamBridge.conflictFor(leader, null);
        if (teamConflict.isPresent()) {
            return Result.error(teamConflict.get());
        }
        // normalizeName returns the trimmed name, or null when it breaks the length or character
        // rules.
        String name = normalizeName(requestedName);
        if (name == null) {
            return Result.error("better_party.error.invalid_party_name");
        }
        if (PartyNames.isTaken(parties.values(), name, null)) {
            return Result.error("better_party.error.party_name_taken", name);
        }
        Component passwordError = validatePassword(access, password, false);
        if (passwordError != null) {
            return Result.error(passwordError);
        }
        // The current size is 1 for the new leader, and -1 matches no real limit, so the
        // unchanged-limit exemption in validateMemberLimit never applies here.
        Component limitError = validateMemberLimit(memberLimit, 1, -1);
        if (limitError != null) {
            return Result.error(limitError);
        }

        // setMemberLimit is called only when the request differs from the limit a new party starts
        // with.
        Party party = new Party(UUID.randomUUID());
        if (memberLimit != party.memberLimit()) {
            party.setMemberLimit(memberLimit);
        }
        party.addMember(new PartyMember(leader.getUUID(), leader.getName().getString(), PartyRole.LEADER));
        party.setName(name);
        party.setAccess(access);
        party.setCategory(category);
        if (access == PartyAccess.PASSWORD) {
            party.setPassword(password);
        }
        // Policy runs after the requested settings, so server caps win over what the creator asked
        // for; its change flag is not needed because markDirty follows anyway.
        enforceServerPolicy(party);
        // The party map and the player index are updated together, then the bridge builds the
        // vanilla team for the new party.
        parties.put(party.id(), party);
        playerParties.put(leader.getUUID(), party.id());
        vanillaTeamBridge.syncParty(party);
        markDirty();
        GarneVel.LOGGER.debug("Created party {} ({}) for {}", party.id(), party.name(), leader.getGameProfile().name());
        return Result.ok("better_party.message.party_created", party.name());
    }

    public Result joinParty(ServerPlayer player, UUID partyId, String password,
                            long currentTick) {
        if (partyOf(player.getUUID()).isPresent()) {
            return Result.error("better_party.error.already_in_party");
        }
        Party party = parties.get(partyId);
        if (party == null) {
            return Result.error("better_party.error.party_missing");
        }
        // An invite counts only when it is for this exact party; an invite from another party
        // leaves the player uninvited here.
        PartyInvite invite = invitationFor(player.getUUID(), currentTick)
                .filter(candidate -> candidate.partyId().equals(party.id()))
                .orElse(null);
        boolean invited = invite != null;
        // The joiner's own invite already reserves a slot, so it is not counted against them. With
        // a limit of 4, three members and one pending invite for this player, 3 + 0 < 4 and the
        // join proceeds.
        int reservationsByOtherPlayers = activeInvitationCount(party.id(), currentTick) - (invited ? 1 : 0);
        if (party.size() + reservationsByOtherPlayers >= enforcedMemberLimit(party)) {
            return Result.error("better_party.error.party_full");
        }
        // A matching invite bypasses both invite-only and password access, which is why
        // acceptInvite can pass an empty password.
        if (!invited && party.access() == PartyAccess.INVITE_ONLY) {
            return Result.error("better_party.error.invite_required");
        }
        if (!invited && party.access() == PartyAccess.PASSWORD
                && !party.passwordMatches(password)) {
            return Result.error("better_party.error.wrong_password");
        }
        // The vanilla-team conflict is checked last, after every party-side rule has passed.
        Optional<Component> teamConflict = vanillaTeamBridge.conflictFor(player, party);
        if (teamConflict.isPresent()) {
            return Result.error(teamConflict.get());
        }

        party.addMember(new PartyMember(player.getUUID(), player.getName().getString(), PartyRole.MEMBER));
        playerParties.put(player.getUUID(), party.id());
        // Drops the player's pending invite even when it came from another party, since the player
        // now belongs to a party.
        pendingInvites.remove(player.getUUID());
        vanillaTeamBridge.syncParty(party);
        markDirty();

        // Broadcast after the member is added, so the new member also sees the join message.
        broadcast(player.level().getServer(), party,
                Component.translatable("better_party.message.player_joined", player.getName())
                        .withStyle(ChatFormatting.GREEN));
        return Result.ok("better_party.message.joined_party", party.name());
    }

    public Result updateDetails(ServerPlayer actor,
                                String requestedName, PartyAccess access, String password,
                                int memberLimit, PartyCategory category,
                                boolean publiclyListed, boolean officersCanInvite,
                                boolean officersCanKick, int inviteExpirySeconds,
                                boolean friendlyFire, boolean shareExperience,
                                int xpShareRadius, boolean memberLocatorEnabled) {
        Party party = partyOf(actor.getUUID()).orElse(null);
        if (party == null) {
            return Result.error("better_party.error.not_in_party");
        }
        if (party.roleOf(actor.getUUID()) != PartyRole.LEADER) {
            return Result.error("better_party.error.details_leader_only");
        }
        // Every check runs before any field changes, so a rejected request leaves the party
        // untouched.
        String name = normalizeName(requestedName);
        if (name == null) {
            return Result.error("better_party.error.invalid_party_name");
        }
        if (PartyNames.isTaken(parties.values(), name, party.id())) {
            return Result.error("better_party.error.party_name_taken", name);
        }
        // A blank password is accepted when the party already has one, which keeps the stored
        // password.
        Component passwordError = validatePassword(access, password, party.hasPassword());
        if (passwordError != null) {
            return Result.error(passwordError);
        }
        // Passing the current limit lets a leader resubmit an existing limit even when it is below
        // the current size.
        Component limitError = validateMemberLimit(memberLimit, party.size(), party.memberLimit());
        if (limitError != null) {
            return Result.error(limitError);
        }
        // Reserved size is members plus live invites at the server's current tick. With 3 members
        // and 2 invites, a new limit of 4 is refused, but resubmitting the unchanged limit is not.
        int reservedSize = party.size() + activeInvitationCount(party.id(), actor.level().getServer().getTickCount());
        if (memberLimit < reservedSize && memberLimit != party.memberLimit()) {
            return Result.error("better_party.error.party_size_below_reserved", reservedSize);
        }
        // Only the default invite expiry is accepted here, and the XP radius must pass Party's
        // validity check and stay within the server's configured maximum.
        if (inviteExpirySeconds != Party.DEFAULT_INVITE_EXPIRY_SECONDS
                || !Party.isValidXpShareRadius(xpShareRadius)
                || xpShareRadius > GarneVelConfig.xpSharingMaxRadiusBlocks()) {
            return Result.error("better_party.error.invalid_party_settings");
        }
        // Server config can forbid enabling XP sharing, turning friendly fire off and so asking
        // for protection, or enabling the locator; a request that needs a forbidden feature fails.
        if (!GarneVelConfig.xpSharingAllowed() && shareExperience) {
            return Result.error("better_party.error.xp_disabled_by_server");
        }
        if (!GarneVelConfig.friendlyFireProtectionAllowed() && !friendlyFire) {
            return Result.error("better_party.error.friendly_fire_protection_disabled_by_server");
        }
        if (!GarneVelConfig.memberLocatorAllowed() && memberLocatorEnabled) {
            return Result.error("better_party.error.member_locator_disabled_by_server");
        }

        party.setName(name);
        party.setAccess(access);
        if (memberLimit != party.memberLimit()) {
            party.setMemberLimit(memberLimit);
        }
        party.setCategory(category);
        party.setPubliclyListed(publiclyListed);
        party.setOfficersCanInvite(officersCanInvite);
        party.setOfficersCanKick(officersCanKick);
        party.setInviteExpirySeconds(inviteExpirySeconds);
        party.setFriendlyFire(friendlyFire);
        party.setShareExperience(shareExperience);
        party.setXpShareRadius(xpShareRadius);
        party.setMemberLocatorEnabled(memberLocatorEnabled);
        // Policy runs after the setters so server caps have the final say over the requested
        // values.
        enforceServerPolicy(party);
        // Blank input keeps the stored password; nothing here clears a stored password when access
        // changes away from PASSWORD.
        if (access == PartyAccess.PASSWORD && !password.isBlank()) {
            party.setPassword(password);
        }
        // The vanilla team is resynced after settings change, including the friendly fire flag.
        vanillaTeamBridge.syncParty(party);
        markDirty();
        broadcast(actor.level().getServer(), party,
                Component.translatable("better_party.message.details_updated").withStyle(ChatFormatting.AQUA));
        return Result.ok("better_party.message.details_saved");
    }

    public Result acceptInvite(ServerPlayer player, long currentTick) {
        // Looking up the invite also expires stale ones, so an invite that lapsed this tick yields
        // no_invitation.
        PartyInvite invite = invitationFor(player.getUUID(), currentTick).orElse(null);
        if (invite == null) {
            return Result.error("better_party.error.no_invitation");
        }
        // joinParty skips access checks for an invited player, but still applies the size limit
        // and the vanilla-team conflict check.
        return joinParty(player, invite.partyId(), "", currentTick);
    }

    public Result denyInvite(ServerPlayer player, long currentTick) {
        PartyInvite invite = invitationFor(player.getUUID(), currentTick).orElse(null);
        if (invite == null) {
            return Result.error("better_party.error.no_invitation");
        }
        // Removes the invite and starts a 6000 tick cooldown for this party and player pair.
        pendingInvites.remove(player.getUUID());
        declinedInviteCooldowns.put(new InviteCooldownKey(invite.partyId(), player.getUUID()),
                currentTick + DECLINED_INVITE_COOLDOWN_TICKS);
        MinecraftServer server = player.level().getServer();
        Component declined = Component.translatable("better_party.message.invitation_declined_by", player.getName())
                .withStyle(ChatFormatting.YELLOW);
        // The inviter and the leader are told, the leader only when not the inviter so no one gets
        // the message twice; offline recipients are skipped.
        sendToPlayer(server, invite.inviterId(), declined);
        // The party may have been removed since the invite was sent, so it is looked up and
        // null-checked.
        Party party = parties.get(invite.partyId());
        if (party != null) {
            party.members().stream()
                    .filter(member -> member.role() == PartyRole.LEADER)
                    .findFirst()
                    .filter(leader -> !leader.playerId().equals(invite.inviterId()))
                    .ifPresent(leader -> sendToPlayer(server, leader.playerId(), declined));
        }
        return Result.ok("better_party.message.invitation_declined");
    }

    public Result leave(ServerPlayer player) {
        Party party = partyOf(player.getUUID()).orElse(null);
        if (party == null) {
            return Result.error("better_party.error.not_in_party");
        }
        // A leader cannot leave a party that has other members; a sole leader leaving disbands the
        // party instead.
        if (party.roleOf(player.getUUID()) == PartyRole.LEADER) {
            if (party.size() == 1) {
                removeParty(party);
                return Result.ok("better_party.message.party_disbanded");
            }
            return Result.error("better_party.error.transfer_leadership_first");
        }
        // removeMember may return null; the index is cleared either way, and the vanilla team is
        // updated only when a member record came back.
        PartyMember removedMember = party.removeMember(player.getUUID());
        playerParties.remove(player.getUUID());
        if (removedMember != null) {
            vanillaTeamBridge.removeMember(party, removedMember.lastKnownName());
        }
        markDirty();
        // Broadcast after removal, so the leaving player is not on the roster and learns the
        // outcome from the Result.
        broadcast(player.level().getServer(), party,
                Component.translatable("better_party.message.player_left", player.getName())
                        .withStyle(ChatFormatting.YELLOW));
        return Result.ok("better_party.message.left_party");
    }

    public Result kick(ServerPlayer actor, String targetName) {
        Party party = partyOf(actor.getUUID()).orElse(null);
        // A missing party and a name that matches no member give the same error.
        PartyMember target = party == null ? null : findMember(party, targetName);
        if (target == null) {
            return Result.error("better_party.error.target_not_in_party");
        }
        PartyRole actorRole = party.roleOf(actor.getUUID());
        PartyRole targetRole = target.role();
        // Officers may kick only while the party allows officer kicks.
        boolean mayKick = actorRole == PartyRole.LEADER
                || (actorRole == PartyRole.OFFICER && party.officersCanKick());
        // Rank is compared by enum ordinal: the actor's role must have a strictly smaller ordinal
        // than the target's, so players of equal role cannot kick each other and no one can kick
        // themselves.
        if (!mayKick || actorRole.ordinal() >= targetRole.ordinal()) {
            return Result.error("better_party.error.no_permission");
        }
        party.removeMember(target.playerId());
        playerParties.remove(target.playerId());
        vanillaTeamBridge.removeMember(party, target.lastKnownName());
        markDirty();
        // The kicked player is off the roster and would miss the broadcast, so they are messaged
        // directly if online.
        ServerPlayer onlineTarget = actor.level().getServer().getPlayerList().getPlayer(target.playerId());
        if (onlineTarget != null) {
            onlineTarget.sendSystemMessage(prefix()
                    .append(Component.translatable("better_party.message.you_were_kicked")
                            .withStyle(ChatFormatting.RED)));
        }
        broadcast(actor.level().getServer(), party,
                Component.translatable("better_party.message.player_kicked", target.lastKnownName())
                        .withStyle(ChatFormatting.YELLOW));
        return Result.ok("better_party.message.player_removed");
    }

    public Result promote(ServerPlayer actor, String targetName) {
        Party party = partyOf(actor.getUUID()).orElse(null);
        PartyMember target = party == null ? null : findMember(party, targetName);
        if (target == null) {
            return Result.error("better_party.error.target_not_in_party");
        }
        // Only a leader can promote, and only a target that is neither leader nor officer.
        if (party.roleOf(actor.getUUID()) != PartyRole.LEADER) {
            return Result.error("better_party.error.rank_leader_only");
        }
        if (target.role() == PartyRole.LEADER) {
            return Result.error("better_party.error.already_leader");
        }
        if (target.role() == PartyRole.OFFICER) {
            return Result.error("better_party.error.already_officer");
        }
        party.setRole(target.playerId(), PartyRole.OFFICER);
        markDirty();
        broadcast(actor.level().getServer(), party,
                Component.translatable("better_party.message.now_officer", target.lastKnownName())
                        .withStyle(ChatFormatting.AQUA));
        return Result.ok("better_party.message.promoted_officer");
    }

    public Result transferLeadership(ServerPlayer actor, String targetName) {
        Party party = partyOf(actor.getUUID()).orElse(null);
        PartyMember target = party == null ? null : findMember(party, targetName);
        if (target == null) {
            return Result.error("better_party.error.target_not_in_party");
        }
        if (party.roleOf(actor.getUUID()) != PartyRole.LEADER) {
            return Result.error("better_party.error.leadership_leader_only");
        }
        // Both tests also cover a leader naming themselves.
        if (target.playerId().equals(actor.getUUID()) || target.role() == PartyRole.LEADER) {
            return Result.error("better_party.error.already_leader");
        }
        // The new leader must be online at the moment of transfer.
        if (actor.level().getServer().getPlayerList().getPlayer(target.playerId()) == null) {
            return Result.error("better_party.error.player_offline");
        }
        // The outgoing leader becomes an officer before the target is made leader.
        party.setRole(actor.getUUID(), PartyRole.OFFICER);
        party.setRole(target.playerId(), PartyRole.LEADER);
        markDirty();
        broadcast(actor.level().getServer(), party,
                Component.translatable("better_party.message.now_leader", target.lastKnownName())
                        .withStyle(ChatFormatting.GOLD));
        return Result.ok("better_party.message.leadership_transferred");
    }

    public Result demote(ServerPlayer actor, String targetName) {
        Party party = partyOf(actor.getUUID()).orElse(null);
        PartyMember target = party == null ? null : findMember(party, targetName);
        if (target == null) {
            return Result.error("better_party.error.target_not_in_party");
        }
        // One message covers both an actor who is not the leader and a target who is not an
        // officer.
        if (party.roleOf(actor.getUUID()) != PartyRole.LEADER
                || target.role() != PartyRole.OFFICER) {
            return Result.error("better_party.error.demote_leader_only");
        }
        party.setRole(target.playerId(), PartyRole.MEMBER);
        markDirty();
        broadcast(actor.level().getServer(), party,
                Component.translatable("better_party.message.now_member", target.lastKnownName())
                        .withStyle(ChatFormatting.GRAY));
        return Result.ok("better_party.message.demoted_member");
    }

    public Result toggleFriendlyFire(ServerPlayer actor) {
        // While the server disallows friendly fire protection, the party flag cannot be toggled at
        // all.
        if (!GarneVelConfig.friendlyFireProtectionAllowed()) {
            return Result.error("better_party.error.friendly_fire_protection_disabled_by_server");
        }
        Party party = partyOf(actor.getUUID()).orElse(null);
        if (party == null) {
            return Result.error("better_party.error.not_in_party");
        }
        if (party.roleOf(actor.getUUID()) != PartyRole.LEADER) {
            return Result.error("better_party.error.pvp_leader_only");
        }
        party.setFriendlyFire(!party.friendlyFire());
        // Friendly fire is mirrored to the vanilla team, unlike the experience toggle below.
        vanillaTeamBridge.syncParty(party);
        markDirty();
        broadcast(actor.level().getServer(), party,
                settingMessage("better_party.setting.party_pvp", party.friendlyFire()));
        return Result.ok(party.friendlyFire()
                ? "better_party.message.pvp_enabled"
                : "better_party.message.pvp_disabled");
    }

    public Result toggleExperience(ServerPlayer actor) {
        if (!GarneVelConfig.xpSharingAllowed()) {
            return Result.error("better_party.error.xp_disabled_by_server");
        }
        Party party = partyOf(actor.getUUID()).orElse(null);
        if (party == null) {
            return Result.error("better_party.error.not_in_party");
        }
        if (party.roleOf(actor.getUUID()) != PartyRole.LEADER) {
            return Result.error("better_party.error.xp_leader_only");
        }
        party.setShareExperience(!party.shareExperience());
        markDirty();
        broadcast(actor.level().getServer(), party,
                settingMessage("better_party.setting.xp_sharing", party.shareExperience()));
        return Result.ok(party.shareExperience()
                ? "better_party.message.xp_enabled"
                : "better_party.message.xp_disabled");
    }

    public Result toggleListed(ServerPlayer actor) {
        // leaderParty gives null for both non-members and non-leaders; leaderSettingError tells
        // these cases apart.
        Party party = leaderParty(actor);
        if (party == null) return leaderSettingError(actor);
        party.setPubliclyListed(!party.publiclyListed());
        markDirty();
        return Result.ok(party.publiclyListed()
                ? "better_party.message.listed_enabled"
                : "better_party.message.listed_disabled");
    }

    public Result toggleOfficerInvite(ServerPlayer actor) {
        Party party = leaderParty(actor);
        if (party == null) return leaderSettingError(actor);
        party.setOfficersCanInvite(!party.officersCanInvite());
        markDirty();
        return Result.ok(party.officersCanInvite()
                ? "better_party.message.officer_invite_enabled"
                : "better_party.message.officer_invite_disabled");
    }

    public Result toggleOfficerKick(ServerPlayer actor) {
        Party party = leaderParty(actor);
        if (party == null) return leaderSettingError(actor);
        party.setOfficersCanKick(!party.officersCanKick());
        markDirty();
        return Result.ok(party.officersCanKick()
                ? "better_party.message.officer_kick_enabled"
                : "better_party.message.officer_kick_disabled");
    }

    public Result cycleInviteExpiry(ServerPlayer actor) {
        Party party = leaderParty(actor);
        if (party == null) return leaderSettingError(actor);
        // The cycle order of expiry values is decided by Party.
        party.cycleInviteExpiry();
        markDirty();
        return Result.ok("better_party.message.invite_expiry_changed", party.inviteExpirySeconds());
    }

    public Result cycleXpShareRadius(ServerPlayer actor) {
        if (!GarneVelConfig.xpSharingAllowed()) {
            return Result.error("better_party.error.xp_disabled_by_server");
        }
        Party party = leaderParty(actor);
        if (party == null) return leaderSettingError(actor);
        int maximum = GarneVelConfig.xpSharingMaxRadiusBlocks();
        // Steps up by the minimum radius and wraps. Say the minimum is 8 and the maximum 32: 24
        // becomes 32, while 32 becomes 40, which exceeds 32 and wraps to 8. A stored radius above
        // the maximum is first clamped to it.
        int next = Math.min(party.xpShareRadius(), maximum) + Party.MIN_XP_SHARE_RADIUS;
        party.setXpShareRadius(next > maximum ? Party.MIN_XP_SHARE_RADIUS : next);
        markDirty();
        return Result.ok("better_party.message.xp_radius_changed", party.xpShareRadius());
    }

    public void handleDisconnect(ServerPlayer player) {
        Party party = partyOf(player.getUUID()).orElse(null);
        if (party == null) {
            return;
        }
        MinecraftServer server = player.level().getServer();
        // The disconnecting player may still be in the player list, so they are excluded here and
        // count as offline when they are the leader.
        boolean anotherMemberOnline = party.members().stream()
                .filter(member -> !member.playerId().equals(player.getUUID()))
                .anyMatch(member -> server.getPlayerList().getPlayer(member.playerId()) != null);
        // First member holding the leader role, or null when none does.
        PartyMember currentLeader = party.members().stream()
                .filter(member -> member.role() == PartyRole.LEADER)
                .findFirst()
                .orElse(null);
        boolean leaderOffline = currentLeader == null
                || currentLeader.playerId().equals(player.getUUID())
                || server.getPlayerList().getPlayer(currentLeader.playerId()) == null;
        // No one is left online, so a pending handoff is dropped because no member could take
        // over.
        if (!anotherMemberOnline && leaderOffline) {
            pendingLeadershipTransfers.remove(party.id());
            if (!PersistentPartyLifecycle.keepFullyOfflineParty()) {
                // Without persistence, a party with no online member is removed.
                removeParty(party);
            }
            return;
        }
        // Others remain online but the leader is gone, so a delayed handoff is scheduled; an
        // existing deadline is kept.
        if (leaderOffline) {
            scheduleLeadershipTransfer(server, party, server.getTickCount());
        }
    }

    public void handleLogin(ServerPlayer player) {
        Party party = partyOf(player.getUUID()).orElse(null);
        if (party == null) {
            return;
        }
        // Refreshes vanilla team membership for the returning player's party.
        vanillaTeamBridge.syncParty(party);
        MinecraftServer server = player.level().getServer();
        PartyMember currentLeader = party.members().stream()
                .filter(member -> member.role() == PartyRole.LEADER)
                .findFirst()
                .orElse(null);
        // The leader is still away, so the returning member can be a successor; a handoff is
        // scheduled unless one is already pending.
        if (currentLeader == null || server.getPlayerList().getPlayer(currentLeader.playerId()) == null) {
            scheduleLeadershipTransfer(server, party, server.getTickCount());
            return;
        }
        // The leader is online; a pending handoff is cancelled, and the cancellation is announced
        // only if one existed.
        if (pendingLeadershipTransfers.remove(party.id()) != null) {
            broadcast(server, party,
                    Component.translatable("better_party.message.leader_transfer_cancelled", currentLeader.lastKnownName())
                            .withStyle(ChatFormatting.GREEN));
        }
    }

    public void tick(MinecraftServer server, long currentTick) {
        expireInvitations(currentTick);
        declinedInviteCooldowns.entrySet().removeIf(entry -> entry.getValue() <= currentTick);
        // Iterates a copy because entries are removed inside the loop.
        for (Map.Entry<UUID, Long> entry : Map.copyOf(pendingLeadershipTransfers).entrySet()) {
            // Deadline not reached yet.
            if (entry.getValue() > currentTick) {
                continue;
            }
            // The party is already gone, so only the stale entry is removed.
            Party party = parties.get(entry.getKey());
            if (party == null) {
                pendingLeadershipTransfers.remove(entry.getKey());
                continue;
            }
            PartyMember currentLeader = party.members().stream()
                    .filter(member -> member.role() == PartyRole.LEADER)
                    .findFirst()
                    .orElse(null);
            // The leader came back before the deadline, so the handoff is cancelled.
            if (currentLeader != null && server.getPlayerList().getPlayer(currentLeader.playerId()) != null) {
                pendingLeadershipTransfers.remove(party.id());
                continue;
            }
            // The successor is an online member other than the current leader; officers sort
            // before every other role.
            PartyMember successor = party.members().stream()
                    .filter(member -> currentLeader == null || !member.playerId().equals(currentLeader.playerId()))
                    .filter(member -> server.getPlayerList().getPlayer(member.playerId()) != null)
                    .min(Comparator.comparingInt(member -> member.role() == PartyRole.OFFICER ? 0 : 1))
                    .orElse(null);
            // No online member can take over, so the handoff is dropped.
            if (successor == null) {
                pendingLeadershipTransfers.remove(party.id());
                if (!PersistentPartyLifecycle.keepFullyOfflineParty()) {
                    // A failed transfer removes the party only when persistence is disabled.
                    removeParty(party);
                }
                continue;
            }
            // The old leader, if any, is demoted to officer so the party keeps one leader.
            if (currentLeader != null) {
                party.setRole(currentLeader.playerId(), PartyRole.OFFICER);
            }
            party.setRole(successor.playerId(), PartyRole.LEADER);
            pendingLeadershipTransfers.remove(party.id());
            markDirty();
            broadcast(server, party,
                    Component.translatable("better_party.message.auto_leader_transferred", successor.lastKnownName())
                            .withStyle(ChatFormatting.GOLD));
        }
    }

    public void reconcileVanillaTeams(MinecraftServer server) {
        // Server policy is enforced before vanilla-team membership can add members.
        enforceServerPolicies();
        // Only the parties the persistence settings mark for live reconciliation are processed
        // below.
        Collection<Party> liveParties = PersistentPartyLifecycle.partiesRequiringLiveReconciliation(
                server,
                parties.values()
        );
        // Roster changes run before online joins, and settings follow all membership changes.
        Set<UUID> affectedPlayers = reconcileVanillaTeamMemberships(server, liveParties);
        // Runs after the moves, so players already moved between parties are indexed and skipped
        // by the import.
        importVanillaTeamMembers(server);
        importVanillaTeamSettings(server, liveParties);
        // Teams are synchronized only after every membership has been reassigned, and only for
        // parties still registered, so a party removed above does not get its team back.
        vanillaTeamBridge.syncParties(liveParties.stream().filter(party -> parties.get(party.id()) == party).toList());
        // Players touched by moves get a fresh state sync if online; offline players are skipped.
        for (UUID playerId : affectedPlayers) {
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            if (player != null) {
                PartyNetwork.syncState(player);
            }
        }
    }

    /**
     * Moves each member whose vanilla team belongs to another party into that party, or removes
     * them when their team belongs to none, then repairs leadership or removes emptied parties;
     * returns the ids of players whose party view changed.
     */
    private Set<UUID> reconcileVanillaTeamMemberships(
            MinecraftServer server,
            Collection<Party> liveParties
    ) {
        Set<UUID> affectedPlayers = new HashSet<>();
        // Copied because removeParty changes the party map that this collection came from.
        for (Party sourceParty : List.copyOf(liveParties)) {
            // Identity check skips parties that were removed or replaced earlier in this pass.
            if (parties.get(sourceParty.id()) != sourceParty) {
                continue;
            }
            List<VanillaTeamBridge.MemberTeamMismatch> mismatches =
                    vanillaTeamBridge.memberTeamMismatches(sourceParty);
            if (mismatches.isEmpty()) {
                continue;
            }
            List<PartyMember> departedMembers = new ArrayList<>();
            boolean leaderRemoved = false;
            for (VanillaTeamBridge.MemberTeamMismatch mismatch : mismatches) {
                PartyMember member = mismatch.member();
                // The member may have left through an earlier mismatch in this loop.
                if (!sourceParty.contains(member.playerId())) {
                    continue;
                }
                // The target is the party owning the member's current team, ignoring this same
                // party.
                Party targetParty = mismatch.managedPartyId()
                        .map(parties::get)
                        .filter(candidate -> candidate != sourceParty)
                        .orElse(null);
                if (targetParty != null) {
                    // Recorded before the transfer so the join message is sent only for a real
                    // arrival.
                    boolean alreadyInTarget = targetParty.contains(member.playerId());
                    // If the transfer fails, the member stays, their team membership is restored,
                    // and they are told the target's name and limit.
                    if (!PartyRosterTransfer.tryTransfer(sourceParty, targetParty, member)) {
                        vanillaTeamBridge.restoreMember(sourceParty, member.lastKnownName());
                        sendToPlayer(server, member.playerId(), Component.translatable(
                                "better_party.error.vanilla_team_target_full_restored",
                                targetParty.name(),
                                targetParty.memberLimit()
                        ).withStyle(ChatFormatting.RED));
                        continue;
                    }
                    // The index follows the member to the target party, and an invite they held is
                    // dropped.
                    playerParties.put(member.playerId(), targetParty.id());
                    pendingInvites.remove(member.playerId());
                    if (!alreadyInTarget) {
                        broadcast(server, targetParty, Component.translatable(
                                "better_party.message.player_joined_through_vanilla_team",
                                member.lastKnownName()
                        ).withStyle(ChatFormatting.GREEN));
                    }
                } else {
                    // No other managed party owns the member's team, so they simply leave this
                    // party.
                    sourceParty.removeMember(member.playerId());
                    playerParties.remove(member.playerId());
                }
                // Members of both parties are collected so their clients can be resynced.
                affectedPlayers.add(member.playerId());
                if (targetParty != null) {
                    targetParty.members().forEach(targetMember -> affectedPlayers.add(targetMember.playerId()));
                }
                departedMembers.add(member);
                // |= keeps the flag once any departed member was leader.
                leaderRemoved |= member.role() == PartyRole.LEADER;
                if (targetParty == null) {
                    sendToPlayer(server, member.playerId(),
                            Component.translatable("better_party.message.left_due_vanilla_team")
                                    .withStyle(ChatFormatting.YELLOW));
                }
            }
            // Every mismatch was skipped or restored, so this party needs nothing more.
            if (departedMembers.isEmpty()) {
                continue;
            }

            sourceParty.members().forEach(sourceMember -> affectedPlayers.add(sourceMember.playerId()));
            // An empty party is removed, and so is a party with no one online unless fully offline
            // parties are kept.
            if (sourceParty.size() == 0 || (
                    !hasOnlineMember(server, sourceParty) && !PersistentPartyLifecycle.keepFullyOfflineParty()
            )) {
                removeParty(sourceParty);
                continue;
            }
            PartyMember successor = null;
            if (leaderRemoved) {
                // With persistent parties the successor need not be online; officers are preferred.
                successor = sourceParty.members().stream()
                        .filter(candidate -> PersistentPartyLifecycle.keepFullyOfflineParty()
                                || server.getPlayerList().getPlayer(candidate.playerId()) != null)
                        .min(Comparator.comparingInt(candidate -> candidate.role() == PartyRole.OFFICER ? 0 : 1))
                        .orElse(null);
                if (successor == null) {
                    removeParty(sourceParty);
                    continue;
                }
                // The new leader replaces any scheduled automatic handoff for this party.
                sourceParty.setRole(successor.playerId(), PartyRole.LEADER);
                pendingLeadershipTransfers.remove(sourceParty.id());
            }
            markDirty();

            // Messages go out after all roster changes, so only remaining members receive them.
            for (PartyMember departedMember : departedMembers) {
                broadcast(server, sourceParty,
                        Component.translatable("better_party.message.player_left_due_vanilla_team", departedMember.lastKnownName())
                                .withStyle(ChatFormatting.YELLOW));
            }
            if (successor != null) {
                broadcast(server, sourceParty,
                        Component.translatable("better_party.message.vanilla_team_leader_transferred", successor.lastKnownName())
                                .withStyle(ChatFormatting.GOLD));
            }
        }
        return affectedPlayers;
    }

    /**
     * Online players with no party whose vanilla team belongs to a managed party are added to that
     * party.
     */
    private void importVanillaTeamMembers(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (partyOf(player.getUUID()).isPresent()) {
                continue;
            }
            Party party = vanillaTeamBridge.managedPartyIdOf(player)
                    .map(parties::get)
                    .orElse(null);
            if (party == null) {
                continue;
            }
            // A full party pushes the player back off the team rather than exceed the enforced
            // limit.
            if (party.size() >= enforcedMemberLimit(party)) {
                vanillaTeamBridge.removeMember(party, player.getScoreboardName());
                player.sendSystemMessage(prefix()
                        .append(Component.translatable("better_party.error.party_full_limit", enforcedMemberLimit(party))
                                .withStyle(ChatFormatting.RED)));
                continue;
            }

            // The player becomes leader when the party has no one in that role, otherwise a plain
            // member.
            PartyRole role = party.members().stream().noneMatch(member -> member.role() == PartyRole.LEADER)
                    ? PartyRole.LEADER
                    : PartyRole.MEMBER;
            party.addMember(new PartyMember(player.getUUID(), player.getName().getString(), role));
            playerParties.put(player.getUUID(), party.id());
            pendingInvites.remove(player.getUUID());
            markDirty();
            broadcast(server, party,
                    Component.translatable("better_party.message.player_joined_through_vanilla_team", player.getName())
                            .withStyle(ChatFormatting.GREEN));
        }
    }

    /**
     * Pulls name and friendly fire changes made on the vanilla team back into the party.
     */
    private void importVanillaTeamSettings(MinecraftServer server, Collection<Party> liveParties) {
        for (Party party : List.copyOf(liveParties)) {
            VanillaTeamBridge.TeamSettings settings = vanillaTeamBridge.settingsOf(party).orElse(null);
            if (settings == null) {
                continue;
            }
            // The team's display name passes through the same rules as command names; an invalid
            // name is ignored.
            String normalizedName = normalizeName(settings.displayName());
            if (normalizedName != null && !party.name().equals(normalizedName)) {
                // A name held by another party is not applied; members are told and the party
                // keeps its name.
                if (PartyNames.isTaken(parties.values(), normalizedName, party.id())) {
                    broadcast(server, party,
                            Component.translatable("better_party.error.party_name_taken", normalizedName)
                                    .withStyle(ChatFormatting.RED));
                } else {
                    party.setName(normalizedName);
                    markDirty();
                    broadcast(server, party,
                            Component.translatable("better_party.message.renamed_through_vanilla_team", normalizedName)
                                    .withStyle(ChatFormatting.AQUA));
                }
            }
            // Friendly fire is imported only while the server allows protection.
            if (GarneVelConfig.friendlyFireProtectionAllowed()
                    && party.friendlyFire() != settings.friendlyFire()) {
                party.setFriendlyFire(settings.friendlyFire());
                markDirty();
                broadcast(server, party,
                        settingMessage("better_party.setting.party_pvp", party.friendlyFire()));
            }
        }
    }

    public Result disband(ServerPlayer actor) {
        Party party = partyOf(actor.getUUID()).orElse(null);
        if (party == null) {
            return Result.error("better_party.error.not_in_party");
        }
        if (party.roleOf(actor.getUUID()) != PartyRole.LEADER) {
            return Result.error("better_party.error.disband_leader_only");
        }
        // Broadcast before removal, while the members are still on the roster.
        broadcast(actor.level().getServer(), party,
                Component.translatable("better_party.message.party_disbanded")
                        .withStyle(ChatFormatting.RED));
        removeParty(party);
        return Result.ok("better_party.message.party_disbanded_short");
    }

    /**
     * Wipes every party, the index and all transient state, plus stored party addon settings, and
     * removes the teams the bridge owns; personal addon settings stay.
     */
    public void closeAllParties() {
        vanillaTeamBridge.removeOwnedTeams();
        parties.clear();
        playerParties.clear();
        pendingInvites.clear();
        declinedInviteCooldowns.clear();
        pendingLeadershipTransfers.clear();
        experienceShareAllocators.clear();
        savedData.partyAddonSettings().clear();
        markDirty();
    }

    public void handleServerStopping() {
        // Without persistence everything is closed; with it, parties and the player index stay and
        // only transient state is cleared.
        if (!PersistentPartyLifecycle.enabled()) {
            closeAllParties();
            return;
        }
        pendingInvites.clear();
        expiredInviteesAwaitingSync.clear();
        expiredInvitePartiesAwaitingSync.clear();
        declinedInviteCooldowns.clear();
        pendingLeadershipTransfers.clear();
        experienceShareAllocators.clear();
        // Persistent party data is flushed when the server stops.
        markDirty();
    }

    /**
     * Blocks damage only when the server allows protection, both players are in the same party
     * object and that party has friendly fire off.
     */
    public boolean blocksFriendlyFire(ServerPlayer attacker, ServerPlayer victim) {
        if (!GarneVelConfig.friendlyFireProtectionAllowed()) {
            return false;
        }
        Party attackerParty = partyOf(attacker.getUUID()).orElse(null);
        return attackerParty != null
                && attackerParty == partyOf(victim.getUUID()).orElse(null)
                && !attackerParty.friendlyFire();
    }

    /**
     * The allocator is created on first use and reused for every later split in the party until
     * the party is removed.
     */
    public int[] allocateSharedExperience(Party party, int totalExperience, int recipientCount) {
        return experienceShareAllocators.computeIfAbsent(party.id(), ignored -> new ExperienceShareAllocator())
                .split(totalExperience, recipientCount);
    }

    /**
     * A player outside a party gets an error; otherwise the sender's display name in white and the
     * text in gray go to online members, the sender included.
     */
    public void sendPartyChat(ServerPlayer sender, String text) {
        Party party = partyOf(sender.getUUID()).orElse(null);
        if (party == null) {
            sender.sendSystemMessage(prefix().append(Component.translatable("better_party.error.not_in_party")
                    .withStyle(ChatFormatting.RED)));
            return;
        }
        Component message = sender.getDisplayName().copy().withStyle(ChatFormatting.WHITE)
                .append(Component.literal(": " + text).withStyle(ChatFormatting.GRAY));
        broadcast(sender.level().getServer(), party, message);
    }

    public void refreshPlayerName(ServerPlayer player) {
        partyOf(player.getUUID()).ifPresent(party -> {
            // The old member record is read before refreshName so its previous name can rename the
            // vanilla team entry; the data is marked dirty even when the name is unchanged.
            PartyMember previousMember = party.member(player.getUUID()).orElse(null);
            String currentName = player.getName().getString();
            party.refreshName(player.getUUID(), currentName);
            if (previousMember != null) {
                vanillaTeamBridge.refreshMemberName(party, previousMember.lastKnownName(), currentName);
            }
            markDirty();
        });
    }

    /**
     * Used by invite; only uniqueness is checked for it, not normalizeName's rules.
     */
    private static String defaultPartyName(ServerPlayer leader) {
        return "Party · " + leader.getName().getString();
    }

    /**
     * Builds the party an inviter gets on demand; server policy is applied before the leader is
     * added, and access is invite-only.
     */
    private Party createDefaultParty(ServerPlayer leader, String name) {
        Party party = new Party(UUID.randomUUID());
        party.enforceServerPolicy(
                GarneVelConfig.maximumPartySize(),
                GarneVelConfig.xpSharingAllowed(),
                GarneVelConfig.friendlyFireProtectionAllowed(),
                GarneVelConfig.memberLocatorAllowed()
        );
        party.addMember(new PartyMember(leader.getUUID(), leader.getName().getString(), PartyRole.LEADER));
        party.setName(name);
        party.setAccess(PartyAccess.INVITE_ONLY);
        parties.put(party.id(), party);
        playerParties.put(leader.getUUID(), party.id());
        vanillaTeamBridge.syncParty(party);
        markDirty();
        GarneVel.LOGGER.debug("Created party {} for {}", party.id(), leader.getGameProfile().name());
        return party;
    }

    /**
     * Removes the vanilla team, index entries, invites to the party, cooldowns, a pending handoff,
     * the allocator and stored party addon settings.
     */
    private void removeParty(Party party) {
        vanillaTeamBridge.removeParty(party);
        parties.remove(party.id());
        party.members().forEach(member -> playerParties.remove(member.playerId()));
        pendingInvites.entrySet().removeIf(entry -> entry.getValue().partyId().equals(party.id()));
        declinedInviteCooldowns.keySet().removeIf(key -> key.partyId().equals(party.id()));
        pendingLeadershipTransfers.remove(party.id());
        experienceShareAllocators.remove(party.id());
        savedData.partyAddonSettings().remove(party.id());
        markDirty();
    }

    private void scheduleLeadershipTransfer(MinecraftServer server, Party party, long currentTick) {
        // putIfAbsent keeps the first deadline, and the announcement is sent only when a new
        // handoff is scheduled.
        if (pendingLeadershipTransfers.putIfAbsent(party.id(), currentTick + LEADERSHIP_TRANSFER_DELAY_TICKS) == null) {
            broadcast(server, party,
                    Component.translatable("better_party.message.leader_transfer_scheduled", 3)
                            .withStyle(ChatFormatting.YELLOW));
        }
    }

    /**
     * Expires stale invites first, then counts the live ones for this party.
     */
    public int activeInvitationCount(UUID partyId, long currentTick) {
        expireInvitations(currentTick);
        return (int) pendingInvites.values().stream()
                .filter(invite -> invite.partyId().equals(partyId))
                .count();
    }

    /**
     * Gives 0 when no cooldown is live, removing a stale entry on the way; otherwise seconds
     * rounded up as in invite.
     */
    public int declinedInviteCooldownSeconds(UUID partyId, UUID targetId, long currentTick) {
        InviteCooldownKey key = new InviteCooldownKey(partyId, targetId);
        long cooldownUntil = declinedInviteCooldowns.getOrDefault(key, 0L);
        if (cooldownUntil <= currentTick) {
            declinedInviteCooldowns.remove(key);
            return 0;
        }
        return (int) Math.max(1L, ((cooldownUntil - currentTick) + 19L) / 20L);
    }

    /**
     * Each expired invite's player and party are recorded for later sync before the entry is
     * removed.
     */
    private void expireInvitations(long currentTick) {
        pendingInvites.entrySet().removeIf(entry -> {
            if (!entry.getValue().hasExpired(currentTick)) {
                return false;
            }
            expiredInviteesAwaitingSync.add(entry.getKey());
            expiredInvitePartiesAwaitingSync.add(entry.getValue().partyId());
            return true;
        });
    }

    /**
     * Record equality uses both ids, so cooldowns are per party and target pair.
     */
    private record InviteCooldownKey(UUID partyId, UUID targetId) {
    }

    /**
     * Trims the input, then requires 3 to 32 characters with no control characters below 32 and no
     * 127; "  ab " trims to "ab", which is too short and gives null.
     */
    private static String normalizeName(String requestedName) {
        String name = requestedName == null ? "" : requestedName.trim();
        if (name.length() < 3 || name.length() > 32 || name.codePoints().anyMatch(character ->
                character < 32 || character == 127)) {
            return null;
        }
        return name;
    }

    /**
     * Returns null when valid; a password over 32 characters is refused whatever the access mode.
     */
    private static Component validatePassword(
            PartyAccess access,
            String password,
            boolean alreadyHasPassword
    ) {
        if (password != null && password.length() > 32) {
            return Component.translatable("better_party.error.password_too_long");
        }
        if (access == PartyAccess.PASSWORD && (password == null || password.isBlank()) && !alreadyHasPassword) {
            return Component.translatable("better_party.error.password_required");
        }
        return null;
    }

    /**
     * Checks the global range, then the server maximum, then the current size; a limit equal to
     * currentLimit is exempt from the size check.
     */
    private static Component validateMemberLimit(int memberLimit, int currentSize, int currentLimit) {
        if (memberLimit < Party.MIN_MEMBERS || memberLimit > Party.MAX_MEMBERS) {
            return Component.translatable("better_party.error.invalid_party_size");
        }
        int serverMaximum = GarneVelConfig.maximumPartySize();
        if (memberLimit > serverMaximum) {
            return Component.translatable("better_party.error.party_size_server_limit", serverMaximum);
        }
        if (memberLimit < currentSize && memberLimit != currentLimit) {
            return Component.translatable("better_party.error.party_size_below_current", currentSize);
        }
        return null;
    }

    /**
     * The smaller of the party's limit and the server maximum: a limit of 8 under a server maximum
     * of 5 enforces 5.
     */
    private static int enforcedMemberLimit(Party party) {
        return Math.min(party.memberLimit(), GarneVelConfig.maximumPartySize());
    }

    /**
     * Returns the change flag that Party reports, so callers know whether to save.
     */
    private static boolean enforceServerPolicy(Party party) {
        return party.enforceServerPolicy(
                GarneVelConfig.maximumPartySize(),
                GarneVelConfig.xpSharingAllowed(),
                GarneVelConfig.friendlyFireProtectionAllowed(),
                GarneVelConfig.memberLocatorAllowed()
        );
    }

    /**
     * Saves once after all parties, and only if some party changed.
     */
    private void enforceServerPolicies() {
        boolean changed = false;
        for (Party party : parties.values()) {
            changed |= enforceServerPolicy(party);
        }
        if (changed) {
            markDirty();
        }
    }

    /**
     * Builds a message naming the setting and showing on in green or off in red.
     */
    private static Component settingMessage(String settingKey, boolean value) {
        return Component.translatable(
                "better_party.message.setting_value",
                Component.translatable(settingKey),
                Component.translatable(value ? "better_party.common.on" : "better_party.common.off")
                        .withStyle(value ? ChatFormatting.GREEN : ChatFormatting.RED)
        );
    }

    /**
     * Returns the actor's party only when the actor leads it, else null.
     */
    private Party leaderParty(ServerPlayer actor) {
        Party party = partyOf(actor.getUUID()).orElse(null);
        return party != null && party.roleOf(actor.getUUID()) == PartyRole.LEADER ? party : null;
    }

    private Result leaderSettingError(ServerPlayer actor) {
        return partyOf(actor.getUUID()).isEmpty()
                ? Result.error("better_party.error.not_in_party")
                : Result.error("better_party.error.settings_leader_only");
    }

    /**
     * Returns a copy, so callers cannot change stored settings through it.
     */
    public Map<String, String> personalAddonSettings(UUID playerId) {
        return Map.copyOf(savedData.personalAddonSettings().getOrDefault(playerId, Map.of()));
    }

    public Map<String, String> partyAddonSettings(UUID partyId) {
        return Map.copyOf(savedData.partyAddonSettings().getOrDefault(partyId, Map.of()));
    }

    public boolean storePersonalAddonSetting(UUID playerId, String key, String encodedValue, String encodedDefaultValue) {
        return storeAddonSetting(savedData.personalAddonSettings(), playerId, key, encodedValue, encodedDefaultValue);
    }

    public boolean storePartyAddonSetting(UUID partyId, String key, String encodedValue, String encodedDefaultValue) {
        return storeAddonSetting(savedData.partyAddonSettings(), partyId, key, encodedValue, encodedDefaultValue);
    }

    /**
     * Returns true and marks dirty only when the stored value for the key actually changed.
     */
    private boolean storeAddonSetting(
            Map<UUID, Map<String, String>> owners,
            UUID ownerId,
            String key,
            String encodedValue,
            String encodedDefaultValue
    ) {
        // Only values that differ from the default are stored; empty owner records are dropped.
        Map<String, String> values = owners.computeIfAbsent(
                ownerId,
                ignored -> new LinkedHashMap<>()
        );
        // Read before any change, so it can be compared with the result afterwards.
        String previous = values.get(key);
        if (encodedValue.equals(encodedDefaultValue)) {
            values.remove(key);
            if (values.isEmpty()) {
                owners.remove(ownerId);
            }
        } else {
            values.put(key, encodedValue);
        }
        // Re-read through getOrDefault because the owner record may have just been removed.
        // Storing the default over an absent key leaves null before and after, so it returns
        // false.
        String current = owners.getOrDefault(ownerId, Map.of()).get(key);
        if (Objects.equals(previous, current)) {
            return false;
        }
        markDirty();
        return true;
    }

    private void markDirty() {
        savedData.setDirty();
    }

    /**
     * Matches last known names ignoring case and takes the first match.
     */
    private static PartyMember findMember(Party party, String playerName) {
        return party.members().stream()
                .filter(member -> member.lastKnownName().equalsIgnoreCase(playerName))
                .findFirst()
                .orElse(null);
    }

    /**
     * Each call builds a new component, so appending to it never alters a shared one.
     */
    public static MutableComponent prefix() {
        return Component.literal("[Party] ").withStyle(ChatFormatting.GOLD);
    }

    /**
     * Each online member gets its own copy of the message; offline members are skipped.
     */
    public static void broadcast(MinecraftServer server, Party party, Component message) {
        for (PartyMember member : party.members()) {
            ServerPlayer online = server.getPlayerList().getPlayer(member.playerId());
            if (online != null) {
                online.sendSystemMessage(prefix().append(message.copy()));
            }
        }
    }

    private static void sendToPlayer(MinecraftServer server, UUID playerId, Component message) {
        ServerPlayer online = server.getPlayerList().getPlayer(playerId);
        if (online != null) {
            online.sendSystemMessage(prefix().append(message.copy()));
        }
    }

    /**
     * Outcome of a command, carrying its success flag and the message to show the player.
     */
    public record Result(boolean success, Component message) {
        public static Result ok(String key, Object... arguments) {
            return new Result(true, Component.translatable(key, arguments));
        }

        public static Result ok(Component message) {
            return new Result(true, message);
        }

        public static Result error(String key, Object... arguments) {
            return new Result(false, Component.translatable(key, arguments));
        }

        public static Result error(Component message) {
            return new Result(false, message);
        }
    }
}
