/*
 * Checks that every translation key the main sources use has an en_us.json entry, by scanning each
 * .java file under src/main/java with regular expressions. Quoted literal keys and key-category
 * registrations are taken as they stand; a quoted prefix followed by + must be one of the families
 * listed in the test, whose suffixes come from enum constant names or, for HUD elements, from
 * label and add calls in the sources. After the scan each family is expanded into full keys and
 * the whole set is checked against the language file.
 */
package dev.garnevel;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import dev.garnevel.client.PartyHudSettings;
import dev.garnevel.party.PartyAccess;
import dev.garnevel.party.PartyCategory;
import dev.garnevel.party.PartyRole;
import java.nio.file.*;
import java.util.*;
import java.util.function.Consumer;
import java.util.regex.*;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;

/** Every translation key the mod's sources use (literal or built at run time) has an en_us entry. */
class LangKeysTest {
    /**
     * The last character must not be a dot, so a prefix such as "better_party.role." is left to
     * PREFIX instead.
     */
    private static final Pattern LITERAL = Pattern.compile("\"((?:key\\.)?better_party\\.[a-z0-9_.]*[a-z0-9_])\"");
    /**
     * Matches a quoted prefix ending in a dot that is followed by +, i.e. a key whose end is only
     * known at run time.
     */
    private static final Pattern PREFIX = Pattern.compile("\"(better_party\\.[a-z0-9_.]*\\.)\"\\s*\\+");
    private static final Pattern CATEGORY = Pattern.compile( // KeyMapping.Category key: "key.category.<ns>.<path>"
            "Category\\.register\\(\\s*Identifier\\.fromNamespaceAndPath\\(\\s*\"([^\"]+)\",\\s*\"([^\"]+)\"");
    /**
     * An element's label id, used as a suffix after ELEMENT.
     */
    private static final Pattern ELEMENT_LABEL = Pattern.compile("label\\(\"([a-z0-9_.]+)\"\\)");
    /**
     * An element id from add(registry, "id", ...), which needs both the id and id.description as
     * keys.
     */
    private static final Pattern ELEMENT_ID = Pattern.compile("add\\(registry,\\s*\"([a-z0-9_]+)\"");
    private static final String ELEMENT = "better_party.hud.element.";

    @Test
    void everyUsedKeyHasAnEnglishEntry() throws Exception {
        // Each prefix maps to its suffixes; enum families use lower-cased constant names, so
        // PartyRole.LEADER gives "better_party.role.leader", and the element list starts empty and
        // is filled from the sources.
        Map<String, List<String>> families = new HashMap<>(Map.of(
                "better_party.role.", names(PartyRole.values()),
                "better_party.access.", names(PartyAccess.values()),
                "better_party.category.", names(PartyCategory.values()),
                "better_party.hud.sort.", names(PartyHudSettings.SortMode.values()),
                "better_party.hud.locator.", names(PartyHudSettings.MemberLocatorMode.values()),
                "better_party.hud.color.", names(PartyHudSettings.ColorMode.values()),
                "better_party.hud.layout.", names(PartyHudSettings.HudLayout.values()),
                "better_party.inventory.icon.", names(PartyHudSettings.InventoryButtonIcon.values()),
                ELEMENT, new ArrayList<>()));
        Set<String> keys = new TreeSet<>();
        Path root = Path.of("src", "main", "java");
        try (Stream<Path> walk = Files.walk(root)) { // the mixin folder is not part of the build
            // Only .java files count, and any path under dev/garnevel/mixin relative to the root
            // is skipped.
            for (Path source : (Iterable<Path>) walk.filter(p -> p.toString().endsWith(".java")
                    && !root.relativize(p).startsWith(Path.of("dev", "garnevel", "mixin")))::iterator) {
                String text = Files.readString(source);
                find(LITERAL, text, m -> keys.add(m.group(1)));
                find(CATEGORY, text, m -> keys.add("key.category." + m.group(1) + "." + m.group(2)));
                // A run-time prefix the test does not know fails at once, so such keys cannot slip
                // past unchecked.
                find(PREFIX, text, m -> assertTrue(families.containsKey(m.group(1)),
                        "run-time key family not covered by this test: " + m.group(1) + " in " + source));
                if (text.contains("\"" + ELEMENT + "\"")) { // built-in HUD elements: label(id), add(registry, id, ...)
                    List<String> elements = families.get(ELEMENT);
                    find(ELEMENT_LABEL, text, m -> elements.add(m.group(1)));
                    find(ELEMENT_ID, text, m -> elements.addAll(List.of(m.group(1), m.group(1) + ".description")));
                }
            }
        }
        // Families are expanded only after the scan, so element ids found in any file are
        // included.
        families.forEach((prefix, suffixes) -> suffixes.forEach(suffix -> keys.add(prefix + suffix)));
        Map<String, String> lang = new Gson().fromJson(Files.readString(Path.of("src", "main", "resources",
                "assets", "better_party", "lang", "en_us.json")), new TypeToken<Map<String, String>>() {}.getType());
        // Guards against a scan that matches almost nothing and so passes trivially.
        assertTrue(keys.size() > 100 && !families.get(ELEMENT).isEmpty(), "source scan found too few keys");
        // The message lists each key missing from en_us.json.
        assertTrue(lang.keySet().containsAll(keys), "keys with no entry in en_us.json: "
                + keys.stream().filter(key -> !lang.containsKey(key)).toList());
    }

    private static void find(Pattern pattern, String text, Consumer<Matcher> sink) {
        // Calls the sink once per match, in order through the text.
        for (Matcher matcher = pattern.matcher(text); matcher.find(); ) sink.accept(matcher);
    }

    private static List<String> names(Enum<?>[] values) {
        return Arrays.stream(values).map(value -> value.name().toLowerCase(Locale.ROOT)).toList();
    }
}
