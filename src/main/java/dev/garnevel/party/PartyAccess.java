/*
 * Lists how players may join a party, each with a German display label, and maps ordinals or names
 * back to a value, falling back to INVITE_ONLY.
 */
package dev.garnevel.party;

public enum PartyAccess {
    PUBLIC("Öffentlich"),
    INVITE_ONLY("Nur Einladung"),
    PASSWORD("Passwort");

    private final String displayName;

    PartyAccess(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }

    /**
     * Wraps around: PASSWORD is followed by PUBLIC.
     */
    public PartyAccess next() {
        PartyAccess[] values = values();
        return values[(ordinal() + 1) % values.length];
    }

    public static PartyAccess byOrdinal(int ordinal) {
        PartyAccess[] values = values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : INVITE_ONLY;
    }

    /**
     * valueOf is case-sensitive, so an unknown or differently cased name gives INVITE_ONLY.
     */
    public static PartyAccess byName(String name) {
        try {
            return valueOf(name);
        } catch (IllegalArgumentException exception) {
            return INVITE_ONLY;
        }
    }
}
