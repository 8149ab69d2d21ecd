/*
 * Validates and applies one add-on setting change through PartyManager, in either the player's
 * personal store or their party's shared store. Before anything is stored, the request must pass
 * checks on the registered definition (known key, matching scope, value that normalizes), on party
 * membership and write permission, and on a per-owner cap on stored overrides. After a real change
 * it notifies GarneVelServerApi and, unless the network entry point was used, pushes the new state
 * to the affected players. Outcomes are returned as AddonSettingUpdateStatus values; only a null
 * actor or scope throws.
 */
package dev.garnevel.party;

import dev.garnevel.api.v1.server.GarneVelServerApi;
import dev.garnevel.api.v1.settings.AddonSettingDefinition;
import dev.garnevel.api.v1.settings.AddonSettingScope;
import dev.garnevel.api.v1.settings.AddonSettingUpdateStatus;
import dev.garnevel.api.v1.settings.AddonSettingWritePolicy;
import dev.garnevel.api.v1.settings.GarneVelAddonSettings;
import dev.garnevel.network.PartyNetwork;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Authoritative mutation boundary for add-on private and party-shared configuration.
 */
public final class AddonSettingsService {

    /**
     * The 128 limit is per player or per party and counts stored overrides, not defaults.
     */
    private static final int MAX_OVERRIDES_PER_OWNER = 128;

    private AddonSettingsService() {
    }

    /**
     * Entry point that also syncs the affected clients as soon as an update succeeds.
     */
    public static AddonSettingUpdateStatus updateEncoded(ServerPlayer actor, AddonSettingScope requestedScope,
                                                         String key, String encodedValue) {
        return updateEncoded(actor, requestedScope, key, encodedValue, true);
    }

    /**
     * Runs the same checks and storage as updateEncoded but skips the immediate sync step.
     */
    public static AddonSettingUpdateStatus updateEncodedFromNetwork(ServerPlayer actor,
                                                                    AddonSettingScope requestedScope,
                                                                    String key,
                                                                    String encodedValue) {
        return updateEncoded(actor, requestedScope, key, encodedValue, false);
    }

    private static AddonSettingUpdateStatus updateEncoded(ServerPlayer actor, AddonSettingScope requestedScope,
                                                          String key, String encodedValue,
                                                          boolean synchronizeImmediately) {
        Objects.requireNonNull(actor, "actor");
        Objects.requireNonNull(requestedScope, "requestedScope");
        MinecraftServer server = actor.level().getServer();
        PartyManager manager = PartyManager.forServer(server);
        // An unregistered key returns UNKNOWN_SETTING without touching storage.
        AddonSettingDefinition<?> definition = GarneVelAddonSettings
                .definition(key).orElse(null);
        if (definition == null) {
            return AddonSettingUpdateStatus.UNKNOWN_SETTING;
        }
        if (definition.scope() != requestedScope) {
            return AddonSettingUpdateStatus.WRONG_SCOPE;
        }
        String normalized;
        try {
            // Any RuntimeException from normalization becomes INVALID_VALUE. The normalized form
            // is what gets compared and stored, so different encodings of the same value count as
            // equal.
            normalized = definition.normalize(encodedValue);
        } catch (RuntimeException exception) {
            return AddonSettingUpdateStatus.INVALID_VALUE;
        }

        UUID ownerId;
        Map<String, String> previousOverrides;
        if (requestedScope == AddonSettingScope.PERSONAL) {
            ownerId = actor.getUUID();
            previousOverrides = manager.personalAddonSettings(ownerId);
        } else {
            // Party scope needs membership and permission under the definition's write policy. The
            // owner then becomes the party id, so the setting belongs to the party rather than to
            // the actor.
            Party party = manager.partyOf(actor.getUUID()).orElse(null);
            if (party == null) {
                return AddonSettingUpdateStatus.NOT_IN_PARTY;
            }
            if (!canManagePartyAddonSettings(party, actor.getUUID(), definition.writePolicy())) {
                return AddonSettingUpdateStatus.NOT_AUTHORIZED;
            }
            ownerId = party.id();
            previousOverrides = manager.partyAddonSettings(ownerId);
        }

        String encodedDefault = definition.encodedDefaultValue();
        // The cap only blocks adding a new key with a non-default value. Updating an existing
        // override, or setting a value equal to the default, still passes at 128 entries.
        if (!previousOverrides.containsKey(key) && !normalized.equals(encodedDefault)
                && previousOverrides.size() >= MAX_OVERRIDES_PER_OWNER) {
            return AddonSettingUpdateStatus.STORAGE_LIMIT;
        }
        // A missing override means the default is in effect, so requesting the default when no
        // override exists returns UNCHANGED.
        String previousEffective = previousOverrides.getOrDefault(key, encodedDefault);
        if (previousEffective.equals(normalized)) {
            return AddonSettingUpdateStatus.UNCHANGED;
        }

        boolean changed = requestedScope == AddonSettingScope.PERSONAL
                ? manager.storePersonalAddonSetting(ownerId, key, normalized, encodedDefault)
                : manager.storePartyAddonSetting(ownerId, key, normalized, encodedDefault);
        // The store can still report no change, and that is treated as UNCHANGED, with no
        // notification or sync.
        if (!changed) {
            return AddonSettingUpdateStatus.UNCHANGED;
        }
        // Listeners receive the previous and new effective values, and only after the store
        // confirmed a change.
        GarneVelServerApi.handleAddonSettingChanged(
                server, actor.getUUID(), ownerId, requestedScope, key,
                previousEffective, normalized);
        if (synchronizeImmediately) {
            if (requestedScope == AddonSettingScope.PERSONAL) {
                PartyNetwork.syncState(actor);
            } else {
                // The party is looked up again by id; if it is no longer present, nothing is
                // synced.
                manager.party(ownerId).ifPresent(partyToSync -> PartyNetwork.syncPartyMembers(server, partyToSync));
            }
        }
        return AddonSettingUpdateStatus.UPDATED;
    }

    private static boolean canManagePartyAddonSettings(Party party, UUID playerId,
                                                       AddonSettingWritePolicy writePolicy) {
        return canManagePartyAddonSettings(party.roleOf(playerId), party.officersCanInvite(),
                party.officersCanKick(), writePolicy);
    }

    /**
     * Leaders always pass. Officers pass only under PARTY_MANAGERS and with at least one of the
     * invite or kick rights enabled; any other role is refused. For example, an officer with
     * invite off and kick on passes under PARTY_MANAGERS but fails under any other policy.
     */
    static boolean canManagePartyAddonSettings(PartyRole role, boolean officersCanInvite,
                                               boolean officersCanKick, AddonSettingWritePolicy writePolicy) {
        Objects.requireNonNull(writePolicy, "writePolicy");
        if (role == PartyRole.LEADER) {
            return true;
        }
        return writePolicy == AddonSettingWritePolicy.PARTY_MANAGERS
                && role == PartyRole.OFFICER && (officersCanInvite || officersCanKick);
    }
}
