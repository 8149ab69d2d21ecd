/*
 * Converts the client's network party snapshot into the PartyView model handed to add-ons. party
 * returns empty when the snapshot says the player is outside a party. Otherwise it maps every
 * member through toMemberView and copies the party settings across.
 */
package dev.garnevel.client;

import dev.garnevel.api.v1.model.PartyAccess;
import dev.garnevel.api.v1.model.PartyCategory;
import dev.garnevel.api.v1.model.PartyColors;
import dev.garnevel.api.v1.model.PartyMemberRole;
import dev.garnevel.api.v1.model.PartyMemberStats;
import dev.garnevel.api.v1.model.PartyMemberView;
import dev.garnevel.api.v1.model.PartyPosition;
import dev.garnevel.api.v1.model.PartyView;
import dev.garnevel.network.PartyMemberSnapshot;
import dev.garnevel.network.PartySnapshotPayload;

import java.util.List;
import java.util.Optional;

public final class PartyApiViews {
    private PartyApiViews() {
    }

    public static Optional<PartyView> party(PartySnapshotPayload snapshot) {
        if (!snapshot.inParty()) return Optional.empty();
        List<PartyMemberView> members = snapshot.members().stream()
                .map(member -> toMemberView(member, snapshot.memberLocatorEnabled()))
                .toList();
        return Optional.of(new PartyView(
                snapshot.partyId(),
                snapshot.partyName(),
                PartyAccess.valueOf(snapshot.access().name()),
                PartyCategory.valueOf(snapshot.category().name()),
                snapshot.memberLimit(),
                snapshot.friendlyFire(),
                snapshot.shareExperience(),
                snapshot.memberLocatorEnabled(),
                snapshot.publiclyListed(),
                snapshot.officersCanInvite(),
                snapshot.officersCanKick(),
                snapshot.inviteExpirySeconds(),
                snapshot.reservedInviteSlots(),
                snapshot.xpShareRadius(),
                members));
    }

    private static PartyMemberView toMemberView(
            PartyMemberSnapshot member,
            boolean positionsAllowed) {
        // A position is given only when the party's member locator is enabled and the member is
        // online; otherwise it is empty even if coordinates were received.
        Optional<PartyPosition> position = positionsAllowed && member.online()
                ? Optional.of(new PartyPosition(
                        member.dimension().toString(), member.x(), member.y(), member.z()))
                : Optional.empty();
        return new PartyMemberView(
                member.playerId(),
                member.name(),
                PartyMemberRole.valueOf(member.role().name()),
                member.colorIndex(),
                PartyColors.argb(member.colorIndex()),
                member.online(),
                new PartyMemberStats(
                        member.health(),
                        member.maxHealth(),
                        member.absorption(),
                        member.armor(),
                        member.food(),
                        member.experienceLevel()),
                position);
    }
}
