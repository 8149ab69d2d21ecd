/*
 * Moves a member from one party to another, giving them the plain MEMBER role whatever role they
 * had before.
 */
package dev.garnevel.party;

final class PartyRosterTransfer {
    private PartyRosterTransfer() {
    }

    /**
     * Throws if source lacks the member; if target already has them they are only removed from
     * source; false is returned only when the target has no room, leaving both parties unchanged.
     */
    static boolean tryTransfer(Party source, Party target, PartyMember member) {
        if (!source.contains(member.playerId())) {
            throw new IllegalArgumentException("Source party does not contain the member");
        }
        if (target.contains(member.playerId())) {
            source.removeMember(member.playerId());
            return true;
        }
        if (!target.hasRoom()) {
            return false;
        }
        source.removeMember(member.playerId());
        target.addMember(new PartyMember(member.playerId(), member.lastKnownName(), PartyRole.MEMBER));
        return true;
    }
}
