/*
 * Keeps the latest party snapshot on the client in static state, plus a counter that changes when
 * data shown in menus changes. apply merges an incoming snapshot with the stored one and bumps
 * menuRevision by comparing old and new. It then stores the result and notifies the client API and
 * then the invitation prompt. Until the first apply, snapshot is a default for a player outside
 * any party with empty member, listing and player lists.
 */
package dev.garnevel.client;

import dev.garnevel.api.v1.client.GarneVelClientApi;
import dev.garnevel.network.PartyListingSnapshot;
import dev.garnevel.network.PartyMemberSnapshot;
import dev.garnevel.network.PartySnapshotPayload;
import dev.garnevel.party.Party;
import dev.garnevel.party.PartyAccess;
import dev.garnevel.party.PartyCategory;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public final class PartyClientState {
    private static PartySnapshotPayload snapshot = new PartySnapshotPayload(
            false,
            new UUID(0L, 0L),
            "",
            PartyAccess.PUBLIC,
            false,
            true,
            true,
            true,
            true,
            false,
            Party.DEFAULT_MEMBER_LIMIT,
            Party.MAX_MEMBERS,
            PartyCategory.OTHER,
            true,
            true,
            true,
            Party.DEFAULT_INVITE_EXPIRY_SECONDS,
            0,
            0,
            Party.DEFAULT_XP_SHARE_RADIUS,
            32,
            Map.of(),
            Map.of(),
            List.of(),
            List.of(),
            List.of(),
            true);
    /**
     * Incremented by apply only when sameMenuState finds a difference; comparing it with an
     * earlier value tells a menu whether it is out of date.
     */
    private static long menuRevision;

    private PartyClientState() {
    }

    public static PartySnapshotPayload snapshot() {
        return snapshot;
    }

    public static void apply(PartySnapshotPayload nextSnapshot) {
        PartySnapshotPayload previousSnapshot = snapshot;
        // A snapshot without the directory reuses the stored listings and online players, and the
        // merged snapshot is marked as including the directory, so the stored copy always carries
        // the last known directory.
        if (!nextSnapshot.directoryIncluded()) {
            List<PartyListingSnapshot> listings =
                    snapshot.availableParties();
            // When the player is neither in a party nor has a pending invite, stale invitations
            // are cleared from the reused listings: each invited entry is rebuilt with invited
            // false and its last field emptied, and other entries are kept as they are.
            if (!nextSnapshot.inParty() && nextSnapshot.inviteSecondsRemaining() <= 0) {
                listings = listings.stream()
                        .map(party -> party.invited()
                                ? new PartyListingSnapshot(
                                        party.partyId(),
                                        party.name(),
                                        party.leaderName(),
                                        party.access(),
                                        party.category(),
                                        party.size(),
                                        party.capacity(),
                                        false,
                                        "")
                                : party)
                        .toList();
            }
            nextSnapshot = new PartySnapshotPayload(
                    nextSnapshot.inParty(),
                    nextSnapshot.partyId(),
                    nextSnapshot.partyName(),
                    nextSnapshot.access(),
                    nextSnapshot.friendlyFire(),
                    nextSnapshot.shareExperience(),
                    nextSnapshot.xpSharingAllowed(),
                    nextSnapshot.friendlyFireProtectionAllowed(),
                    nextSnapshot.memberLocatorAllowed(),
                    nextSnapshot.memberLocatorEnabled(),
                    nextSnapshot.memberLimit(),
                    nextSnapshot.maximumPartySize(),
                    nextSnapshot.category(),
                    nextSnapshot.publiclyListed(),
                    nextSnapshot.officersCanInvite(),
                    nextSnapshot.officersCanKick(),
                    nextSnapshot.inviteExpirySeconds(),
                    nextSnapshot.inviteSecondsRemaining(),
                    nextSnapshot.reservedInviteSlots(),
                    nextSnapshot.xpShareRadius(),
                    nextSnapshot.xpSharingMaxRadius(),
                    nextSnapshot.personalAddonSettings(),
                    nextSnapshot.partyAddonSettings(),
                    nextSnapshot.members(),
                    listings,
                    snapshot.onlinePlayers(),
                    true);
        }
        // The revision is decided against the stored snapshot before it is replaced, and the
        // listeners then get both the previous and the merged snapshot.
        if (!sameMenuState(snapshot, nextSnapshot)) menuRevision++;
        snapshot = nextSnapshot;
        GarneVelClientApi.handleSnapshotApplied(previousSnapshot, nextSnapshot);
        PartyInvitationPrompt.handle(nextSnapshot);
    }

    public static long menuRevision() {
        return menuRevision;
    }

    /**
     * Compares only menu-relevant fields: inviteSecondsRemaining and directoryIncluded are
     * ignored, and members are matched by id, name, role, colour index and online status only, so
     * changing health, food, armour or coordinates never bumps the revision.
     */
    private static boolean sameMenuState(
            PartySnapshotPayload first,
            PartySnapshotPayload second) {
        if (first.inParty() != second.inParty()
                || !Objects.equals(first.partyId(), second.partyId())
                || !Objects.equals(first.partyName(), second.partyName())
                || first.access() != second.access()
                || first.friendlyFire() != second.friendlyFire()
                || first.shareExperience() != second.shareExperience()
                || first.xpSharingAllowed() != second.xpSharingAllowed()
                || first.friendlyFireProtectionAllowed() != second.friendlyFireProtectionAllowed()
                || first.memberLocatorAllowed() != second.memberLocatorAllowed()
                || first.memberLocatorEnabled() != second.memberLocatorEnabled()
                || first.memberLimit() != second.memberLimit()
                || first.maximumPartySize() != second.maximumPartySize()
                || first.category() != second.category()
                || first.publiclyListed() != second.publiclyListed()
                || first.officersCanInvite() != second.officersCanInvite()
                || first.officersCanKick() != second.officersCanKick()
                || first.inviteExpirySeconds() != second.inviteExpirySeconds()
                || first.reservedInviteSlots() != second.reservedInviteSlots()
                || first.xpShareRadius() != second.xpShareRadius()
                || first.xpSharingMaxRadius() != second.xpSharingMaxRadius()
                || !first.personalAddonSettings().equals(second.personalAddonSettings())
                || !first.partyAddonSettings().equals(second.partyAddonSettings())
                || !first.availableParties().equals(second.availableParties())
                || !first.onlinePlayers().equals(second.onlinePlayers())
                || first.members().size() != second.members().size()) {
            return false;
        }
        // Sizes are equal by this point, so indexes line up; the same members in a different order
        // count as a change.
        for (int index = 0; index < first.members().size(); index++) {
            PartyMemberSnapshot left = first.members().get(index);
            PartyMemberSnapshot right = second.members().get(index);
            if (!left.playerId().equals(right.playerId())
                    || !left.name().equals(right.name())
                    || left.role() != right.role()
                    || left.colorIndex() != right.colorIndex()
                    || left.online() != right.online()) {
                return false;
            }
        }
        return true;
    }
}
