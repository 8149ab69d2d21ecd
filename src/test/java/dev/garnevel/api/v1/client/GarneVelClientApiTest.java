/*
 * Exercises the v1 client API through an example host: the static block registers the settings
 * pages and member HUD extensions an add-on would, and each test drives joins, party commands, key
 * presses and clicks, then reads the API's queries, listener events and HUD output. The static
 * block runs once per class, so its registrations stay for every test, and mana is the one switch
 * a test flips. start, labels, hud and PARTY come from PartyHudTest.
 */
package dev.garnevel.api.v1.client;

import static dev.garnevel.client.PartyHudTest.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.garnevel.api.v1.Subscription;
import dev.garnevel.api.v1.model.*;
import dev.garnevel.network.*;
import dev.garnevel.api.v1.settings.*;
import dev.garnevel.example.ExampleHost;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class GarneVelClientApiTest {
    /**
     * A personal integer setting, default 5 and range 0 to 10.
     */
    static final AddonSettingDefinition<Integer> VOLUME = GarneVelAddonSettings.register(
            AddonSettingDefinition.integer("cli_b:volume", AddonSettingScope.PERSONAL, 5, 0, 10));
    /**
     * A party-wide boolean setting, default false.
     */
    static final AddonSettingDefinition<Boolean> SHARED = GarneVelAddonSettings.register(
            AddonSettingDefinition.bool("cli_b:shared", AddonSettingScope.PARTY, false));
    /**
     * Switches the mana extension on; static, so defaults clears it after each test.
     */
    static boolean mana;

    static { // what an add-on does once at client start
        GarneVelClientApi.registerPersonalSettings("cli_b:personal", Component.literal("Cli personal"), parent -> page("personal"));
        // Two leader pages are registered so the test can check how several appear in one list.
        GarneVelClientApi.registerPartyLeaderSettings("cli_b:leader", Component.literal("Cli leader"), parent -> page("leader"));
        GarneVelClientApi.registerPartyLeaderSettings("cli_b:leader2", Component.literal("Cli leader 2"), parent -> page("leader 2"));
        // Registered through the older API; the tests expect it in the v1 personal list as well.
        dev.garnevel.api.client.GarneVelClientApi.registerAddonSettings(Identifier.fromNamespaceAndPath("cli_b", "legacy"),
                Component.literal("Legacy page"), parent -> page("legacy"));
        // Gives two rows, a bar for 15 of 20 and a "Mage" text, only for the member named Amy and
        // only while mana is set.
        GarneVelClientApi.registerMemberHudExtension("cli_b:mana", (party, member) -> mana && member.name().equals("Amy")
                ? List.of(PartyMemberHudRow.bar(Component.literal("Mana"), 15, 20, 0xFF3366FF), PartyMemberHudRow.text(Component.literal("Mage")))
                : List.of());
        // Always throws; the HUD test still expects the mana rows, so one failing extension must
        // not block the others.
        GarneVelClientApi.registerMemberHudExtension("cli_b:broken", (party, member) -> {
            throw new IllegalStateException("broken extension");
        });
    }

    static Screen page(String title) {
        // A bare screen whose title tells which page a click opened.
        return new Screen(Component.literal(title)) { };
    }

    @TempDir
    Path run;

    @AfterEach
    void defaults() throws Exception {
        // Reset after every test so a flipped flag does not leak into the next.
        mana = false;
        reload("");
    }

    private static String title() {
        // Title of the screen now open on the client.
        return Minecraft.getInstance().gui.screen().getTitle().getString();
    }

    @Test
    void addonSettingsScreensListPersonalAndLeaderPagesAndOpenThem() throws Exception {
        // Zed joins first, so the host connects the local client as Zed, while Amy sends the
        // invite.
        ExampleHost host = start(run, "", "join Zed", "join Amy", "Amy /party invite Zed", "Zed /party accept", "tick 20",
                "key", "click HUD settings", "click Add-on settings");
        List<String> pages = labels(host);
        assertTrue(pages.containsAll(List.of("Personal - Cli personal", "Personal - Legacy page")), pages.toString());
        // This list shows no leader pages at all.
        assertFalse(pages.toString().contains("Party leader"), pages.toString());
        host.run("click Legacy page");
        assertEquals("legacy", title());
        // Leaves the opened page before the party menu is opened again with key.
        host.run("press 256");
        host.run("key");
        host.run("click Party settings");
        host.run("click Add-on settings");
        pages = labels(host);
        // Here the leader pages appear, marked read-only for the local Zed.
        assertTrue(pages.contains("[Read-only] Party leader - Cli leader 2"), pages.toString());
        host.run("click Cli leader");
        assertEquals("leader", title());
    }

    private static UUID id(ExampleHost host, String name) {
        return host.server().getPlayerList().getPlayerByName(name).getUUID();
    }

    private static void menu(ExampleHost host, PartyActionPayload.Action action, String value) {
        // Sends the action the way the party menu would, then 20 ticks let the server answer.
        PartyNetwork.sendToServer(new PartyActionPayload(action, value));
        host.run("tick 20");
    }

    @Test
    void queriesAndListenersFollowThePartyUntilClosed() throws Exception {
        // Zed is the local client, and this time Zed sends the invite and so leads.
        ExampleHost host = start(run, "", "join Zed", "join Amy");
        List<String> events = new CopyOnWriteArrayList<>();
        Subscription parties = GarneVelClientApi.addPartyChangeListener(event ->
                events.add(event.type() + " " + event.currentParty().map(party -> party.members().size()).orElse(0)));
        Subscription members = GarneVelClientApi.addMemberChangeListener(change -> events.add(change.type().name()));
        // Both subscriptions close at the end of the block, which the checks after it depend on.
        try (parties; members) {
            for (String line : List.of("Zed /party invite Amy", "Amy /party accept", "tick 20")) host.run(line);
            UUID zed = id(host, "Zed"), amy = id(host, "Amy");
            assertEquals("Party · Zed", GarneVelClientApi.currentParty().orElseThrow().name());
            assertTrue(GarneVelClientApi.isPartyLeader() && GarneVelClientApi.arePartyMembers(zed, amy));
            assertEquals(zed, GarneVelClientApi.localMember().orElseThrow().playerId());
            assertTrue(GarneVelClientApi.memberData(amy).isPresent());
            assertEquals(List.of(), GarneVelClientApi.locatableMembers()); // the locator is off
            // Two JOINED events are expected: a bare one from the member listener and one with a
            // count of 2 from the party listener.
            assertTrue(events.containsAll(List.of("JOINED", "JOINED 2")), events.toString());
            events.clear();
            for (String line : List.of("Zed /party pvp", "hit Zed Amy", "tick 20")) host.run(line);
            // With pvp toggled, the hit gives exactly one stats change for a member and one party
            // update still counting 2.
            assertEquals(List.of("STATS_CHANGED", "UPDATED 2"), events);
            menu(host, PartyActionPayload.Action.KICK, "Amy");
            menu(host, PartyActionPayload.Action.DISBAND, "");
            // Kicking Amy leaves one member; disbanding then leaves no party, hence "LEFT 0".
            assertTrue(events.containsAll(List.of("LEFT", "UPDATED 1", "LEFT 0")), events.toString());
            assertFalse(GarneVelClientApi.currentParty().isPresent() || GarneVelClientApi.isPartyLeader()
                    || GarneVelClientApi.arePartyMembers(zed, amy));
        }
        events.clear();
        for (String line : List.of("Amy /party invite Zed", "key", "tick 20")) host.run(line);
        // The subscriptions are closed, so this invite produces no events at all.
        assertEquals(List.of(), events);
        PartyDirectoryEntry listed = GarneVelClientApi.visibleParties().get(0);
        // Amy's party is listed to Zed with the invite flagged.
        assertEquals(List.of("Party · Amy", "Amy", true), List.of(listed.name(), listed.leaderName(), listed.invited()));
    }

    @Test
    void settingRequestsReachTheServerAndComeBackAsEvents() throws Exception {
        ExampleHost host = start(run, "", PARTY);
        List<String> events = new CopyOnWriteArrayList<>();
        try (Subscription subscription = GarneVelClientApi.addAddonSettingChangeListener(event -> events.add(event.scope()
                + " " + event.partyId().isPresent() + " " + event.previousEncodedValue() + ">" + event.currentEncodedValue()))) {
            assertEquals(5, GarneVelClientApi.personalSetting(VOLUME));
            // Requests go through the server, so the value is checked only after the ticks that
            // follow.
            GarneVelClientApi.requestPersonalSetting(VOLUME, 7);
            host.run("tick 20");
            assertTrue(GarneVelClientApi.canManagePartyAddonSetting(SHARED));
            GarneVelClientApi.requestPartySetting(SHARED, true);
            host.run("tick 20");
        }
        assertEquals(7, GarneVelClientApi.personalSetting(VOLUME));
        assertTrue(GarneVelClientApi.partySetting(SHARED));
        // The personal change carries no party id and the party change does: 5>7, then false>true.
        assertEquals(List.of("PERSONAL false 5>7", "PARTY true false>true"), events);
        // Asking for a setting through the wrong scope throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> GarneVelClientApi.requestPartySetting(VOLUME, 1));
        assertThrows(IllegalArgumentException.class, () -> GarneVelClientApi.personalSetting(SHARED));
        // A definition never passed to register throws IllegalStateException instead.
        assertThrows(IllegalStateException.class, () -> GarneVelClientApi.requestPersonalSetting(
                AddonSettingDefinition.bool("cli_b:unregistered", AddonSettingScope.PERSONAL, true), false));
    }

    @Test
    void layersRowsElementsAndSuspensionDrawAroundTheBuiltInHud() throws Exception {
        ExampleHost host = start(run, "", PARTY);
        mana = true;
        // Counts calls to the failing layer; an array so the lambda can change it.
        int[] failures = {0};
        try (Subscription before = layer("cli_b:before", PartyHudLayer.BEFORE_HUD, (context, canvas) -> text(canvas, "BEFORE"));
             Subscription after = layer("cli_b:after", PartyHudLayer.AFTER_HUD, (context, canvas) ->
                     text(canvas, "AFTER " + context.memberRows(id(host, "Amy")).size()));
             Subscription failing = layer("cli_b:failing", PartyHudLayer.AFTER_HUD, (context, canvas) -> {
                 failures[0]++;
                 throw new IllegalStateException("failing layer");
             })) {
            String hud = hud(host);
            // Checks order in the HUD text: the before-layer precedes the party header, the bar's
            // 15/20 precedes Mage, and Mage precedes the after-layer.
            assertTrue(hud.indexOf("BEFORE") < hud.indexOf("PARTY · ZED") && hud.indexOf("15/20") < hud.indexOf("Mage")
                    && hud.indexOf("Mage") < hud.indexOf("AFTER 2") && hud.contains("Mana"), hud);
            hud(host);
            assertEquals(1, failures[0]); // switched off after its failure
            GarneVelClientApi.retryHudRenderers();
            hud(host);
            // retryHudRenderers lets the failed layer run again, so the count goes from 1 to 2.
            assertEquals(2, failures[0]);
            try (Subscription suspended = GarneVelClientApi.suspendHud()) {
                // While suspended nothing is drawn, including the layers.
                assertEquals("", hud(host));
            }
            // The id is still held by the open before-layer.
            assertThrows(IllegalArgumentException.class, () -> layer("cli_b:before", PartyHudLayer.AFTER_HUD, (c, canvas) -> { }));
        }
        // Closing the subscription removed the before-layer from the HUD.
        assertFalse(hud(host).contains("BEFORE"));
        layer("cli_b:before", PartyHudLayer.AFTER_HUD, (c, canvas) -> { }).close(); // free again once closed

        PartyView party = GarneVelClientApi.currentParty().orElseThrow();
        PartyHudElement name = GarneVelClientApi.hudElement("better_party:name").orElseThrow();
        // Builds a context by hand for Amy, with the name element's default layout placed at 5,6.
        PartyHudElementContext context = new PartyHudElementContext(new PartyHudRenderContext(party, party.members(),
                Optional.empty(), 640, 360, 0, 0, 1F, 0F, false, Map.of()), party.member(id(host, "Amy")), Optional.empty(), 0,
                name.defaultLayout(5, 6));
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(640, 360);
        assertTrue(GarneVelClientApi.renderHudElement(name.id(), context, () -> GarneVelClientApi.createHudCanvas(graphics)));
        // The name element's first draw is a text at 5,6 ending in Amy.
        assertTrue(graphics.drawn().get(0).toString().matches("text 5,6 .* Amy"), graphics.drawn().toString());
        // An element whose id is already registered is refused.
        assertThrows(IllegalArgumentException.class, () -> GarneVelClientApi.registerHudElement(name));
    }

    private static Subscription layer(String id, PartyHudLayer phase, PartyHudRenderer renderer) {
        // Every layer here uses priority 0.
        return GarneVelClientApi.registerHudLayer(id, phase, 0, renderer);
    }

    private static void text(PartyHudCanvas canvas, String text) {
        canvas.text(Component.literal(text), 0, 0, -1, false);
    }

    @Test
    void registrationRules() {
        PartyHudRenderer renderer = (context, canvas) -> { };
        GarneVelClientApi.SettingsScreenFactory factory = parent -> parent;
        // Each of these three style ids is refused.
        for (String bad : List.of("compact", "Mod:compact", "better_party:default"))
            assertThrows(IllegalArgumentException.class, () -> GarneVelClientApi.registerHudStyle(bad, Component.literal(bad), renderer));
        assertThrows(IllegalArgumentException.class, () -> GarneVelClientApi.selectHudStyle("cli_b:unknown"));
        // A layer id without a namespace is refused.
        assertThrows(IllegalArgumentException.class, () -> GarneVelClientApi.registerHudLayer("layer", PartyHudLayer.AFTER_HUD, 0, renderer));
        assertThrows(IllegalArgumentException.class, () -> GarneVelClientApi.registerPersonalSettings("Bad id", Component.literal("x"), factory));
        // Ids are shared across the personal and leader lists, so a leader page cannot reuse
        // "cli_b:personal".
        assertThrows(IllegalArgumentException.class, () -> GarneVelClientApi.registerPartyLeaderSettings("cli_b:personal", Component.literal("x"), factory));
        assertThrows(IllegalArgumentException.class, () -> GarneVelClientApi.registerMemberHudExtension("cli_b:mana", (party, member) -> List.of()));
        // Extension ids must be unique and carry a namespace.
        assertThrows(IllegalArgumentException.class, () -> GarneVelClientApi.registerMemberHudExtension("mana", (party, member) -> List.of()));
        var legacy = dev.garnevel.api.client.GarneVelClientApi.addonSettingsPages().size();
        for (String path : List.of("legacy", "personal")) // taken in the legacy list, then in v1
            assertThrows(IllegalArgumentException.class, () -> dev.garnevel.api.client.GarneVelClientApi.registerAddonSettings(
                    Identifier.fromNamespaceAndPath("cli_b", path), Component.literal("x"), parent -> parent));
        // The refused registrations add nothing to the older list.
        assertEquals(legacy, dev.garnevel.api.client.GarneVelClientApi.addonSettingsPages().size());
        // The page registered through the older API is also listed by v1 under personal scope.
        assertTrue(GarneVelClientApi.addonSettingsPages(AddonSettingsScope.PERSONAL).stream().anyMatch(page -> page.id().equals("cli_b:legacy")));
    }
}
