/*
 * Persists parties together with personal and party addon settings, each keyed by owner UUID, in
 * the world's saved data. On write the UUID keys become strings; on read they are parsed back and
 * malformed ones are dropped. A missing section loads as empty. The accessors return the live
 * mutable maps, which callers edit in place, as PersistentPartyLifecycle does before calling
 * setDirty.
 */
package dev.garnevel.party;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class PartySavedData extends SavedData {
    private static final Codec<Map<String, String>> SETTING_VALUES_CODEC = Codec.unboundedMap(Codec.STRING, Codec.STRING);
    private static final Codec<Map<String, Map<String, String>>> SETTINGS_CODEC =
            Codec.unboundedMap(Codec.STRING, SETTING_VALUES_CODEC);

    /**
     * Each section is optional with an empty default, so data saved without a section still loads.
     */
    private static final Codec<PartySavedData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Party.CODEC.listOf().optionalFieldOf("parties", List.of())
                    .forGetter(data -> List.copyOf(data.parties.values())),
            SETTINGS_CODEC.optionalFieldOf("personal_addon_settings", Map.of())
                    .forGetter(data -> serializeOwners(data.personalAddonSettings)),
            SETTINGS_CODEC.optionalFieldOf("party_addon_settings", Map.of())
                    .forGetter(data -> serializeOwners(data.partyAddonSettings)))
            .apply(instance, (storedParties, storedPersonalSettings, storedPartySettings) ->
                    new PartySavedData(storedParties, storedPersonalSettings, storedPartySettings)));
    /**
     * Stored under the identifier better_party:parties; a fresh world starts from the no-argument
     * constructor.
     */
    public static final SavedDataType<PartySavedData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("better_party", "parties"),
            PartySavedData::new,
            CODEC,
            null);

    private final Map<UUID, Party> parties = new HashMap<>();
    private final Map<UUID, Map<String, String>> personalAddonSettings = new HashMap<>();
    private final Map<UUID, Map<String, String>> partyAddonSettings = new HashMap<>();

    public PartySavedData() {
    }

    private PartySavedData(
            List<Party> storedParties,
            Map<String, Map<String, String>> storedPersonalSettings,
            Map<String, Map<String, String>> storedPartySettings) {
        // If two stored parties share an id, the later one in the list replaces the earlier.
        storedParties.forEach(party -> parties.put(party.id(), party));
        deserializeOwners(storedPersonalSettings, personalAddonSettings);
        deserializeOwners(storedPartySettings, partyAddonSettings);
    }

    public Map<UUID, Party> parties() {
        return parties;
    }

    Map<UUID, Map<String, String>> personalAddonSettings() {
        return personalAddonSettings;
    }

    Map<UUID, Map<String, String>> partyAddonSettings() {
        return partyAddonSettings;
    }

    private static Map<String, Map<String, String>> serializeOwners(Map<UUID, Map<String, String>> settings) {
        Map<String, Map<String, String>> serialized = new LinkedHashMap<>();
        // Owner UUIDs become strings and each value map is copied, so the encoded form does not
        // change if the live maps change later.
        settings.forEach((owner, values) -> serialized.put(owner.toString(), Map.copyOf(values)));
        return Map.copyOf(serialized);
    }

    private static void deserializeOwners(
            Map<String, Map<String, String>> serialized,
            Map<UUID, Map<String, String>> target) {
        serialized.forEach((owner, values) -> {
            try {
                // Values are copied into a mutable LinkedHashMap so loaded settings can be edited
                // later.
                target.put(UUID.fromString(owner), new LinkedHashMap<>(values));
            } catch (IllegalArgumentException ignored) {
                // entries with a malformed owner id are skipped
            }
        });
    }
}
