/*
 * Describes one add-on setting as an immutable definition that pairs a key, storage scope and
 * write policy with a typed default and a string codec. Static factories build boolean, integer,
 * decimal and string definitions, and each supplies its own encoder, decoder and validator. The
 * private constructor checks every part, then encodes the default, so a bad default fails as soon
 * as the definition is built. Both encode and decode run the validator and the 512-character
 * limit, and normalize chains them to produce a canonical stored string.
 */
package dev.garnevel.api.v1.settings;

import java.util.Locale;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/** Immutable schema and string codec for one add-on setting. Keys must be lowercase namespaced IDs. */
public final class AddonSettingDefinition<T> {
    /**
     * Requires a namespace, one colon, then a path, and only the path may contain '/'; for example
     * "myaddon:hud/scale" matches, while "hud" and "myaddon:Hud" do not.
     */
    private static final Pattern KEY = Pattern.compile("[a-z0-9_.-]+:[a-z0-9/._-]+");
    /**
     * Upper bound on any encoded string, checked in both encode and decode, and also the largest
     * length a string setting may allow.
     */
    private static final int MAX_ENCODED_LENGTH = 512;

    private final String key;
    private final AddonSettingScope scope;
    private final AddonSettingWritePolicy writePolicy;
    private final T defaultValue;
    private final Function<T, String> encoder;
    private final Function<String, T> decoder;
    /**
     * Applied to typed values in both encode and decode, so a stored string that parses but falls
     * outside the range is still rejected.
     */
    private final Predicate<T> validator;

    private AddonSettingDefinition(
            String key,
            AddonSettingScope scope,
            AddonSettingWritePolicy writePolicy,
            T defaultValue,
            Function<T, String> encoder,
            Function<String, T> decoder,
            Predicate<T> validator
    ) {
        this.key = validateKey(key);
        this.scope = Objects.requireNonNull(scope, "scope");
        // Must follow the scope null check above, because validateWritePolicy compares scope
        // without checking it for null.
        this.writePolicy = validateWritePolicy(scope, writePolicy);
        this.defaultValue = Objects.requireNonNull(defaultValue, "defaultValue");
        this.encoder = Objects.requireNonNull(encoder, "encoder");
        this.decoder = Objects.requireNonNull(decoder, "decoder");
        this.validator = Objects.requireNonNull(validator, "validator");
        // Runs the default through the validator, the encoder and the length limit and discards
        // the result, so integer(..., 150, 0, 100) throws here rather than keeping an out-of-range
        // default.
        encode(defaultValue);
    }

    /** Creates a boolean setting encoded as {@code true} or {@code false}. */
    public static AddonSettingDefinition<Boolean> bool(
            String key,
            AddonSettingScope scope,
            boolean defaultValue
    ) {
        // Picks OWNER_ONLY for PERSONAL and PARTY_MANAGERS for PARTY, and both choices pass
        // validateWritePolicy.
        return bool(key, scope, defaultWritePolicy(scope), defaultValue);
    }

    /** Creates a boolean setting encoded as {@code true} or {@code false}. */
    public static AddonSettingDefinition<Boolean> bool(
            String key,
            AddonSettingScope scope,
            AddonSettingWritePolicy writePolicy,
            boolean defaultValue
    ) {
        return new AddonSettingDefinition<>(
                key,
                scope,
                writePolicy,
                defaultValue,
                value -> Boolean.toString(value),
                value -> {
                    // Accepts only the exact lowercase words, since Boolean.parseBoolean alone
                    // would read "TRUE" as true and quietly read any other text, such as "yes", as
                    // false.
                    if (!value.equals("true") && !value.equals("false")) {
                        throw new IllegalArgumentException("Expected true or false");
                    }
                    return Boolean.parseBoolean(value);
                },
                value -> true
        );
    }

    /** Creates a range-limited integer setting encoded as plain decimal text. */
    public static AddonSettingDefinition<Integer> integer(
            String key,
            AddonSettingScope scope,
            int defaultValue,
            int minimum,
            int maximum
    ) {
        return integer(key, scope, defaultWritePolicy(scope), defaultValue, minimum, maximum);
    }

    /** Creates a range-limited integer setting encoded as plain decimal text. */
    public static AddonSettingDefinition<Integer> integer(
            String key,
            AddonSettingScope scope,
            AddonSettingWritePolicy writePolicy,
            int defaultValue,
            int minimum,
            int maximum
    ) {
        // Rejects an inverted range up front; an equal minimum and maximum is allowed and leaves
        // exactly one legal value.
        if (minimum > maximum) {
            throw new IllegalArgumentException("minimum must not exceed maximum");
        }
        // Integer.valueOf throws NumberFormatException, which is an IllegalArgumentException, for
        // non-numeric text; it accepts a sign and leading zeros, so "+007" decodes to 7 and
        // normalizes to "7".
        return new AddonSettingDefinition<>(
                key,
                scope,
                writePolicy,
                defaultValue,
                String::valueOf,
                Integer::valueOf,
                value -> value >= minimum && value <= maximum
        );
    }

    /** Creates a finite range-limited decimal setting encoded as a locale-independent double string. */
    public static AddonSettingDefinition<Double> decimal(
            String key,
            AddonSettingScope scope,
            double defaultValue,
            double minimum,
            double maximum
    ) {
        return decimal(key, scope, defaultWritePolicy(scope), defaultValue, minimum, maximum);
    }

    /** Creates a finite range-limited decimal setting encoded as a locale-independent double string. */
    public static AddonSettingDefinition<Double> decimal(
            String key,
            AddonSettingScope scope,
            AddonSettingWritePolicy writePolicy,
            double defaultValue,
            double minimum,
            double maximum
    ) {
        // Non-finite bounds are refused so the range test is meaningful, and the validator
        // separately rejects NaN and infinities, which Double.valueOf would parse from text such
        // as "NaN".
        if (!Double.isFinite(minimum) || !Double.isFinite(maximum) || minimum > maximum) {
            throw new IllegalArgumentException("Invalid decimal range");
        }
        // Double.toString does not depend on the default locale, so the stored form always uses a
        // dot; for example "1e2" decodes to 100.0 and normalizes to "100.0".
        return new AddonSettingDefinition<>(
                key,
                scope,
                writePolicy,
                defaultValue,
                value -> Double.toString(value),
                Double::valueOf,
                value -> Double.isFinite(value) && value >= minimum && value <= maximum
        );
    }

    /** Creates a string setting with a hard stored length limit and no control characters. */
    public static AddonSettingDefinition<String> string(
            String key,
            AddonSettingScope scope,
            String defaultValue,
            int maximumLength
    ) {
        return string(key, scope, defaultWritePolicy(scope), defaultValue, maximumLength);
    }

    /** Creates a string setting with a hard stored length limit and no control characters. */
    public static AddonSettingDefinition<String> string(
            String key,
            AddonSettingScope scope,
            AddonSettingWritePolicy writePolicy,
            String defaultValue,
            int maximumLength
    ) {
        // Keeping the limit at or below MAX_ENCODED_LENGTH matters because the identity encoder
        // stores the string unchanged, so the validator limit is also the encoded length.
        if (maximumLength < 0 || maximumLength > MAX_ENCODED_LENGTH) {
            throw new IllegalArgumentException("maximumLength must be between 0 and " + MAX_ENCODED_LENGTH);
        }
        // The validator rejects strings longer than maximumLength and any string that contains an
        // ISO control character, such as a newline or a tab.
        return new AddonSettingDefinition<>(
                key,
                scope,
                writePolicy,
                defaultValue,
                Function.identity(),
                Function.identity(),
                value -> value.length() <= maximumLength && value.chars().noneMatch(Character::isISOControl)
        );
    }

    /** @return the namespaced storage key */
    public String key() {
        return key;
    }

    /** @return where the setting is stored */
    public AddonSettingScope scope() {
        return scope;
    }

    /** @return who may write the setting */
    public AddonSettingWritePolicy writePolicy() {
        return writePolicy;
    }

    /** @return the default value */
    public T defaultValue() {
        return defaultValue;
    }

    /** Encodes and validates a typed value. */
    public String encode(T value) {
        // Null is refused before the validator runs, so the validator lambdas never receive null.
        Objects.requireNonNull(value, "value");
        if (!validator.test(value)) {
            throw new IllegalArgumentException("Value is outside the allowed range for " + key);
        }
        // The length check comes after encoding because the encoded form, not the typed value, is
        // what gets stored.
        String encoded = Objects.requireNonNull(encoder.apply(value), "encoded value");
        if (encoded.length() > MAX_ENCODED_LENGTH) {
            throw new IllegalArgumentException("Encoded value is too long for " + key);
        }
        return encoded;
    }

    /** Decodes and validates an encoded string. */
    public T decode(String encoded) {
        Objects.requireNonNull(encoded, "encoded");
        // Length is checked before decoding, so oversized input is rejected without being parsed.
        if (encoded.length() > MAX_ENCODED_LENGTH) {
            throw new IllegalArgumentException("Encoded value is too long for " + key);
        }
        // A decoder that returns null fails here with NullPointerException instead of reaching the
        // validator.
        T value = Objects.requireNonNull(decoder.apply(encoded), "decoded value");
        if (!validator.test(value)) {
            throw new IllegalArgumentException("Value is outside the allowed range for " + key);
        }
        return value;
    }

    /** Canonicalizes and validates an encoded value. */
    public String normalize(String encoded) {
        // The decode-then-encode round trip both validates and canonicalizes; for example the
        // decimal "2.50" becomes 2.5 and is stored as "2.5".
        return encode(decode(encoded));
    }

    /** @return the canonical encoded default value */
    public String encodedDefaultValue() {
        // Re-encodes on each call instead of caching; the constructor has already run this same
        // encode on the default.
        return encode(defaultValue);
    }

    private static String validateKey(String key) {
        Objects.requireNonNull(key, "key");
        // Besides the pattern and lowercase checks, keys may be at most 128 characters, and the
        // key is returned unchanged so exactly the checked text is stored.
        if (!key.toLowerCase(Locale.ROOT).equals(key)
                || key.length() > 128
                || !KEY.matcher(key).matches()) {
            throw new IllegalArgumentException(
                    "Add-on setting key must be a lowercase namespaced ID: " + key
            );
        }
        return key;
    }

    private static AddonSettingWritePolicy defaultWritePolicy(AddonSettingScope scope) {
        // Throws for a null scope before any definition is built, because the overloads without a
        // write policy call this first.
        return Objects.requireNonNull(scope, "scope") == AddonSettingScope.PERSONAL
                ? AddonSettingWritePolicy.OWNER_ONLY
                : AddonSettingWritePolicy.PARTY_MANAGERS;
    }

    private static AddonSettingWritePolicy validateWritePolicy(
            AddonSettingScope scope,
            AddonSettingWritePolicy writePolicy
    ) {
        Objects.requireNonNull(writePolicy, "writePolicy");
        // PERSONAL settings accept only OWNER_ONLY, and PARTY settings accept anything except
        // OWNER_ONLY, so PARTY with PARTY_MANAGERS or LEADER_ONLY passes.
        if (scope == AddonSettingScope.PERSONAL
                && writePolicy != AddonSettingWritePolicy.OWNER_ONLY) {
            throw new IllegalArgumentException("Personal settings require OWNER_ONLY");
        }
        if (scope == AddonSettingScope.PARTY
                && writePolicy == AddonSettingWritePolicy.OWNER_ONLY) {
            throw new IllegalArgumentException(
                    "Party settings require PARTY_MANAGERS or LEADER_ONLY"
            );
        }
        return writePolicy;
    }
}
