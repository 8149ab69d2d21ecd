/*
 * Checks the client party HUD and its settings screens through an example host that reports what
 * the HUD draws as text lines of colours, sizes and labels. PartyHudSettings keeps its values in
 * static state and loads them from a properties file only once. To imitate a fresh client, start
 * and reload clear its private loaded flag by reflection, and an after-each hook restores the
 * defaults for later tests in the same JVM. The helpers are public and static so other tests can
 * reuse them.
 */
package dev.garnevel.client;

import static org.junit.jupiter.api.Assertions.*;

import dev.garnevel.api.v1.client.GarneVelClientApi;
import dev.garnevel.example.ExampleHost;
import java.lang.reflect.Field;
import java.nio.file.*;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

public class PartyHudTest {
    /** Zed leads, Amy joins: name order differs from party order. */
    public static final String[] PARTY = {"join Zed", "join Amy", "Zed /party invite Amy", "Amy /party accept", "tick 20"};
    @TempDir
    Path run;

    /** A client start: the HUD settings are read from run's file again; text null keeps the file as it is. */
    public static ExampleHost start(Path run, String text, String... lines) throws Exception {
        // Printed output is discarded; tests read results from the return value of host.run
        // instead.
        ExampleHost host = new ExampleHost(run, line -> { });
        reload(text);
        for (String line : lines) host.run(line);
        return host;
    }

    /** As a new JVM would: defaults first, then the file's text. */
    public static void reload(String text) throws Exception {
        Path file = file();
        Files.createDirectories(file.getParent());
        Field loaded = PartyHudSettings.class.getDeclaredField("loaded");
        loaded.setAccessible(true);
        // The array is built before the loop, so with null the file's current text is read before
        // the first pass empties it. The first pass loads an empty file to reset every value to
        // its default, and the second loads the requested text over those defaults.
        for (String content : new String[] {"", text == null ? Files.readString(file) : text}) {
            Files.writeString(file, content);
            // Clearing the flag makes the next scale() call read the file again instead of keeping
            // the values already loaded.
            loaded.setBoolean(null, false);
            PartyHudSettings.scale();
        }
    }

    static Path file() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("config/better_party-hud.properties");
    }

    /** Later tests in this JVM start from the defaults. */
    @AfterEach
    void defaults() throws Exception {
        // Writes the defaults to the file as well as loading them.
        reload("");
    }

    public static String hud(ExampleHost host) {
        return String.join("\n", host.run("hud"));
    }

    /**
     * With PvP on, Zed's hit leaves Amy at 18 of 20, and both rows show level 2. The bar widths
     * keep the ratio of armor 10/20 to food 5/20, 77 against 39. Default sorting keeps party
     * order, so Zed comes first even though his name sorts later.
     */
    @Test
    void hudShowsNamesHealthArmorHungerLevelAndOfflineInBothLayouts() throws Exception {
        ExampleHost host = start(run, "", PARTY);
        ServerPlayer amy = host.server().getPlayerList().getPlayerByName("Amy");
        amy.setArmorValue(10);
        amy.getFoodData().setFoodLevel(5);
        host.run("Zed /party pvp");
        host.run("hit Zed Amy");
        host.run("orb Amy 50");
        host.run("tick 20");
        String hud = hud(host);
        assertTrue(hud.contains("PARTY · ZED  2/8"), hud);
        assertTrue(hud.contains("HEALTH") && hud.contains("ARMOR") && hud.contains("FOOD"), hud);
        assertTrue(hud.contains("Lv. 2 Amy") && hud.contains("18/20") && hud.contains("Lv. 2 Zed"), hud);
        assertTrue(hud.contains("77x5 #FF8FA9C4") && hud.contains("39x5 #FFE59C2E"), hud); // armor 10/20, food 5/20
        assertTrue(hud.indexOf("Zed") < hud.indexOf("Amy"), hud);
        PartyHudSettings.toggleHudLayout();
        hud = hud(host);
        // The vertical layout draws 72-pixel tiles with a face. After Amy quits, her row turns to
        // the offline colours and drops her health.
        assertTrue(hud.contains("72x72 #DE211B1B") && hud.contains("face 114,44 28x28"), hud);
        host.run("quit Amy");
        host.run("tick 20");
        hud = hud(host);
        assertTrue(hud.contains("#FF777B84 Amy (offli") && hud.contains("#FF707070"), hud);
        assertFalse(hud.contains("18/20"), hud);
    }

    @Test
    void settingsScreenChangesTheHudAndIsReadBackAtTheNextStart() throws Exception {
        ExampleHost host = start(run, "", PARTY);
        host.run("key");
        host.run("click HUD settings");
        // Sorting is clicked twice to step past one mode to Name; every other label is clicked
        // once, switching it off or to its alternative.
        for (String label : List.of("Legend", "Faces", "Hunger", "Level", "Offline", "Sorting", "Sorting", "Colors", "Inventory button"))
            assertEquals(List.of("clicked"), host.run("click " + label));
        List<String> labels = List.of("Legend: Off", "Faces: Off", "Hunger: Off", "Level: Off", "Offline: Hidden",
                "Sorting: Name", "Colors: Red-green", "Inventory button: Off");
        assertTrue(labels(host).containsAll(labels), labels(host).toString());
        // Two presses close the settings screen and then the menu. The HUD then uses the red-green
        // colours, puts Amy first by name and leaves out the hidden parts.
        host.run("press 256");
        host.run("press 256");
        String hud = hud(host);
        assertTrue(hud.contains("#FFE69F00 Zed") && hud.contains("#FFCC79A7") && hud.indexOf("Amy") < hud.indexOf("Zed"), hud);
        assertFalse(hud.contains("HEALTH") || hud.contains("face") || hud.contains("Lv.") || hud.contains("#FFF0E442"), hud);
        // With the inventory button off, the inventory screen lists no Party button.
        host.run("inventory");
        assertEquals(List.of("screen InventoryScreen"), host.run("screen"));
        host.run("quit Amy");
        host.run("tick 20");
        assertFalse(hud(host).contains("Amy"));

        // A restart with null text keeps the file, so every changed label is read back from it.
        host = start(run, null, "join Zed", "key", "click HUD settings");
        assertTrue(labels(host).containsAll(labels), labels(host).toString());
    }

    public static List<String> labels(ExampleHost host) {
        return host.run("screen").stream().map(line -> line.replaceFirst("^#\\d+ ", "")).toList();
    }

    @Test
    void positionEditorMovesScalesSwitchesLayoutAndPreviewAndSavesOnClose() throws Exception {
        ExampleHost host = start(run, "", PARTY);
        host.run("key");
        host.run("click HUD settings");
        host.run("click Edit HUD layout");
        assertEquals(List.of(), host.run("hud")); // the live HUD steps aside while editing
        // The scripted drag, key presses and scroll leave the preview at 80% scale, vertical
        // layout and two members.
        for (String line : List.of("drag 20 20 120 70", "press 262", "press 264 1", "scroll -1", "press 45", "press 86", "press 50"))
            host.run(line);
        assertTrue(host.run("screen").contains("  Scale: 80% | Layout: Vertical | Preview: 2 members"));
        // Key 69 leaves the editor for the settings screen and writes the new position, scale and
        // layout to the file.
        host.run("press 69");
        assertEquals("screen PartyHudSettingsScreen", host.run("screen").get(0));
        String saved = Files.readString(file());
        for (String entry : List.of("position_x=111", "position_y=63", "scale=80", "hud_layout=VERTICAL"))
            assertTrue(saved.contains(entry), saved);
        host.run("click Edit HUD layout");
        // Key 82 restores position 10,8, scale 100 and horizontal layout, which are saved again on
        // leaving.
        host.run("press 82");
        host.run("press 69");
        saved = Files.readString(file());
        for (String entry : List.of("position_x=10", "position_y=8", "scale=100", "hud_layout=HORIZONTAL"))
            assertTrue(saved.contains(entry), saved);
    }

    @Test
    void manualOrderAndARegisteredStyleChangeTheHud() throws Exception {
        // The style registry outlives each test, so the banner style is added only if no earlier
        // test in this JVM added it. Its renderer writes BANNER followed by the member count.
        if (GarneVelClientApi.hudStyles().stream().noneMatch(style -> style.id().equals("cli_b:banner")))
            GarneVelClientApi.registerHudStyle("cli_b:banner", Component.literal("Banner"), (context, canvas) ->
                    canvas.text(Component.literal("BANNER " + context.members().size()), 0, 0, -1, false));
        ExampleHost host = start(run, "", PARTY);
        host.run("key");
        host.run("click HUD settings");
        host.run("click Manual member order");
        host.run("click #1"); // Zed down
        List<String> screen = host.run("screen");
        assertTrue(screen.indexOf("  Amy (Member)") < screen.indexOf("  Zed (Leader)"), screen.toString());
        // Bob joins while the manual-order screen is open.
        for (String line : List.of("join Bob", "Zed /party invite Bob", "Bob /party accept", "tick 20"))
            host.run(line);
        assertTrue(host.run("screen").containsAll(List.of("#5 Down", "#6 Back", "  Bob (Member)"))); // the new row gets buttons
        host.run("press 256");
        // Reordering by hand switches sorting to Manual.
        assertTrue(labels(host).contains("Sorting: Manual"));
        String hud = hud(host);
        assertTrue(hud.indexOf("Amy") < hud.indexOf("Zed"), hud);

        host.run("click Styles");
        assertEquals("screen PartyHudStylesScreen", host.run("screen").get(0));
        host.run("click Banner");
        assertTrue(labels(host).contains("> Banner"));
        host.run("press 256");
        host.run("press 256");
        hud = hud(host);
        // The selected style replaces the default drawing entirely: the count reads 3 after Bob's
        // join, and no member name appears.
        assertTrue(hud.contains("BANNER 3") && !hud.contains("Zed"), hud);
        assertTrue(Files.readString(file()).contains("hud_style=cli_b\\:banner"));
    }

    @Test
    void inventoryButtonOpensThePartyMenuAndItsEditorMovesScalesHidesAndSaves() throws Exception {
        ExampleHost host = start(run, "", "join Zed", "inventory");
        // By default the inventory screen shows a Party button, and it opens the menu.
        assertEquals(List.of("screen InventoryScreen", "#0 Party"), host.run("screen"));
        host.run("click Party");
        assertEquals("screen PartyScreen", host.run("screen").get(0));
        host.run("click HUD settings");
        host.run("click Icon");
        host.run("click Move inventory button");
        // The scripted steps leave the button at 110%, offset 39,11 and hidden, and the editor
        // draws the green icon chosen by the Icon click.
        for (String line : List.of("press 262 1", "press 264", "press 61", "drag 370 165 380 175", "press 72"))
            host.run(line);
        assertTrue(host.run("screen").contains("  Scale: 110% | Offset: 39, 11 | Visible: Off"));
        assertTrue(Minecraft.getInstance().renderScreen().drawn().stream()
                .anyMatch(drawn -> drawn.what().contains("party_button_green.png")));
        // Closing the editor saves every button value, the icon included.
        host.run("press 256");
        assertEquals("screen PartyHudSettingsScreen", host.run("screen").get(0));
        String saved = Files.readString(file());
        for (String entry : List.of("inventory_button_offset_x=39", "inventory_button_offset_y=11",
                "inventory_button_scale=110", "inventory_button_visible=false", "inventory_button_icon=GREEN_PARTY"))
            assertTrue(saved.contains(entry), saved);
        host.run("click Move inventory button");
        host.run("press 82");
        // Key 82 resets scale and offset to 100% and 24,0 but leaves visibility Off.
        assertTrue(host.run("screen").contains("  Scale: 100% | Offset: 24, 0 | Visible: Off"));
    }

    @Test
    void badStoredValuesFallBackOneByOne() throws Exception {
        // Each bad entry falls back on its own, while valid entries in the same file still apply:
        // legend off, intensity 30, NAME sorting and VERTICAL layout. Scale 95 reads as 100, and
        // the unknown locator mode, colour mode and style id read as their defaults. -40 is held
        // at 0, the padded 12 is trimmed, the unreadable button scale reads as 100, and offsets of
        // 900 and -900 are held at 500 and -500.
        start(run, String.join("\n", "scale=95", "show_faces=yes", "show_legend=false", "member_locator_mode=BLINK",
                "member_locator_intensity=30", "sort_mode=NAME", "color_mode=pink", "hud_style=Not An Id",
                "position_x=-40", "position_y= 12 ", "inventory_button_scale=abc", "inventory_button_offset_x=900",
                "inventory_button_offset_y=-900", "hud_layout=VERTICAL"));
        assertEquals(100, PartyHudSettings.scalePercentage());
        assertFalse(PartyHudSettings.showFaces() || PartyHudSettings.showLegend());
        assertEquals(PartyHudSettings.MemberLocatorMode.OFF, PartyHudSettings.memberLocatorMode());
        assertEquals(30, PartyHudSettings.memberLocatorIntensityPercentage());
        assertEquals(PartyHudSettings.SortMode.NAME, PartyHudSettings.sortMode());
        assertEquals(PartyHudSettings.ColorMode.STANDARD, PartyHudSettings.colorMode());
        assertEquals(PartyHudSettings.HudLayout.VERTICAL, PartyHudSettings.hudLayout());
        assertEquals("better_party:default", PartyHudSettings.hudStyleId());
        assertEquals(List.of(0, 12, 100, 500, -500), List.of(PartyHudSettings.positionX(), PartyHudSettings.positionY(),
                PartyHudSettings.inventoryButtonScalePercentage(), PartyHudSettings.inventoryButtonOffsetX(),
                PartyHudSettings.inventoryButtonOffsetY()));
        // An invalid style id is refused, and the current id stays as it was.
        assertThrows(IllegalArgumentException.class, () -> PartyHudSettings.setHudStyleId("Bad"));
        assertEquals("better_party:default", PartyHudSettings.hudStyleId());
    }
}
