/*
 * Exercises the party member locator cue on the HUD through a scripted ExampleHost. party() builds
 * a two-player scene in which the leader has switched the locator on, settings() cycles the local
 * locator mode and intensity on the HUD settings screen, and marked() searches the HUD dump for
 * the dot's dark fill colour. Each test puts blocks between the camera and Amy and then checks
 * which cue, if any, is drawn. After each test, defaults() reloads the configuration through
 * PartyHudTest.
 */
package dev.garnevel.client;

import static org.junit.jupiter.api.Assertions.*;

import dev.garnevel.example.ExampleHost;
import java.nio.file.*;
import java.util.List;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class PartyMemberLocatorTest {
    /**
     * JUnit gives each test a new temporary directory, so a config file written here before
     * party() is seen only by that test's host.
     */
    @TempDir
    Path run;

    /** Zed (camera at 0.5 65.62 0.5, looking along +Z) and Amy ten blocks ahead; the leader turns the locator on. */
    private ExampleHost party() throws Exception {
        ExampleHost host = PartyHudTest.start(run, "", PartyHudTest.PARTY);
        // The script opens the menu, switches the member locator on and saves, closes both screens
        // with two escape presses (GLFW key 256), places the two players and then runs 20 ticks.
        for (String line : List.of("key", "click Party settings", "click Member locator", "click Save", "tick 5",
                "press 256", "press 256", "move Zed 0.5 64 0.5", "move Amy 0.5 64 10.5", "tick 20"))
            host.run(line);
        return host;
    }

    /** Cycles the locator (and intensity) through the HUD settings screen. */
    private static void settings(ExampleHost host, String... clicks) {
        // Each call starts and ends with no screen open, so the HUD is drawn again when the call
        // returns.
        host.run("key");
        host.run("click HUD settings");
        for (String click : clicks) host.run("click " + click);
        host.run("press 256");
        host.run("press 256");
    }

    @AfterEach
    void defaults() throws Exception {
        PartyHudTest.reload("");
    }

    @Test
    void dotAndHeadMarkHiddenMembersAndOutlineColoursThem() throws Exception {
        ExampleHost host = party();
        settings(host, "Locator");
        assertFalse(marked(host), "Amy is in sight");
        // Blocks at heights 64 and 65 cover both Amy's feet and her eyes; the next test shows that
        // the lower block alone is not enough.
        host.run("block 0 64 5");
        host.run("block 0 65 5");
        String hud = PartyHudTest.hud(host);
        // The first Locator click selects the dot: a wide dark fill with a narrower coloured fill
        // on the same row.
        assertTrue(hud.contains("fill 315,174 11x1 #E6001118") && hud.contains("fill 317,174 7x1 #FFFF6B6B"), hud);
        // A second click switches to Amy's skin face at almost the same spot.
        settings(host, "Locator");
        assertTrue(PartyHudTest.hud(host).contains("face 314,168 12x12 #FFFFFFFF minecraft:skins/amy"));
        // A third click, plus one Intensity step, gives an outline entry as the last HUD line and
        // draws no face.
        settings(host, "Locator", "Intensity");
        List<String> lines = host.run("hud");
        assertEquals("outline Amy #19FF6B6B", lines.get(lines.size() - 1));
        assertFalse(String.join("\n", lines).contains("face 314"));
        host.run("key");
        assertFalse(PartyHudTest.hud(host).contains("outline"), "no cues while a screen is open");
    }

    @Test
    void onlyFullyHiddenMembersInFrontAndWithin128BlocksAreMarked() throws Exception {
        ExampleHost host = party();
        settings(host, "Locator");
        host.run("block 0 64 5");
        assertFalse(marked(host), "eyes still in sight");
        host.run("block 0 65 5");
        // Amy is now 120 blocks from the camera, which is inside the 128-block range.
        host.run("move Amy 0.5 64 120.5");
        assertTrue(marked(host));
        // At 140 blocks she is out of range.
        host.run("move Amy 0.5 64 140.5");
        assertFalse(marked(host), "beyond 128 blocks");
        // Amy stands fully hidden ten blocks along -Z, which is behind the camera's +Z view.
        host.run("block 0 64 -5");
        host.run("block 0 65 -5");
        host.run("move Amy 0.5 64 -10.5");
        assertFalse(marked(host), "behind the camera");
    }

    @Test
    void aServerThatForbidsTheLocatorKeepsItOff() throws Exception {
        Files.createDirectories(run.resolve("config"));
        // This writes allowed = false under [memberLocator] before the host starts.
        Files.writeString(run.resolve("config/better_party-common.toml"), "[memberLocator]\n\tallowed = false\n");
        ExampleHost host = party(); // the leader's toggle is inactive
        host.run("key");
        host.run("click Party settings");
        assertTrue(host.run("screen").contains("#10 Member locator: disabled by the server (inactive)"));
        host.run("press 256");
        host.run("press 256");
        // Even with the local mode cycled on directly, no dot appears while the server forbids the
        // locator.
        PartyHudSettings.cycleMemberLocatorMode();
        host.run("block 0 64 5");
        host.run("block 0 65 5");
        assertFalse(marked(host));
    }

    private static boolean marked(ExampleHost host) {
        return PartyHudTest.hud(host).contains("#E6001118");
    }
}
