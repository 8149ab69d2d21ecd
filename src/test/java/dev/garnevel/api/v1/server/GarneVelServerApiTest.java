/*
 * Drives the server-side add-on API through a host that runs player commands and ticks, then
 * checks what the API reports. Before each test Alice leads a two-member party with Bob while
 * Carol stays partyless, so every test starts from the same roster. The tests cover views,
 * permission queries, listeners, health and value providers, and add-on settings. The three
 * setting definitions are registered once in static fields, because registering an existing key
 * throws, as the definitions test shows.
 */
package dev.garnevel.api.v1.server;

import static dev.garnevel.api.v1.settings.AddonSettingScope.PARTY;
import static dev.garnevel.api.v1.settings.AddonSettingScope.PERSONAL;
import static dev.garnevel.api.v1.settings.AddonSettingUpdateStatus.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.garnevel.HostTest;
import dev.garnevel.api.v1.Subscription;
import dev.garnevel.api.v1.model.*;
import dev.garnevel.api.v1.settings.AddonSettingDefinition;
import dev.garnevel.api.v1.settings.AddonSettingWritePolicy;
import dev.garnevel.api.v1.settings.GarneVelAddonSettings;
import dev.garnevel.party.PartyManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GarneVelServerApiTest extends HostTest {
    /**
     * Personal integer setting with default 3 and bounds 0 to 10; a write of 11 throws instead of
     * returning a status.
     */
    private static final AddonSettingDefinition<Integer> LEVEL = GarneVelAddonSettings.register(
            AddonSettingDefinition.integer("srvb:level", PERSONAL, 3, 0, 10));
    /**
     * Party text setting with default none and a length limit: a 12-character value put straight
     * into storage reads back as the default.
     */
    private static final AddonSettingDefinition<String> BANNER = GarneVelAddonSettings.register(
            AddonSettingDefinition.string("srvb:banner", PARTY, "none", 8));
    /**
     * Party flag with a leader-only policy, so an officer's write returns NOT_AUTHORIZED while the
     * leader's succeeds.
     */
    private static final AddonSettingDefinition<Boolean> LOCK = GarneVelAddonSettings.register(
            AddonSettingDefinition.bool("srvb:lock", PARTY, AddonSettingWritePolicy.LEADER_ONLY, false));

    private MinecraftServer server;

    @BeforeEach
    void start() {
        server = host.server();
        // The invite must come before the accept; Carol joins nothing, which gives each test a
        // partyless player.
        List.of("join Alice", "join Bob", "join Carol", "Alice /party invite Bob", "Bob /party accept").forEach(host::run);
    }

    private UUID id(String name) {
        return player(name).getUUID();
    }

    /**
     * A view fetched through any member describes the whole party. After the promotion Bob is
     * OFFICER at slot 1, his colour comes from that slot, and his health of 7 out of 20 appears in
     * his stats. His position stays empty until the party's member locator is switched on; after
     * that, a move is reported together with the dimension id.
     */
    @Test
    void partyOfGivesAViewWithNamesRolesColoursOnlineStateAndStats() {
        host.run("Alice /party promote Bob");
        player("Bob").setHealth(7F);
        PartyView view = GarneVelServerApi.partyOf(server, id("Bob")).orElseThrow();
        assertEquals(List.of("Party · Alice", 2, 8, 0), List.of(view.name(), view.size(), view.memberLimit(), view.reservedInviteSlots()));
        assertEquals(List.of("Alice/LEADER/0/true", "Bob/OFFICER/1/true"), view.members().stream()
                .map(member -> member.name() + "/" + member.role() + "/" + member.slotIndex() + "/" + member.online()).toList());
        PartyMemberView bob = view.member(id("Bob")).orElseThrow();
        assertEquals(PartyColors.argb(1), bob.colorArgb());
        assertEquals(new PartyMemberStats(7F, 20F, 0F, 0, 20, 0), bob.stats());
        assertEquals(Optional.empty(), bob.position());
        PartyManager.forServer(server).partyOf(id("Bob")).orElseThrow().setMemberLocatorEnabled(true);
        host.run("move Bob 1 2 3");
        assertEquals(Optional.of(new PartyPosition("minecraft:overworld", 1, 2, 3)),
                GarneVelServerApi.partyOf(server, id("Bob")).orElseThrow().member(id("Bob")).orElseThrow().position());
        // After quitting, Bob stays in the party at index 1 with online false and every stat
        // zeroed; the party is looked up by its stored id.
        host.run("quit Bob");
        bob = GarneVelServerApi.partyById(server, view.partyId()).orElseThrow().members().get(1);
        assertEquals(List.of("Bob", false, new PartyMemberStats(0F, 0F, 0F, 0, 0, 0)), List.of(bob.name(), bob.online(), bob.stats()));
        // A player in no party gets an empty Optional rather than a view.
        assertEquals(Optional.empty(), GarneVelServerApi.partyOf(server, id("Carol")));
    }

    /**
     * Officer rights as the API reports them. Bob may invite and may remove the plain member
     * Carol, but not the leader or himself. Party settings are leader-only. An add-on setting is
     * writable by him unless its definition is leader-only.
     */
    @Test
    void permissionQueriesFollowRolesAndPartyToggles() {
        host.run("Alice /party invite Carol");
        host.run("Carol /party accept");
        host.run("Alice /party promote Bob");
        assertTrue(GarneVelServerApi.arePartyMembers(server, id("Bob"), id("Carol")));
        assertEquals(Optional.of(PartyMemberRole.OFFICER), GarneVelServerApi.roleOf(server, id("Bob")));
        assertEquals(List.of(true, false), List.of(GarneVelServerApi.canManagePartySettings(server, id("Alice")),
                GarneVelServerApi.canManagePartySettings(server, id("Bob"))));
        assertEquals(List.of(true, true, false, false), List.of(GarneVelServerApi.canInvite(server, id("Bob")),
                GarneVelServerApi.canRemove(server, id("Bob"), id("Carol")), GarneVelServerApi.canRemove(server, id("Bob"), id("Alice")),
                GarneVelServerApi.canRemove(server, id("Bob"), id("Bob"))));
        assertEquals(List.of(true, false), List.of(GarneVelServerApi.canManagePartyAddonSetting(server, id("Bob"), BANNER),
                GarneVelServerApi.canManagePartyAddonSetting(server, id("Bob"), LOCK)));
    }

    @Test
    void partyAndMemberListenersHearChangesUntilClosed() {
        List<String> events = new ArrayList<>();
        List<PartyMemberChange.Type> memberChanges = new ArrayList<>();
        // Each party event is recorded as its type plus the previous and current party sizes, with
        // 0 standing for no party.
        Subscription parties = GarneVelServerApi.addPartyChangeListener(event -> events.add(event.type() + " "
                + event.previousParty().map(PartyView::size).orElse(0) + "->" + event.currentParty().map(PartyView::size).orElse(0)));
        Subscription members = GarneVelServerApi.addMemberChangeListener((source, change) -> memberChanges.add(change.type()));
        // A listener that throws stays subscribed next to the others, and the expected event list
        // shows that delivery to them is unaffected.
        Subscription failing = GarneVelServerApi.addPartyChangeListener(event -> { throw new IllegalStateException("add-on bug"); });
        // The setup party formed before these subscriptions, yet the first ticks report it as
        // CREATED 0->2, so events come out on ticks rather than when commands run; each command is
        // followed by ticks for that reason.
        host.run("tick 10");
        host.run("Alice /party promote Bob");
        host.run("tick 10");
        host.run("Alice /party disband");
        host.run("tick 10");
        assertEquals(List.of("CREATED 0->2", "UPDATED 2->2", "DISBANDED 2->0"), events);
        // The promotion appears among member changes as ROLE_CHANGED and the disband as LEFT.
        assertTrue(memberChanges.contains(PartyMemberChange.Type.ROLE_CHANGED) && memberChanges.contains(PartyMemberChange.Type.LEFT));
        List.of(parties, members, failing).forEach(Subscription::close);
        // With all three subscriptions closed, this invite and its ticks add nothing, so the count
        // stays at the three earlier events.
        host.run("Alice /party invite Bob");
        host.run("tick 10");
        assertEquals(3, events.size());
    }

    @Test
    void healthAndValueProvidersFeedViewsAndMemberData() {
        // Providers stay registered for the JVM, so they only answer for this test's server.
        MinecraftServer mine = server;
        // Throws only for this test's server; the health lookups below still succeed, so a failing
        // provider is passed over rather than propagated.
        GarneVelServerApi.registerMemberHealthProvider("srvb:broken", 9, player -> {
            if (player.level().getServer() == mine) throw new IllegalStateException("add-on bug");
            return Optional.empty();
        });
        // Answers only for Bob, with 30 of 40. That replaces his player health both in
        // memberHealth and in the party view's stats, while Alice falls back to her own 20 of 20.
        GarneVelServerApi.registerMemberHealthProvider("srvb:shield", 5, player -> player.level().getServer() == mine
                && player.getName().getString().equals("Bob") ? Optional.of(new PartyMemberHealth(30F, 40F)) : Optional.empty());
        // Ids need a namespace, and an id that is already taken is refused even when the supplier
        // differs.
        assertThrows(IllegalArgumentException.class, () -> GarneVelServerApi.registerMemberHealthProvider("shield", player -> Optional.empty()));
        assertThrows(IllegalArgumentException.class, () -> GarneVelServerApi.registerMemberHealthProvider("srvb:shield", player -> Optional.empty()));
        assertEquals(new PartyMemberHealth(30F, 40F), GarneVelServerApi.memberHealth(player("Bob")));
        assertEquals(new PartyMemberHealth(20F, 20F), GarneVelServerApi.memberHealth(player("Alice")));
        assertEquals(30F, GarneVelServerApi.partyOf(server, id("Bob")).orElseThrow().member(id("Bob")).orElseThrow().stats().health());

        // The wrong registration declares TEXT but supplies an integer, and only mana shows up in
        // Bob's data, so a value whose type disagrees with its registration is left out. Values
        // are gathered on a tick, hence the tick before reading.
        Subscription mana = GarneVelServerApi.registerMemberValue("srvb:mana", PartyMemberValue.Type.INTEGER, player -> Optional.of(PartyMemberValue.integer(7)));
        Subscription wrong = GarneVelServerApi.registerMemberValue("srvb:wrong", PartyMemberValue.Type.TEXT, player -> Optional.of(PartyMemberValue.integer(1)));
        // A taken id is refused even with another type, and an id without a lowercase namespace is
        // refused too.
        assertThrows(IllegalArgumentException.class, () -> GarneVelServerApi.registerMemberValue("srvb:mana", PartyMemberValue.Type.TEXT, player -> Optional.empty()));
        assertThrows(IllegalArgumentException.class, () -> GarneVelServerApi.registerMemberValue("Mana", PartyMemberValue.Type.TEXT, player -> Optional.empty()));
        host.run("tick");
        assertEquals(Map.of("srvb:mana", PartyMemberValue.integer(7)), GarneVelServerApi.memberData(player("Bob")).values());
        UUID partyId = GarneVelServerApi.partyOf(server, id("Bob")).orElseThrow().partyId();
        // The snapshot for the party id has one entry per member, two here.
        assertEquals(2, GarneVelServerApi.memberDataSnapshot(server, partyId).orElseThrow().members().size());
        // After both registrations are closed and another tick runs, Bob has no values left.
        mana.close();
        wrong.close();
        host.run("tick");
        assertEquals(Map.of(), GarneVelServerApi.memberData(player("Bob")).values());
    }

    /**
     * Definition factories validate when called. Keys need a lowercase namespace. LEADER_ONLY is
     * refused for personal scope and OWNER_ONLY for party scope. A default outside the bounds, a
     * NaN bound and a length of 513 are all refused.
     */
    @Test
    void settingDefinitionsCheckKeysScopesAndLimits() {
        assertThrows(IllegalArgumentException.class, () -> AddonSettingDefinition.bool("Srvb:x", PERSONAL, true));
        assertThrows(IllegalArgumentException.class, () -> AddonSettingDefinition.bool("x", PERSONAL, true));
        assertThrows(IllegalArgumentException.class, () -> AddonSettingDefinition.bool("srvb:x", PERSONAL, AddonSettingWritePolicy.LEADER_ONLY, true));
        assertThrows(IllegalArgumentException.class, () -> AddonSettingDefinition.bool("srvb:x", PARTY, AddonSettingWritePolicy.OWNER_ONLY, true));
        assertThrows(IllegalArgumentException.class, () -> AddonSettingDefinition.integer("srvb:x", PERSONAL, 11, 0, 10));
        assertThrows(IllegalArgumentException.class, () -> AddonSettingDefinition.decimal("srvb:x", PERSONAL, 0, Double.NaN, 1));
        assertThrows(IllegalArgumentException.class, () -> AddonSettingDefinition.string("srvb:x", PERSONAL, "", 513));
        assertThrows(IllegalArgumentException.class, () -> GarneVelAddonSettings.register(AddonSettingDefinition.bool("srvb:level", PERSONAL, true)));
        assertEquals(LEVEL, GarneVelAddonSettings.definition("srvb:level").orElseThrow());
        // normalize returns the canonical text, so +007 becomes 7 and .5 becomes 0.5. decode is
        // strict and refuses TRUE and a tab inside text. encode applies the same bounds as the
        // definition.
        assertEquals("7", LEVEL.normalize("+007"));
        assertEquals("0.5", AddonSettingDefinition.decimal("srvb:x", PERSONAL, 0, 0, 1).normalize(".5"));
        assertThrows(IllegalArgumentException.class, () -> LOCK.decode("TRUE"));
        assertThrows(IllegalArgumentException.class, () -> BANNER.decode("tab\there"));
        assertThrows(IllegalArgumentException.class, () -> LEVEL.encode(11));
    }

    /**
     * Runtime outcomes come back as a status, misuse throws. Passing a personal definition to
     * setPartySetting throws, and so does an out-of-range value. A partyless player, a missing
     * role and a full store each return a status.
     */
    @Test
    void settingReadsAndWritesFollowScopeRolesAndStorageLimit() {
        List<String> changes = new ArrayList<>();
        // Records scope, key and encoded values. An UNCHANGED write adds no entry, which is why
        // Carol's second write of 9 is absent from the expected list.
        Subscription listener = GarneVelServerApi.addAddonSettingChangeListener(event ->
                changes.add(event.scope() + " " + event.key() + " " + event.previousEncodedValue() + "->" + event.currentEncodedValue()));
        assertEquals(3, GarneVelServerApi.personalSetting(server, id("Carol"), LEVEL));
        assertEquals(UPDATED, GarneVelServerApi.setPersonalSetting(player("Carol"), LEVEL, 9));
        assertEquals(UNCHANGED, GarneVelServerApi.setPersonalSetting(player("Carol"), LEVEL, 9));
        assertEquals(9, GarneVelServerApi.personalSetting(server, id("Carol"), LEVEL));
        assertEquals(NOT_IN_PARTY, GarneVelServerApi.setPartySetting(player("Carol"), BANNER, "red"));
        assertThrows(IllegalArgumentException.class, () -> GarneVelServerApi.setPartySetting(player("Alice"), LEVEL, 1));
        assertThrows(IllegalArgumentException.class, () -> GarneVelServerApi.setPersonalSetting(player("Alice"), LEVEL, 11));

        UUID partyId = GarneVelServerApi.partyOf(server, id("Alice")).orElseThrow().partyId();
        assertEquals(NOT_AUTHORIZED, GarneVelServerApi.setPartySetting(player("Bob"), BANNER, "red"));
        host.run("Alice /party promote Bob");
        assertEquals(UPDATED, GarneVelServerApi.setPartySetting(player("Bob"), BANNER, "red"));
        assertEquals(NOT_AUTHORIZED, GarneVelServerApi.setPartySetting(player("Bob"), LOCK, true));
        assertEquals(UPDATED, GarneVelServerApi.setPartySetting(player("Alice"), LOCK, true));
        assertEquals("red", GarneVelServerApi.partySetting(server, partyId, BANNER));
        // Overrides hold encoded strings for the keys set away from their defaults, so LOCK
        // appears as the text true.
        assertEquals(Map.of("srvb:banner", "red", "srvb:lock", "true"), GarneVelServerApi.partySettingOverrides(server, partyId));
        assertEquals(List.of("PERSONAL srvb:level 3->9", "PARTY srvb:banner none->red", "PARTY srvb:lock false->true"), changes);
        listener.close();

        PartyManager manager = PartyManager.forServer(server);
        // Storing through the manager bypasses the definition; a stored value the definition
        // rejects, here 12 characters against BANNER's limit, is read as the default.
        manager.storePartyAddonSetting(partyId, "srvb:banner", "toolongvalue", "none");
        assertEquals("none", GarneVelServerApi.partySetting(server, partyId, BANNER));
        // With 128 entries under another namespace in Bob's store, a new key is refused with
        // STORAGE_LIMIT. Writing the default 3 is still UNCHANGED, because the default needs no
        // entry.
        for (int index = 0; index < 128; index++) manager.storePersonalAddonSetting(id("Bob"), "other:k" + index, "1", "0");
        assertEquals(STORAGE_LIMIT, GarneVelServerApi.setPersonalSetting(player("Bob"), LEVEL, 1));
        assertEquals(UNCHANGED, GarneVelServerApi.setPersonalSetting(player("Bob"), LEVEL, 3));
        // Storing a value equal to its default removes that entry, which frees room for LEVEL's
        // new value.
        manager.storePersonalAddonSetting(id("Bob"), "other:k0", "0", "0");
        assertEquals(UPDATED, GarneVelServerApi.setPersonalSetting(player("Bob"), LEVEL, 1));
    }
}
