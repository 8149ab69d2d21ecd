/*
 * Lists party categories, cycles through them in declaration order and decodes ordinals or names,
 * with OTHER as the fallback for anything unknown.
 */
package dev.garnevel.party;

public enum PartyCategory {
    ADVENTURE,
    BUILDING,
    PVP,
    TRADING,
    OTHER;

    /**
     * OTHER wraps back to ADVENTURE.
     */
    public PartyCategory next() {
        PartyCategory[] values = values();
        return values[(ordinal() + 1) % values.length];
    }

    public static PartyCategory byOrdinal(int ordinal) {
        PartyCategory[] values = values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : OTHER;
    }

    public static PartyCategory byName(String name) {
        try {
            return valueOf(name);
        } catch (IllegalArgumentException exception) {
            return OTHER;
        }
    }
}
