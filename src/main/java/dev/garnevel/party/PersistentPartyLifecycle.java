/*
 * Applies the persistent-parties config flag to party lifecycle decisions. It clears loaded party
 * data when the flag is off, decides whether fully offline parties are kept, and picks which
 * parties need live reconciliation. The boolean overloads take the flag directly instead of
 * reading the config.
 */
package dev.garnevel.party;

import dev.garnevel.GarneVelConfig;

import java.util.Collection;

import net.minecraft.server.MinecraftServer;

final class PersistentPartyLifecycle {
    private PersistentPartyLifecycle() {
    }

    static boolean enabled() {
        return GarneVelConfig.persistentPartiesEnabled();
    }

    static void prepareLoadedData(PartySavedData savedData) {
        prepareLoadedData(savedData, enabled());
    }

    /**
     * When persistence is off, parties and party addon settings are cleared but personal settings
     * are kept; the data is marked dirty only if something was actually removed.
     */
    static void prepareLoadedData(PartySavedData savedData, boolean persistentPartiesEnabled) {
        if (persistentPartiesEnabled) {
            return;
        }
        if (!savedData.parties().isEmpty() || !savedData.partyAddonSettings().isEmpty()) {
            savedData.parties().clear();
            savedData.partyAddonSettings().clear();
            savedData.setDirty();
        }
    }

    static boolean keepFullyOfflineParty() {
        return keepFullyOfflineParty(enabled());
    }

    static boolean keepFullyOfflineParty(boolean persistentPartiesEnabled) {
        return persistentPartiesEnabled;
    }

    /**
     * With persistence off every party is returned unchanged; with it on only parties with at
     * least one online member are returned.
     */
    static Collection<Party> partiesRequiringLiveReconciliation(MinecraftServer server, Collection<Party> parties) {
        if (!enabled()) {
            return parties;
        }

        return parties.stream()
                .filter(party -> party.members().stream()
                        .anyMatch(member -> server.getPlayerList().getPlayer(member.playerId()) != null))
                .toList();
    }
}
