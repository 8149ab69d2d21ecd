package dev.garnevel.api.v1.model;

/** Who may discover and join a party. */
public enum PartyAccess {
    /** Listed in the directory and may be joined directly. */
    PUBLIC,
    /** Joined by invitation only. */
    INVITE_ONLY,
    /** Joined by supplying the correct password. */
    PASSWORD
}
