/*
 * Keeps the client's party HUD and inventory button preferences in static fields, reads them
 * lazily from a properties file in the game's config directory, and rewrites the whole file after
 * each change. Each public and package-level method calls ensureLoaded first, so the first access
 * of any kind reads the file exactly once. Sizes and intensities are held as indexes into fixed
 * percentage tables, while the file stores the percentages themselves. Party member lists are
 * ordered by sortedMembers, previewMembers or manualMembers, and the manual order is a persisted
 * UUID list that syncManualOrder keeps in step with the party. The "Live" methods change positions
 * without writing, and a matching save method persists them afterwards.
 */
package dev.garnevel.client;

import dev.garnevel.GarneVel;
import dev.garnevel.network.PartyMemberSnapshot;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;

public final class PartyHudSettings {
    /**
     * Fifteen steps from 10 to 150 percent; index 9, the DEFAULT_SCALE_INDEX, holds 100, so
     * scale() returns 1.0 until the user changes it.
     */
    private static final int[] SCALE_PERCENTAGES = {10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 110, 120, 130, 140, 150};
    /**
     * Sixteen steps from 50 to 200 percent; index 5 holds 100, which is the starting index used
     * here and by resetInventoryButton.
     */
    private static final int[] INVENTORY_BUTTON_SCALE_PERCENTAGES = {50, 60, 70, 80, 90, 100, 110, 120, 130, 140, 150, 160, 170, 180, 190, 200};
    /**
     * Ten steps from 10 to 100; the locator intensity index also starts at DEFAULT_SCALE_INDEX,
     * and index 9 in this table is 100.
     */
    private static final int[] MEMBER_LOCATOR_INTENSITIES = {10, 20, 30, 40, 50, 60, 70, 80, 90, 100};
    private static final int DEFAULT_SCALE_INDEX = 9;
    private static final int DEFAULT_HUD_POSITION_X = 10;
    private static final int DEFAULT_HUD_POSITION_Y = 8;
    private static final int DEFAULT_INVENTORY_BUTTON_OFFSET_X = 24;
    private static final int DEFAULT_INVENTORY_BUTTON_OFFSET_Y = 0;
    /**
     * Set only by setHudStyleId or by loading; loading falls back to the default style when
     * requireId throws IllegalArgumentException.
     */
    private static String hudStyleId = PartyHudRegistry.DEFAULT_STYLE;

    public static String hudStyleId() {
        ensureLoaded();
        return hudStyleId;
    }

    public static void setHudStyleId(String id) {
        // requireId runs before anything is loaded or saved, so if it throws, neither the field
        // nor the file changes.
        PartyHudRegistry.requireId(id);
        ensureLoaded();
        hudStyleId = id;
        save();
    }
    /**
     * Set to true by the first ensureLoaded call, whether or not the file exists or reads
     * successfully, so the file is read at most once per session.
     */
    private static boolean loaded;
    private static int scaleIndex = DEFAULT_SCALE_INDEX;
    private static boolean showFaces = true;
    private static boolean showLegend = true;
    private static boolean showHunger = true;
    private static boolean showLevel = true;
    private static boolean showOfflinePlayers = true;
    private static MemberLocatorMode memberLocatorMode = MemberLocatorMode.OFF;
    private static int memberLocatorIntensityIndex = DEFAULT_SCALE_INDEX;
    private static SortMode sortMode = SortMode.PARTY_ORDER;
    private static ColorMode colorMode = ColorMode.STANDARD;
    private static HudLayout hudLayout = HudLayout.HORIZONTAL;
    /**
     * Player UUIDs in manual display order, saved as one comma-joined property; the list object is
     * final and is only edited in place.
     */
    private static final List<UUID> manualOrder = new ArrayList<>();
    private static int positionX = DEFAULT_HUD_POSITION_X;
    private static int positionY = DEFAULT_HUD_POSITION_Y;
    /**
     * Index 5 maps to 100 in INVENTORY_BUTTON_SCALE_PERCENTAGES.
     */
    private static int inventoryButtonScaleIndex = 5;
    private static boolean showInventoryButton = true;
    private static InventoryButtonIcon inventoryButtonIcon = InventoryButtonIcon.ADVENTURERS;
    private static int inventoryButtonOffsetX = DEFAULT_INVENTORY_BUTTON_OFFSET_X;
    private static int inventoryButtonOffsetY = DEFAULT_INVENTORY_BUTTON_OFFSET_Y;

    private PartyHudSettings() {
    }

    public static float scale() {
        ensureLoaded();
        // Converts the stored percentage to a multiplier, for example index 4 gives 50 / 100 =
        // 0.5F.
        return SCALE_PERCENTAGES[scaleIndex] / 100.0F;
    }

    public static int scalePercentage() {
        ensureLoaded();
        return SCALE_PERCENTAGES[scaleIndex];
    }

    public static boolean showFaces() {
        ensureLoaded();
        return showFaces;
    }

    public static boolean showLegend() {
        ensureLoaded();
        return showLegend;
    }

    public static boolean showHunger() {
        ensureLoaded();
        return showHunger;
    }

    public static boolean showLevel() {
        ensureLoaded();
        return showLevel;
    }

    public static boolean showOfflinePlayers() {
        ensureLoaded();
        return showOfflinePlayers;
    }

    public static MemberLocatorMode memberLocatorMode() {
        ensureLoaded();
        return memberLocatorMode;
    }

    public static int memberLocatorIntensityPercentage() {
        ensureLoaded();
        return MEMBER_LOCATOR_INTENSITIES[memberLocatorIntensityIndex];
    }

    public static SortMode sortMode() {
        ensureLoaded();
        return sortMode;
    }

    public static ColorMode colorMode() {
        ensureLoaded();
        return colorMode;
    }

    public static HudLayout hudLayout() {
        ensureLoaded();
        return hudLayout;
    }

    public static int positionX() {
        ensureLoaded();
        return positionX;
    }

    public static int positionY() {
        ensureLoaded();
        return positionY;
    }

    public static int inventoryButtonScalePercentage() {
        ensureLoaded();
        return INVENTORY_BUTTON_SCALE_PERCENTAGES[inventoryButtonScaleIndex];
    }

    public static boolean showInventoryButton() {
        ensureLoaded();
        return showInventoryButton;
    }

    public static InventoryButtonIcon inventoryButtonIcon() {
        ensureLoaded();
        return inventoryButtonIcon;
    }

    public static int inventoryButtonOffsetX() {
        ensureLoaded();
        return inventoryButtonOffsetX;
    }

    public static int inventoryButtonOffsetY() {
        ensureLoaded();
        return inventoryButtonOffsetY;
    }

    public static void cycleScale() {
        ensureLoaded();
        // Wraps around: from index 14 (150 percent) the next step is index 0 (10 percent).
        scaleIndex = (scaleIndex + 1) % SCALE_PERCENTAGES.length;
        save();
    }

    public static void adjustScale(int direction) {
        ensureLoaded();
        // Only the sign of direction matters, so the index moves by at most one and is clamped to
        // the table; adjustScale(-5) at index 0 stays at 0.
        scaleIndex = Math.max(0, Math.min(
                SCALE_PERCENTAGES.length - 1, scaleIndex + Integer.signum(direction)));
        save();
    }

    public static void toggleFaces() {
        ensureLoaded();
        showFaces = !showFaces;
        save();
    }

    public static void toggleLegend() {
        ensureLoaded();
        showLegend = !showLegend;
        save();
    }

    public static void toggleHunger() {
        ensureLoaded();
        showHunger = !showHunger;
        save();
    }

    public static void toggleLevel() {
        ensureLoaded();
        showLevel = !showLevel;
        save();
    }

    public static void toggleOfflinePlayers() {
        ensureLoaded();
        showOfflinePlayers = !showOfflinePlayers;
        save();
    }

    public static void cycleMemberLocatorMode() {
        ensureLoaded();
        // next() wraps, so the last mode returns to OFF.
        memberLocatorMode = memberLocatorMode.next();
        save();
    }

    public static void cycleMemberLocatorIntensity() {
        ensureLoaded();
        // Wraps from 100 percent back to 10 percent.
        memberLocatorIntensityIndex = (memberLocatorIntensityIndex + 1)
                % MEMBER_LOCATOR_INTENSITIES.length;
        save();
    }

    public static void cycleSortMode() {
        ensureLoaded();
        sortMode = sortMode.next();
        save();
    }

    public static void cycleColorMode() {
        ensureLoaded();
        colorMode = colorMode.next();
        save();
    }

    public static void toggleHudLayout() {
        ensureLoaded();
        // HudLayout has no next() method, so the two values are swapped directly here.
        hudLayout = hudLayout == HudLayout.HORIZONTAL
                ? HudLayout.VERTICAL
                : HudLayout.HORIZONTAL;
        save();
    }

    public static List<PartyMemberSnapshot> sortedMembers(
            List<PartyMemberSnapshot> members) {
        ensureLoaded();
        // The filtered list is a new mutable ArrayList, so sorting below never touches the
        // caller's list.
        List<PartyMemberSnapshot> result = members.stream()
                .filter(member -> showOfflinePlayers || member.online())
                .collect(Collectors.toCollection(ArrayList::new));
        switch (sortMode) {
            // List.sort is stable, so members with equal keys keep their incoming order in every
            // mode.
            case PARTY_ORDER -> result.sort(Comparator.comparingInt(
                    PartyMemberSnapshot::colorIndex));
            // Sorts by the declaration order of the role enum, lowest ordinal first.
            case LEADER_FIRST -> result.sort(Comparator.comparingInt(
                    member -> member.role().ordinal()));
            case NAME -> result.sort(Comparator.comparing(
                    PartyMemberSnapshot::name, String.CASE_INSENSITIVE_ORDER));
            // Online members come first because false sorts before true; then the lowest health
            // fraction leads. For example, 5 of 20 (0.25) precedes 18 of 20 (0.9). A non-positive
            // maxHealth counts as 1.0, which avoids division by zero and places that member with
            // the healthy ones.
            case LOW_HEALTH_FIRST -> result.sort(Comparator
                    .comparing((PartyMemberSnapshot member) -> !member.online())
                    .thenComparingDouble(member ->
                            member.maxHealth() <= 0.0F
                                    ? 1.0
                                    : member.health() / member.maxHealth()));
            case MANUAL -> {
                // Synced against the unfiltered list, so hidden offline members keep their manual
                // slots and are not dropped from the saved order.
                syncManualOrder(members);
                result.sort(Comparator.comparingInt(
                        member -> manualIndex(member.playerId())));
            }
        }
        // Returns an unmodifiable copy; List.copyOf throws NullPointerException if any element is
        // null.
        return List.copyOf(result);
    }

    /**
     * Unlike sortedMembers, keeps offline members and never calls syncManualOrder, so building a
     * preview cannot change or save the manual order.
     */
    static List<PartyMemberSnapshot> previewMembers(
            List<PartyMemberSnapshot> members) {
        ensureLoaded();
        List<PartyMemberSnapshot> result = new ArrayList<>(members);
        switch (sortMode) {
            // The preview does not touch the stored manual order, so it falls back to party order.
            case PARTY_ORDER, MANUAL -> result.sort(Comparator.comparingInt(
                    PartyMemberSnapshot::colorIndex));
            case LEADER_FIRST -> result.sort(Comparator.comparingInt(
                    member -> member.role().ordinal()));
            case NAME -> result.sort(Comparator.comparing(
                    PartyMemberSnapshot::name, String.CASE_INSENSITIVE_ORDER));
            case LOW_HEALTH_FIRST -> result.sort(Comparator
                    .comparing((PartyMemberSnapshot member) -> !member.online())
                    .thenComparingDouble(member ->
                            member.maxHealth() <= 0.0F
                                    ? 1.0
                                    : member.health() / member.maxHealth()));
        }
        return List.copyOf(result);
    }

    public static void moveMember(UUID playerId, int direction,
                                  List<PartyMemberSnapshot> members) {
        ensureLoaded();
        syncManualOrder(members);
        // syncManualOrder has just added every member, so indexOf returns -1 only when playerId is
        // not one of the given members.
        int index = manualOrder.indexOf(playerId);
        // The target is clamped to the list bounds; with three entries, moving index 2 by +1 gives
        // target 2, and the early return below skips the swap.
        int target = Math.max(0, Math.min(
                manualOrder.size() - 1, index + direction));
        // Exits without saving when the player is unknown or already at the edge; syncManualOrder
        // may still have saved a membership change before this point.
        if (index < 0 || index == target) return;
        Collections.swap(manualOrder, index, target);
        // A successful move switches sorting to MANUAL so the rearranged order is shown at once.
        sortMode = SortMode.MANUAL;
        save();
    }

    public static List<PartyMemberSnapshot> manualMembers(
            List<PartyMemberSnapshot> members) {
        ensureLoaded();
        syncManualOrder(members);
        // Includes offline members in their manual positions, unlike sortedMembers, which filters
        // them when offline players are hidden.
        List<PartyMemberSnapshot> result = new ArrayList<>(members);
        result.sort(Comparator.comparingInt(
                member -> manualIndex(member.playerId())));
        return List.copyOf(result);
    }

    public static void move(int deltaX, int deltaY) {
        ensureLoaded();
        // Positions are clamped only at zero; there is no upper bound here.
        positionX = Math.max(0, positionX + deltaX);
        positionY = Math.max(0, positionY + deltaY);
        save();
    }

    public static void resetPosition() {
        ensureLoaded();
        positionX = DEFAULT_HUD_POSITION_X;
        positionY = DEFAULT_HUD_POSITION_Y;
        save();
    }

    /**
     * Restores only scale, layout and position; style, toggles, sort, colour and locator settings
     * are left as they are.
     */
    public static void resetHudLayout() {
        ensureLoaded();
        scaleIndex = DEFAULT_SCALE_INDEX;
        hudLayout = HudLayout.HORIZONTAL;
        positionX = DEFAULT_HUD_POSITION_X;
        positionY = DEFAULT_HUD_POSITION_Y;
        save();
    }

    /**
     * Updates memory only, with the same zero clamp as move; the value reaches the file only when
     * saveHudPosition or another saving method runs afterwards.
     */
    static void setHudPositionLive(int x, int y) {
        ensureLoaded();
        positionX = Math.max(0, x);
        positionY = Math.max(0, y);
    }

    /**
     * Persists the whole settings set, including any position set through setHudPositionLive.
     */
    static void saveHudPosition() {
        ensureLoaded();
        save();
    }

    public static void cycleInventoryButtonScale() {
        ensureLoaded();
        inventoryButtonScaleIndex = (inventoryButtonScaleIndex + 1)
                % INVENTORY_BUTTON_SCALE_PERCENTAGES.length;
        save();
    }

    public static void toggleInventoryButton() {
        ensureLoaded();
        showInventoryButton = !showInventoryButton;
        save();
    }

    public static void cycleInventoryButtonIcon() {
        ensureLoaded();
        inventoryButtonIcon = inventoryButtonIcon.next();
        save();
    }

    public static void adjustInventoryButtonScale(int direction) {
        ensureLoaded();
        inventoryButtonScaleIndex = Math.max(0, Math.min(
                INVENTORY_BUTTON_SCALE_PERCENTAGES.length - 1,
                inventoryButtonScaleIndex + Integer.signum(direction)));
        save();
    }

    public static void moveInventoryButton(int deltaX, int deltaY) {
        ensureLoaded();
        // Each offset is clamped independently to -500..500, for example 490 plus 20 becomes 500.
        inventoryButtonOffsetX = clampInventoryButtonOffset(
                inventoryButtonOffsetX + deltaX);
        inventoryButtonOffsetY = clampInventoryButtonOffset(
                inventoryButtonOffsetY + deltaY);
        save();
    }

    /**
     * Same clamping as moveInventoryButton but without writing; saveInventoryButton persists the
     * result.
     */
    static void moveInventoryButtonLive(int deltaX, int deltaY) {
        ensureLoaded();
        inventoryButtonOffsetX = clampInventoryButtonOffset(
                inventoryButtonOffsetX + deltaX);
        inventoryButtonOffsetY = clampInventoryButtonOffset(
                inventoryButtonOffsetY + deltaY);
    }

    static void saveInventoryButton() {
        ensureLoaded();
        save();
    }

    public static void resetInventoryButton() {
        ensureLoaded();
        // Index 5 corresponds to 100 percent.
        inventoryButtonScaleIndex = 5;
        inventoryButtonOffsetX = DEFAULT_INVENTORY_BUTTON_OFFSET_X;
        inventoryButtonOffsetY = DEFAULT_INVENTORY_BUTTON_OFFSET_Y;
        save();
    }

    private static void ensureLoaded() {
        // The flag is set before the file is checked, so a missing file or a failed read leaves
        // the field defaults in place and is not retried.
        if (loaded) return;
        loaded = true;
        Path file = settingsFile();
        if (!Files.isRegularFile(file)) return;

        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            properties.load(reader);
            // A missing key is passed to requireId as the default style; a stored id that
            // requireId rejects also falls back to the default.
            try { hudStyleId = PartyHudRegistry.requireId(properties.getProperty("hud_style", PartyHudRegistry.DEFAULT_STYLE)); } catch (IllegalArgumentException invalidStyle) { hudStyleId = PartyHudRegistry.DEFAULT_STYLE; }
            // The file stores a percentage, so it is matched against the table; a value not in the
            // table, such as 105, leaves scaleIndex unchanged.
            int percentage = intProperty(properties, "scale", 100);
            for (int index = 0; index < SCALE_PERCENTAGES.length; index++) {
                if (SCALE_PERCENTAGES[index] == percentage) {
                    scaleIndex = index;
                    break;
                }
            }
            // parseBoolean returns true only for "true" in any letter case, so a misspelled value
            // turns the option off rather than falling back to its default.
            showFaces = Boolean.parseBoolean(properties.getProperty("show_faces", "true"));
            showLegend = Boolean.parseBoolean(properties.getProperty("show_legend", "true"));
            showHunger = Boolean.parseBoolean(properties.getProperty("show_hunger", "true"));
            showLevel = Boolean.parseBoolean(properties.getProperty("show_level", "true"));
            showOfflinePlayers = Boolean.parseBoolean(properties.getProperty("show_offline_players", "true"));
            try {
                // valueOf needs the exact constant name, so lowercase text or an unknown mode
                // falls back to OFF.
                memberLocatorMode = MemberLocatorMode.valueOf(properties.getProperty(
                        "member_locator_mode", MemberLocatorMode.OFF.name()));
            } catch (IllegalArgumentException ignored) {
                memberLocatorMode = MemberLocatorMode.OFF;
            }
            int memberLocatorIntensity = intProperty(
                    properties, "member_locator_intensity", 100);
            for (int index = 0; index < MEMBER_LOCATOR_INTENSITIES.length; index++) {
                if (MEMBER_LOCATOR_INTENSITIES[index] == memberLocatorIntensity) {
                    memberLocatorIntensityIndex = index;
                    break;
                }
            }
            try {
                sortMode = SortMode.valueOf(properties.getProperty(
                        "sort_mode", SortMode.PARTY_ORDER.name()));
            } catch (IllegalArgumentException ignored) {
                sortMode = SortMode.PARTY_ORDER;
            }
            try {
                colorMode = ColorMode.valueOf(properties.getProperty(
                        "color_mode", ColorMode.STANDARD.name()));
            } catch (IllegalArgumentException ignored) {
                colorMode = ColorMode.STANDARD;
            }
            try {
                hudLayout = HudLayout.valueOf(properties.getProperty(
                        "hud_layout", HudLayout.HORIZONTAL.name()));
            } catch (IllegalArgumentException ignored) {
                hudLayout = HudLayout.HORIZONTAL;
            }
            // Splitting an absent or empty property yields one empty string, which the blank check
            // skips; malformed UUIDs are skipped one by one without discarding the rest.
            manualOrder.clear();
            for (String value : properties.getProperty("manual_order", "").split(",")) {
                try {
                    if (!value.isBlank()) manualOrder.add(UUID.fromString(value));
                } catch (IllegalArgumentException ignored) {
                }
            }
            // Negative stored positions are raised to 0, matching the clamp used by move.
            positionX = Math.max(0, intProperty(properties, "position_x",
                    DEFAULT_HUD_POSITION_X));
            positionY = Math.max(0, intProperty(properties, "position_y",
                    DEFAULT_HUD_POSITION_Y));
            int inventoryButtonPercentage = intProperty(
                    properties, "inventory_button_scale", 100);
            for (int index = 0; index < INVENTORY_BUTTON_SCALE_PERCENTAGES.length; index++) {
                if (INVENTORY_BUTTON_SCALE_PERCENTAGES[index] == inventoryButtonPercentage) {
                    inventoryButtonScaleIndex = index;
                    break;
                }
            }
            showInventoryButton = Boolean.parseBoolean(
                    properties.getProperty("inventory_button_visible", "true"));
            try {
                inventoryButtonIcon = InventoryButtonIcon.valueOf(properties.getProperty(
                        "inventory_button_icon", InventoryButtonIcon.ADVENTURERS.name()));
            } catch (IllegalArgumentException ignored) {
                inventoryButtonIcon = InventoryButtonIcon.ADVENTURERS;
            }
            // Stored offsets are clamped to -500..500 just as during moves, so hand-edited
            // extremes cannot place the button further out.
            inventoryButtonOffsetX = clampInventoryButtonOffset(intProperty(
                    properties, "inventory_button_offset_x",
                    DEFAULT_INVENTORY_BUTTON_OFFSET_X));
            inventoryButtonOffsetY = clampInventoryButtonOffset(intProperty(
                    properties, "inventory_button_offset_y",
                    DEFAULT_INVENTORY_BUTTON_OFFSET_Y));
        } catch (IOException exception) {
            // Fields assigned before the failure keep their loaded values; the rest keep their
            // defaults.
            GarneVel.LOGGER.warn("Could not load Better Party HUD settings", exception);
        }
    }

    private static void save() {
        // Every key is written on each save, so the file always holds the complete current state
        // rather than only the changed value.
        Path file = settingsFile();
        Properties properties = new Properties();
        properties.setProperty("hud_style", hudStyleId);
        properties.setProperty("scale", Integer.toString(SCALE_PERCENTAGES[scaleIndex]));
        properties.setProperty("show_faces", Boolean.toString(showFaces));
        properties.setProperty("show_legend", Boolean.toString(showLegend));
        properties.setProperty("show_hunger", Boolean.toString(showHunger));
        properties.setProperty("show_level", Boolean.toString(showLevel));
        properties.setProperty("show_offline_players",
                Boolean.toString(showOfflinePlayers));
        properties.setProperty("member_locator_mode", memberLocatorMode.name());
        properties.setProperty("member_locator_intensity",
                Integer.toString(MEMBER_LOCATOR_INTENSITIES[memberLocatorIntensityIndex]));
        properties.setProperty("sort_mode", sortMode.name());
        properties.setProperty("color_mode", colorMode.name());
        properties.setProperty("hud_layout", hudLayout.name());
        properties.setProperty("manual_order",
                manualOrder.stream().map(UUID::toString)
                        .collect(Collectors.joining(",")));
        properties.setProperty("position_x", Integer.toString(positionX));
        properties.setProperty("position_y", Integer.toString(positionY));
        properties.setProperty("inventory_button_scale",
                Integer.toString(INVENTORY_BUTTON_SCALE_PERCENTAGES[inventoryButtonScaleIndex]));
        properties.setProperty("inventory_button_visible",
                Boolean.toString(showInventoryButton));
        properties.setProperty("inventory_button_icon", inventoryButtonIcon.name());
        properties.setProperty("inventory_button_offset_x",
                Integer.toString(inventoryButtonOffsetX));
        properties.setProperty("inventory_button_offset_y",
                Integer.toString(inventoryButtonOffsetY));
        try {
            // Creates the config directory when missing; any IOException is logged, and the
            // in-memory values stay as they are.
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                properties.store(writer, "Better Party HUD settings");
            }
        } catch (IOException exception) {
            GarneVel.LOGGER.warn("Could not save Better Party HUD settings", exception);
        }
    }

    private static Path settingsFile() {
        // Resolves against the game directory each time, so Minecraft.getInstance() must be
        // available whenever settings are loaded or saved.
        return Minecraft.getInstance().gameDirectory.toPath()
                .resolve("config").resolve("better_party-hud.properties");
    }

    public enum SortMode {
        PARTY_ORDER, LEADER_FIRST, NAME, LOW_HEALTH_FIRST, MANUAL;

        /**
         * Wraps from the last constant back to the first, so cycling MANUAL returns to
         * PARTY_ORDER.
         */
        private SortMode next() {
            SortMode[] values = values();
            return values[(ordinal() + 1) % values.length];
        }

        public String translationKey() {
            // Locale.ROOT keeps lowercasing independent of the user's locale; for example
            // LOW_HEALTH_FIRST gives better_party.hud.sort.low_health_first.
            return "better_party.hud.sort." + name().toLowerCase(Locale.ROOT);
        }
    }

    public enum MemberLocatorMode {
        OFF, DOT, HEAD, OUTLINE;

        private MemberLocatorMode next() {
            // Cycling from OUTLINE wraps back to OFF.
            MemberLocatorMode[] values = values();
            return values[(ordinal() + 1) % values.length];
        }

        public String translationKey() {
            return "better_party.hud.locator." + name().toLowerCase(Locale.ROOT);
        }
    }

    public enum ColorMode {
        STANDARD, RED_GREEN, BLUE_YELLOW, HIGH_CONTRAST;

        private ColorMode next() {
            // Cycling from HIGH_CONTRAST wraps back to STANDARD.
            ColorMode[] values = values();
            return values[(ordinal() + 1) % values.length];
        }

        public String translationKey() {
            return "better_party.hud.color." + name().toLowerCase(Locale.ROOT);
        }
    }

    public enum InventoryButtonIcon {
        ADVENTURERS, GREEN_PARTY;

        private InventoryButtonIcon next() {
            // With two constants this alternates between ADVENTURERS and GREEN_PARTY.
            InventoryButtonIcon[] values = values();
            return values[(ordinal() + 1) % values.length];
        }

        public String translationKey() {
            return "better_party.inventory.icon." + name().toLowerCase(Locale.ROOT);
        }
    }

    public enum HudLayout {
        HORIZONTAL, VERTICAL;

        public String translationKey() {
            // For example VERTICAL gives better_party.hud.layout.vertical.
            return "better_party.hud.layout." + name().toLowerCase(Locale.ROOT);
        }
    }

    // Drops players who left the party and appends new ones; saves only when the order changed.
    private static void syncManualOrder(List<PartyMemberSnapshot> members) {
        // New members are appended in the order of the given list, so the first sync with an empty
        // order simply copies the incoming order; the contains check keeps any UUID from appearing
        // twice.
        Set<UUID> currentMembers = new HashSet<>();
        members.forEach(member -> currentMembers.add(member.playerId()));
        boolean changed = manualOrder.removeIf(
                playerId -> !currentMembers.contains(playerId));
        for (PartyMemberSnapshot member : members) {
            if (!manualOrder.contains(member.playerId())) {
                manualOrder.add(member.playerId());
                changed = true;
            }
        }
        if (changed) save();
    }

    private static int intProperty(Properties properties, String key, int fallback) {
        try {
            // The value is trimmed before parsing, so " 120 " reads as 120; an absent key parses
            // the fallback and an unparseable value logs a warning and returns the fallback.
            return Integer.parseInt(properties.getProperty(key, Integer.toString(fallback)).trim());
        } catch (NumberFormatException exception) {
            GarneVel.LOGGER.warn("Ignoring invalid integer in Better Party HUD setting {}", key);
            return fallback;
        }
    }

    private static int manualIndex(UUID playerId) {
        int index = manualOrder.indexOf(playerId);
        // An unknown id maps to Integer.MAX_VALUE and sorts after every known member; callers sync
        // first, so every member passed to them is found.
        return index < 0 ? Integer.MAX_VALUE : index;
    }

    private static int clampInventoryButtonOffset(int value) {
        // Limits each button offset to -500..500 for loading, moving and live dragging alike.
        return Math.max(-500, Math.min(500, value));
    }
}
