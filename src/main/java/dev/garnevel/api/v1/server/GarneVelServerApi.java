/*
 * Static server-side facade over PartyManager, PartyMemberDataService and AddonSettingsService
 * that offers party lookups, permission checks, typed add-on settings, member health and change
 * notifications. Member health providers live in a registry guarded by the class monitor, and
 * memberHealth consults them in priority order before it falls back to the player's own health.
 * pollChanges rebuilds every party's view and fingerprint, compares them with a cache kept per
 * server, publishes CREATED, UPDATED or DISBANDED events, and then replaces the cache; clearServer
 * drops the cache. Every listener call is isolated, so a RuntimeException is logged and the
 * remaining listeners still run.
 */
package dev.garnevel.api.v1.server;

import dev.garnevel.GarneVel;
import dev.garnevel.GarneVelConfig;
import dev.garnevel.api.v1.Subscription;
import dev.garnevel.api.v1.model.PartyAccess;
import dev.garnevel.api.v1.model.PartyCategory;
import dev.garnevel.api.v1.model.PartyColors;
import dev.garnevel.api.v1.model.PartyMemberData;
import dev.garnevel.api.v1.model.PartyMemberDataSnapshot;
import dev.garnevel.api.v1.model.PartyMemberHealth;
import dev.garnevel.api.v1.model.PartyMemberRole;
import dev.garnevel.api.v1.model.PartyMemberStats;
import dev.garnevel.api.v1.model.PartyMemberValue;
import dev.garnevel.api.v1.model.PartyMemberView;
import dev.garnevel.api.v1.model.PartyPosition;
import dev.garnevel.api.v1.model.PartyView;
import dev.garnevel.api.v1.settings.AddonSettingDefinition;
import dev.garnevel.api.v1.settings.AddonSettingScope;
import dev.garnevel.api.v1.settings.AddonSettingUpdateStatus;
import dev.garnevel.api.v1.settings.AddonSettingWritePolicy;
import dev.garnevel.party.AddonSettingsService;
import dev.garnevel.party.Party;
import dev.garnevel.party.PartyManager;
import dev.garnevel.party.PartyMember;
import dev.garnevel.party.PartyMemberDataService;
import dev.garnevel.party.PartyRole;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server-side add-on API for Better Party's runtime.
 */
public final class GarneVelServerApi {
    /**
     * Registers a server-authored member data value.
     */
    public static Subscription registerMemberValue(
            String key,
            PartyMemberValue.Type type,
            PartyMemberValueProvider provider) {
        return PartyMemberDataService.register(key, type, provider);
    }

    /** Samples server-authored member data registered by addons. */
    public static PartyMemberData memberData(ServerPlayer player) {
        // The player is null-checked here, so a null fails before the data service is reached.
        return PartyMemberDataService.sample(Objects.requireNonNull(player));
    }

    /**
     * Samples typed provider data for all party members on the logical server.
     */
    public static Optional<PartyMemberDataSnapshot> memberDataSnapshot(MinecraftServer server, UUID partyId) {
        return PartyMemberDataService.snapshot(Objects.requireNonNull(server), Objects.requireNonNull(partyId));
    }

    /** Registers a listener for member data changes. */
    public static Subscription addMemberChangeListener(PartyMemberServerChangeListener listener) {
        return PartyMemberDataService.listen(listener);
    }

    /**
     * Matches the whole ID as namespace:path, both lowercase; the path may also contain slashes,
     * so "myaddon:hp/main" passes but "MyAddon:hp" or "hp" alone does not.
     */
    private static final Pattern ADDON_ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9/._-]+");
    /**
     * Copy-on-write lists let publish iterate over a snapshot while listeners subscribe or
     * unsubscribe, even from inside a callback, without a ConcurrentModificationException.
     */
    private static final CopyOnWriteArrayList<PartyServerChangeListener> LISTENERS = new CopyOnWriteArrayList<>();
    private static final CopyOnWriteArrayList<AddonSettingServerChangeListener> SETTING_LISTENERS =
            new CopyOnWriteArrayList<>();
    /**
     * Neither this LinkedHashMap nor the TreeSet below is thread-safe. Every access holds the
     * GarneVelServerApi class monitor.
     */
    private static final Map<String, MemberHealthProviderRegistration> MEMBER_HEALTH_PROVIDERS = new LinkedHashMap<>();
    /**
     * IDs of providers whose failure has already been logged; this class only adds to it, which
     * keeps to one error log per provider ID.
     */
    private static final Set<String> REPORTED_MEMBER_HEALTH_PROVIDER_FAILURES = new TreeSet<>();
    /**
     * Weak keys let a server instance that is no longer referenced elsewhere be collected together
     * with its cached parties; access is guarded by locking CACHE itself, not the class monitor.
     */
    private static final Map<MinecraftServer, Map<UUID, CachedParty>> CACHE = new WeakHashMap<>();

    private GarneVelServerApi() {}

    /** Registers authoritative party-member health. Higher priority is consulted first. */
    public static synchronized void registerMemberHealthProvider(
            String id,
            PartyMemberHealthProvider provider) {
        // Delegates with priority 0, so providers registered this way sort after any positive
        // priority and before any negative one.
        registerMemberHealthProvider(id, 0, provider);
    }

    /** Registers authoritative party-member health. Higher priority is consulted first. */
    public static synchronized void registerMemberHealthProvider(
            String id,
            int priority,
            PartyMemberHealthProvider provider) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(provider, "provider");
        // matches() requires the entire ID to fit ADDON_ID, not just a substring.
        if (!ADDON_ID.matcher(id).matches()) {
            throw new IllegalArgumentException("Member health provider ID must be namespaced: " + id);
        }
        MemberHealthProviderRegistration registration = new MemberHealthProviderRegistration(id, priority, provider);
        // putIfAbsent keeps the first registration; a second one with the same ID throws even if
        // its priority or provider differs.
        if (MEMBER_HEALTH_PROVIDERS.putIfAbsent(id, registration) != null) {
            throw new IllegalArgumentException("Better Party member health provider already registered: " + id);
        }
    }

    /** Resolves an online member's authoritative party health through registered providers. */
    public static PartyMemberHealth memberHealth(ServerPlayer player) {
        Objects.requireNonNull(player, "player");
        final List<MemberHealthProviderRegistration> providers;
        // Takes a sorted snapshot under the lock and calls providers outside it, so other threads
        // can register while a provider runs. Sorting is priority descending, then ID ascending:
        // (5,"a:x"), (0,"z:z"), (5,"a:b") are consulted as a:b, a:x, z:z.
        synchronized (GarneVelServerApi.class) {
            providers = MEMBER_HEALTH_PROVIDERS.values().stream()
                    .sorted(Comparator.comparingInt(MemberHealthProviderRegistration::priority).reversed()
                            .thenComparing(MemberHealthProviderRegistration::id))
                    .toList();
        }
        for (MemberHealthProviderRegistration registration : providers) {
            try {
                // A provider that returns a null Optional becomes a NullPointerException, caught
                // below and handled like any other provider failure.
                Optional<PartyMemberHealth> supplied =
                        Objects.requireNonNull(
                                registration.provider().health(player),
                                () -> "Member health provider returned null: " + registration.id());
                // The first present value wins; an empty Optional defers to the next provider.
                if (supplied.isPresent()) {
                    return supplied.orElseThrow();
                }
            } catch (RuntimeException exception) {
                // Set.add returns true only the first time an ID fails, so each provider logs once
                // and is then silently skipped whenever it throws.
                boolean firstFailure;
                synchronized (GarneVelServerApi.class) {
                    firstFailure = REPORTED_MEMBER_HEALTH_PROVIDER_FAILURES.add(registration.id());
                }
                if (firstFailure) {
                    GarneVel.LOGGER.error(
                            "Better Party member health provider {} failed; later failures will be suppressed",
                            registration.id(),
                            exception);
                }
            }
        }
        // Reached when no provider is registered, every one returned empty, or every one threw.
        return new PartyMemberHealth(player.getHealth(), player.getMaxHealth());
    }

    public static Optional<PartyView> partyOf(MinecraftServer server, UUID playerId) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(playerId, "playerId");
        // Each call builds a new view from current state; the result is empty when the player is
        // in no party.
        return PartyManager.forServer(server).partyOf(playerId).map(party -> toView(server, party));
    }

    public static Optional<PartyView> partyById(MinecraftServer server, UUID partyId) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(partyId, "partyId");
        return PartyManager.forServer(server).party(partyId).map(party -> toView(server, party));
    }

    public static boolean arePartyMembers(MinecraftServer server, UUID firstPlayerId, UUID secondPlayerId) {
        Objects.requireNonNull(firstPlayerId, "firstPlayerId");
        Objects.requireNonNull(secondPlayerId, "secondPlayerId");
        // Looks only at the first player's party: false when that player has none, and true when
        // both IDs are the same member.
        return PartyManager.forServer(Objects.requireNonNull(server, "server"))
                .partyOf(firstPlayerId)
                .map(party -> party.contains(secondPlayerId))
                .orElse(false);
    }

    public static Optional<PartyMemberRole> roleOf(MinecraftServer server, UUID playerId) {
        return PartyManager.forServer(Objects.requireNonNull(server, "server"))
                .partyOf(Objects.requireNonNull(playerId, "playerId"))
                .map(party -> party.roleOf(playerId))
                .map(role -> PartyMemberRole.valueOf(role.name()));
    }

    public static boolean canManagePartySettings(MinecraftServer server, UUID playerId) {
        // Only leaders qualify here; officer permissions are not considered.
        return roleOf(server, playerId).map(PartyMemberRole::isLeader).orElse(false);
    }

    public static boolean canManagePartyAddonSettings(MinecraftServer server, UUID playerId) {
        // Uses PARTY_MANAGERS, the one policy under which officers can qualify at all.
        return canManagePartyAddonSettings(server, playerId, AddonSettingWritePolicy.PARTY_MANAGERS);
    }

    public static boolean canManagePartyAddonSetting(MinecraftServer server, UUID playerId,
            AddonSettingDefinition<?> setting) {
        // Rejects personal-scope definitions before any party lookup.
        requireScope(setting, AddonSettingScope.PARTY);
        return canManagePartyAddonSettings(server, playerId, setting.writePolicy());
    }

    private static boolean canManagePartyAddonSettings(MinecraftServer server, UUID playerId,
            AddonSettingWritePolicy writePolicy) {
        // Because && binds tighter than ||, a leader always qualifies, while an officer qualifies
        // only under PARTY_MANAGERS and when the party lets officers invite or kick; an officer
        // with invite off and kick on passes, but not under any other policy.
        return PartyManager.forServer(Objects.requireNonNull(server, "server"))
                .partyOf(Objects.requireNonNull(playerId, "playerId"))
                .map(party -> party.roleOf(playerId) == PartyRole.LEADER
                        || writePolicy == AddonSettingWritePolicy.PARTY_MANAGERS
                                && party.roleOf(playerId) == PartyRole.OFFICER
                                && (party.officersCanInvite() || party.officersCanKick()))
                .orElse(false);
    }

    public static boolean canInvite(MinecraftServer server, UUID playerId) {
        // Leaders may always invite, officers only when officersCanInvite is set, and plain
        // members never.
        return PartyManager.forServer(Objects.requireNonNull(server, "server"))
                .partyOf(Objects.requireNonNull(playerId, "playerId"))
                .map(party -> party.roleOf(playerId) == PartyRole.LEADER
                || party.roleOf(playerId) == PartyRole.OFFICER && party.officersCanInvite())
                .orElse(false);
    }

    public static boolean canRemove(MinecraftServer server, UUID actorId, UUID targetId) {
        Objects.requireNonNull(actorId, "actorId");
        Objects.requireNonNull(targetId, "targetId");
        // Self-removal is refused before any lookup.
        if (actorId.equals(targetId)) {
            return false;
        }
        // The target must be in the actor's party; a leader may remove anyone else there,
        // including officers, while an officer may remove only plain members and only when
        // officersCanKick is set.
        return PartyManager.forServer(Objects.requireNonNull(server, "server"))
                .partyOf(actorId)
                .filter(party -> party.contains(targetId))
                .map(party -> party.roleOf(actorId) == PartyRole.LEADER
                || party.roleOf(actorId) == PartyRole.OFFICER
                && party.officersCanKick()
                && party.roleOf(targetId) == PartyRole.MEMBER)
                .orElse(false);
    }

    public static <T> T personalSetting(MinecraftServer server, UUID playerId, AddonSettingDefinition<T> setting) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(playerId, "playerId");
        requireScope(setting, AddonSettingScope.PERSONAL);
        // A stored override wins; otherwise the encoded default is decoded, so both paths go
        // through the same decode-or-default handling.
        String encoded = PartyManager.forServer(server).personalAddonSettings(playerId)
                .getOrDefault(setting.key(), setting.encodedDefaultValue());
        return decodeOrDefault(setting, encoded);
    }

    public static <T> T partySetting(MinecraftServer server, UUID partyId, AddonSettingDefinition<T> setting) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(partyId, "partyId");
        requireScope(setting, AddonSettingScope.PARTY);
        String encoded = PartyManager.forServer(server).partyAddonSettings(partyId)
                .getOrDefault(setting.key(), setting.encodedDefaultValue());
        return decodeOrDefault(setting, encoded);
    }

    public static Map<String, String> personalSettingOverrides(MinecraftServer server, UUID playerId) {
        // Returns the raw encoded overrides keyed by setting key, with no decoding and no defaults
        // filled in.
        return PartyManager.forServer(Objects.requireNonNull(server, "server"))
                .personalAddonSettings(Objects.requireNonNull(playerId, "playerId"));
    }

    public static Map<String, String> partySettingOverrides(MinecraftServer server, UUID partyId) {
        return PartyManager.forServer(Objects.requireNonNull(server, "server"))
                .partyAddonSettings(Objects.requireNonNull(partyId, "partyId"));
    }

    public static <T> AddonSettingUpdateStatus setPersonalSetting(
            ServerPlayer actor, AddonSettingDefinition<T> setting, T value) {
        requireScope(setting, AddonSettingScope.PERSONAL);
        // Checks the scope, then encodes the typed value and passes it to the settings service,
        // which decides and returns the update status.
        return AddonSettingsService.updateEncoded(
                Objects.requireNonNull(actor, "actor"), AddonSettingScope.PERSONAL, setting.key(), setting.encode(value));
    }

    public static <T> AddonSettingUpdateStatus setPartySetting(
            ServerPlayer actor, AddonSettingDefinition<T> setting, T value) {
        requireScope(setting, AddonSettingScope.PARTY);
        // Same as the personal variant, but the scope check prevents a personal definition from
        // being written at party scope.
        return AddonSettingsService.updateEncoded(
                Objects.requireNonNull(actor, "actor"), AddonSettingScope.PARTY, setting.key(), setting.encode(value));
    }

    /** Registers a listener for party changes passively observed by {@link #pollChanges(MinecraftServer)}. */
    public static Subscription addPartyChangeListener(PartyServerChangeListener listener) {
        Objects.requireNonNull(listener, "listener");
        LISTENERS.add(listener);
        // remove(Object) drops only the first equal entry, so a listener added twice receives
        // events twice and each subscription removes one copy.
        return () -> LISTENERS.remove(listener);
    }

    /** Registers a listener for add-on setting changes. */
    public static Subscription addAddonSettingChangeListener(AddonSettingServerChangeListener listener) {
        Objects.requireNonNull(listener, "listener");
        SETTING_LISTENERS.add(listener);
        return () -> SETTING_LISTENERS.remove(listener);
    }

    public static void handleAddonSettingChanged(
            MinecraftServer server,
            UUID actorId,
            UUID ownerId,
            AddonSettingScope scope,
            String key,
            String previousEncodedValue,
            String currentEncodedValue) {
        // Building the event first means a null argument throws here before any listener runs.
        AddonSettingServerChangeEvent event = new AddonSettingServerChangeEvent(
                server, actorId, ownerId, scope, key, previousEncodedValue, currentEncodedValue);
        // A RuntimeException from one listener is logged and the loop continues; Errors are not
        // caught and stop delivery.
        for (AddonSettingServerChangeListener listener : SETTING_LISTENERS) {
            try {
                listener.onAddonSettingChanged(event);
            } catch (RuntimeException exception) {
                GarneVel.LOGGER.error("Better Party add-on setting server listener failed", exception);
            }
        }
    }

    /** Compares party state with the previous poll and publishes created, updated and disbanded events. */
    public static void pollChanges(MinecraftServer server) {
        Objects.requireNonNull(server, "server");
        Map<UUID, CachedParty> previous;
        synchronized (CACHE) {
            // Works on a copy so the removals below do not change the cached map; the lock is held
            // only for this copy and the final put, so listeners run without the CACHE lock.
            previous = new HashMap<>(CACHE.getOrDefault(server, Map.of()));
        }
        Map<UUID, CachedParty> current = new LinkedHashMap<>();
        // Removing each live party from previous leaves only parties that no longer exist, which
        // become DISBANDED below.
        for (Party party : PartyManager.forServer(server).parties()) {
            PartyView view = toView(server, party);
            CachedParty cached = new CachedParty(fingerprint(server, party), view);
            current.put(party.id(), cached);
            CachedParty old = previous.remove(party.id());
            // No cached entry means a new party; after startup or clearServer the cache is empty,
            // so the first poll reports every party as CREATED.
            if (old == null) {
                publish(new PartyServerChangeEvent(
                        server, PartyServerChangeType.CREATED, Optional.empty(), Optional.of(view)));
            } else if (!old.fingerprint().equals(cached.fingerprint())) {
                publish(new PartyServerChangeEvent(
                        server, PartyServerChangeType.UPDATED, Optional.of(old.view()), Optional.of(view)));
            }
        }
        // These leftovers carry their last cached view as the previous state and an empty current
        // state.
        for (CachedParty removed : previous.values()) {
            publish(new PartyServerChangeEvent(
                    server, PartyServerChangeType.DISBANDED, Optional.of(removed.view()), Optional.empty()));
        }
        synchronized (CACHE) {
            // The cache is replaced only after every event has been published.
            CACHE.put(server, current);
        }
    }

    public static void clearServer(MinecraftServer server) {
        synchronized (CACHE) {
            // The next pollChanges for this server then reports every existing party as CREATED
            // again.
            CACHE.remove(server);
        }
    }

    private static void publish(PartyServerChangeEvent event) {
        for (PartyServerChangeListener listener : LISTENERS) {
            try {
                listener.onPartyChanged(event);
            } catch (RuntimeException exception) {
                GarneVel.LOGGER.error("Better Party add-on server listener failed", exception);
            }
        }
    }

    private static <T> void requireScope(AddonSettingDefinition<T> setting, AddonSettingScope scope) {
        Objects.requireNonNull(setting, "setting");
        // The exception message names the key and the scope the definition actually has.
        if (setting.scope() != scope) {
            throw new IllegalArgumentException("Setting " + setting.key() + " belongs to " + setting.scope());
        }
    }

    private static <T> T decodeOrDefault(AddonSettingDefinition<T> setting, String encoded) {
        try {
            // A stored value that fails to decode is logged by key only, without the value, and
            // the typed default is returned instead.
            return setting.decode(encoded);
        } catch (RuntimeException exception) {
            GarneVel.LOGGER.warn("Ignoring invalid stored add-on setting {}", setting.key());
            return setting.defaultValue();
        }
    }

    private static PartyView toView(MinecraftServer server, Party party) {
        // Member views keep the order of party.members(); the invitation count below depends on
        // the server's current tick.
        List<PartyMemberView> members = party.members().stream()
                .map(member -> toMemberView(server, party, member))
                .toList();
        return new PartyView(
                party.id(),
                party.name(),
                PartyAccess.valueOf(party.access().name()),
                PartyCategory.valueOf(party.category().name()),
                party.memberLimit(),
                party.friendlyFire(),
                party.shareExperience(),
                party.memberLocatorEnabled(),
                party.publiclyListed(),
                party.officersCanInvite(),
                party.officersCanKick(),
                party.inviteExpirySeconds(),
                PartyManager.forServer(server).activeInvitationCount(party.id(), server.getTickCount()),
                party.xpShareRadius(),
                members);
    }

    private static PartyMemberView toMemberView(MinecraftServer server, Party party, PartyMember member) {
        // getPlayer returns null for members who are not online.
        ServerPlayer online = server.getPlayerList().getPlayer(member.playerId());
        boolean isOnline = online != null;
        // Health and stats are resolved only for online members; offline members get all-zero
        // stats.
        PartyMemberHealth health = isOnline ? memberHealth(online) : null;
        PartyMemberStats stats = isOnline
                ? new PartyMemberStats(
                        health.health(),
                        health.maxHealth(),
                        online.getAbsorptionAmount(),
                        online.getArmorValue(),
                        online.getFoodData().getFoodLevel(),
                        online.experienceLevel)
                : new PartyMemberStats(0F, 0F, 0F, 0, 0, 0);
        // A position is exposed only if the member is online, the global config allows the locator
        // and the party has it enabled.
        Optional<PartyPosition> position = isOnline
                && GarneVelConfig.memberLocatorAllowed()
                && party.memberLocatorEnabled()
                ? Optional.of(new PartyPosition(
                        online.level().dimension().identifier().toString(), online.getX(), online.getY(), online.getZ()))
                : Optional.empty();
        return new PartyMemberView(
                member.playerId(),
                member.lastKnownName(),
                PartyMemberRole.valueOf(member.role().name()),
                member.colorIndex(),
                PartyColors.argb(member.colorIndex()),
                isOnline,
                stats,
                position);
    }

    private static PartyFingerprint fingerprint(MinecraftServer server, Party party) {
        // Mirrors the view's fields but replaces stats and position with an online flag. List
        // equality is order-sensitive, so a reordered member list also counts as a change.
        List<MemberFingerprint> members = party.members().stream()
                .map(member -> new MemberFingerprint(
                        member.playerId(),
                        member.lastKnownName(),
                        PartyMemberRole.valueOf(member.role().name()),
                        member.colorIndex(),
                        server.getPlayerList().getPlayer(member.playerId()) != null))
                .toList();
        // Arguments are positional: shareExperience fills experienceSharing, officersCanKick fills
        // officersCanRemove, the active invitation count fills reservedInviteSlots, and
        // xpShareRadius fills experienceShareRadius.
        return new PartyFingerprint(
                party.name(), PartyAccess.valueOf(party.access().name()),
                PartyCategory.valueOf(party.category().name()),
                party.memberLimit(),
                party.friendlyFire(),
                party.shareExperience(),
                party.memberLocatorEnabled(),
                party.publiclyListed(),
                party.officersCanInvite(),
                party.officersCanKick(),
                party.inviteExpirySeconds(),
                PartyManager.forServer(server).activeInvitationCount(party.id(), server.getTickCount()),
                party.xpShareRadius(),
                members);
    }

    private record MemberHealthProviderRegistration(
            String id, int priority, PartyMemberHealthProvider provider) {}

    /**
     * Pairs the fingerprint used for comparison with the view handed out as the previous state in
     * UPDATED and DISBANDED events.
     */
    private record CachedParty(PartyFingerprint fingerprint, PartyView view) {}

    /**
     * slotIndex receives the member's colorIndex.
     */
    private record MemberFingerprint(
            UUID playerId, String name, PartyMemberRole role, int slotIndex, boolean online) {}

    /**
     * Record equality compares every component, so any change to these fields or the member list
     * makes pollChanges report UPDATED.
     */
    private record PartyFingerprint(
            String name,
            PartyAccess access,
            PartyCategory category,
            int memberLimit,
            boolean friendlyFire,
            boolean experienceSharing,
            boolean memberLocatorEnabled,
            boolean publiclyListed,
            boolean officersCanInvite,
            boolean officersCanRemove,
            int inviteExpirySeconds,
            int reservedInviteSlots,
            int experienceShareRadius,
            List<MemberFingerprint> members) {}

}
