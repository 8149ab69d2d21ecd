package dev.garnevel.api.v1.model;

/**
 * A player's role within one party.
 */
public enum PartyMemberRole {
    /** The member currently responsible for moderation and party state. */
    LEADER,
    /** A promoted member who may manage ordinary participants. */
    OFFICER,
    /** A normal accepted party participant. */
    MEMBER;

    public boolean isLeader() {
        return this == LEADER;
    }

    /**
     * Only the leader and officers may manage members; MEMBER always returns false.
     */
    public boolean canManageMembers() {
        return this == LEADER || this == OFFICER;
    }
}
