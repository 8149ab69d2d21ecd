/*
 * Stores a custom value as a type tag plus canonical text, normalizing the text so equal values
 * compare equal as records. The factories build values from Java primitives, and the as-accessors
 * check the tag first, throwing IllegalStateException on a mismatch.
 */
package dev.garnevel.api.v1.model;

import java.util.Objects;

/** One typed custom value. Values keep a canonical textual encoding. */
public record PartyMemberValue(Type type, String encoded) {
    public static final int MAX_TEXT_LENGTH = 128;

    public enum Type { BOOLEAN, INTEGER, DECIMAL, TEXT }

    public PartyMemberValue {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(encoded, "encoded");
        // The limit applies before parsing, so even a numeric string over 128 characters is
        // rejected.
        if (encoded.length() > MAX_TEXT_LENGTH) throw new IllegalArgumentException("Value is too long");
        switch (type) {
            case BOOLEAN -> {
                if (!encoded.equals("true") && !encoded.equals("false")) throw new IllegalArgumentException("Invalid boolean");
            }
            // Parsing and reprinting canonicalizes, e.g. "+007" becomes "7"; unparsable or
            // out-of-range text throws NumberFormatException.
            case INTEGER -> encoded = Long.toString(Long.parseLong(encoded));
            case DECIMAL -> {
                final double value = Double.parseDouble(encoded);
                if (!Double.isFinite(value)) throw new IllegalArgumentException("Non-finite decimal");
                // Reprinting normalizes, e.g. "1e3" becomes "1000.0" and "-0" becomes "0.0".
                encoded = Double.toString(value == 0 ? 0.0 : value);
            }
            // TEXT is kept exactly as given after the length check.
            default -> {}
        }
    }

    public static PartyMemberValue bool(final boolean value) { return new PartyMemberValue(Type.BOOLEAN, Boolean.toString(value)); }
    public static PartyMemberValue integer(final long value) { return new PartyMemberValue(Type.INTEGER, Long.toString(value)); }
    public static PartyMemberValue decimal(final double value) { return new PartyMemberValue(Type.DECIMAL, Double.toString(value)); }
    public static PartyMemberValue text(final String value) { return new PartyMemberValue(Type.TEXT, value); }

    public boolean asBoolean() { require(Type.BOOLEAN); return Boolean.parseBoolean(encoded); }
    public long asLong() { require(Type.INTEGER); return Long.parseLong(encoded); }
    public double asDouble() { require(Type.DECIMAL); return Double.parseDouble(encoded); }
    public String asText() { require(Type.TEXT); return encoded; }

    private void require(final Type expected) {
        if (type != expected) throw new IllegalStateException("Expected " + expected + ", got " + type);
    }
}
