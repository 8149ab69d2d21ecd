/*
 * Drives a scripted server through `host.run` commands to check what a party keeps across
 * restarts, logouts, invite expiry and vanilla scoreboard team changes. The helpers turn player
 * names into offline UUIDs, look up each one's party and its bridged team, and capture chat
 * output. Most tests build a party with invite-and-accept commands, change something through a
 * command, a tick or the scoreboard, and then check the party, the team roster or the captured
 * lines. `persistentParties` rewrites the common config on disk, so a test must restart the host
 * before the change can be observed.
 */
package dev.garnevel.party;

import static org.junit.jupiter.api.Assertions.*;

import dev.garnevel.HostTest;
import dev.garnevel.client.PartyClientState;
import dev.garnevel.network.PartyNetwork;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.world.scores.PlayerTeam;
import org.junit.jupiter.api.Test;

class PartyPersistenceTest extends HostTest {
    /**
     * Each member is invited and accepts in turn, so the party grows one member at a time.
     */
    private void party(String leader, String... members) {
        for (String member : members) {
            host.run(leader + " /party invite " + member);
            host.run(member + " /party accept");
        }
    }

    /**
     * `out` is cleared first so that only the chat lines produced by these commands are returned,
     * as an immutable snapshot.
     */
    private List<String> run(String... lines) {
        out.clear();
        for (String line : lines) host.run(line);
        return List.copyOf(out);
    }

    /**
     * Builds the name-based UUID that Minecraft gives offline-mode players, so a name maps to the
     * same id the server assigned on join.
     */
    private UUID id(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    private Party partyOf(String name) {
        return manager().partyOf(id(name)).orElse(null);
    }

    /**
     * Throws a NullPointerException if the player has no party, so only call it while a party
     * exists.
     */
    private String team(String name) {
        return VanillaTeamBridge.teamName(partyOf(name).id());
    }

    /**
     * Returns null rather than an empty list when the scoreboard has no team of that name, which
     * lets tests assert that a team was removed.
     */
    private List<String> teamPlayers(String name) {
        PlayerTeam team = host.server().getScoreboard().getPlayerTeam(name);
        return team == null ? null : List.copyOf(team.getPlayers());
    }

    private void persistentParties(boolean enabled) throws IOException {
        Path config = dir.resolve("config/better_party-common.toml");
        // A plain text swap of the opposite value. If that line is missing, the file is written
        // back unchanged and the setting silently stays as it was.
        Files.writeString(config, Files.readString(config).replace("persistentParties = " + !enabled, "persistentParties = " + enabled));
    }

    @Test
    void partiesRolesSettingsAndAddonSettingsSurviveARestart() {
        List.of("join Alice", "join Bob", "join Carol").forEach(host::run);
        party("Alice", "Bob", "Carol");
        host.run("Alice /party promote Bob");
        host.run("Alice /party pvp");
        UUID partyId = partyOf("Alice").id();
        String team = team("Alice");
        manager().storePersonalAddonSetting(id("Bob"), "srvb:hud", "7", "0");
        manager().storePartyAddonSetting(partyId, "srvb:banner", "red", "none");
        // The restart must print nothing but this line, and everything after it reads state that
        // was reloaded from storage.
        assertEquals(List.of("server restarted"), run("restart"));
        assertEquals(List.of("Alice", "Bob", "Carol"), teamPlayers(team));
        // Bob has to rejoin before he can run a command. The line shows that the roles, the PvP
        // toggle and the default settings came back with the party.
        assertTrue(run("join Bob", "Bob /party").contains("[Bob] [Party] Party · Alice (3/8): Alice (Leader) · Bob (Officer) · Carol (Member) | "
                + "PvP: On, XP sharing: On, Access: Invite, Member locator: Off"));
        assertEquals(Map.of("srvb:hud", "7"), manager().personalAddonSettings(id("Bob")));
        assertEquals(Map.of("srvb:banner", "red"), manager().partyAddonSettings(partyId));
    }

    @Test
    void withoutPersistenceNoPartyOutlivesItsSessionOrARestart() throws IOException {
        List.of("join Alice", "join Bob").forEach(host::run);
        party("Alice", "Bob");
        String team = team("Alice");
        manager().storePersonalAddonSetting(id("Bob"), "srvb:hud", "7", "0");
        // The config is changed before the restart, so the reload already runs with persistence
        // off. Personal addon settings are still expected to survive.
        persistentParties(false);
        host.run("restart");
        List.of("join Alice", "join Bob").forEach(host::run);
        assertNull(partyOf("Bob"));
        assertNull(teamPlayers(team));
        assertEquals(Map.of("srvb:hud", "7"), manager().personalAddonSettings(id("Bob")));
        party("Alice", "Bob");
        // Both members go offline. Without persistence, the party is gone by the time Bob logs
        // back in.
        List.of("quit Alice", "quit Bob", "join Bob").forEach(host::run);
        assertNull(partyOf("Bob"));
        party("Bob", "Alice");
        host.run("restart");
        host.run("join Alice");
        assertNull(partyOf("Alice"));
    }

    @Test
    void anOfflineLeaderIsReplacedAfterThreeMinutesOfficersFirst() {
        List.of("join Alice", "join Bob", "join Carol").forEach(host::run);
        party("Alice", "Bob", "Carol");
        host.run("Alice /party promote Carol");
        assertTrue(run("quit Alice").contains("[Bob] [Party] The party leader is offline. Leadership passes to another member in 3 minutes unless the leader returns."));
        // 3580 ticks stay silent and the 20 that follow make 3600 ticks, three minutes at 20 ticks
        // per second. Only then does the transfer fire.
        assertEquals(List.of(), run("tick 3580"));
        // Carol, the officer, is chosen over Bob, who is a plain member, and the old leader Alice
        // is kept as an officer.
        assertTrue(run("tick 20").contains("[Bob] [Party] The leader stayed offline. Carol is now the party leader."));
        assertEquals(PartyRole.OFFICER, partyOf("Bob").roleOf(id("Alice")));

        // A new leader who disconnects and comes back cancels the pending transfer, so a full 3600
        // ticks later Carol still leads.
        assertTrue(run("quit Carol", "join Carol").contains("[Bob] [Party] Carol is back; the leadership transfer was cancelled."));
        host.run("tick 3600");
        assertEquals(PartyRole.LEADER, partyOf("Bob").roleOf(id("Carol")));
    }

    @Test
    void loginRefreshesNamesAndShutdownSkipsDisconnectHandling() {
        List.of("join Alice", "join Bob").forEach(host::run);
        party("Alice", "Bob");
        String team = team("Alice");
        host.run("quit Bob");
        // Stores a stale name while Bob is offline, so the next assertion can show that logging in
        // overwrites it.
        partyOf("Alice").refreshName(id("Bob"), "OldBob");
        host.run("join Bob");
        assertEquals("Bob", partyOf("Alice").member(id("Bob")).orElseThrow().lastKnownName());
        assertEquals(List.of("Alice", "Bob"), teamPlayers(team));
        // Only the restart line is printed, with no leave or leader-offline messages, because
        // shutdown does not run the disconnect handling.
        assertEquals(List.of("server restarted"), run("restart"));
    }

    private boolean carolInvited() {
        return PartyClientState.snapshot().onlinePlayers().stream().anyMatch(player -> player.name().equals("Carol") && player.invited());
    }

    @Test
    void anUnansweredInviteEndsAfterThirtySecondsAndBothSidesAreResynced() {
        List.of("join Alice", "join Bob", "join Carol").forEach(host::run);
        host.run("Bob /party invite Alice");
        // An invite lasts 600 ticks (30 seconds). After 590 ticks, 10 ticks remain, and the
        // snapshot reports them as 1 second.
        host.run("tick 590");
        assertEquals(1, PartyClientState.snapshot().inviteSecondsRemaining());
        host.run("tick 10");
        assertEquals(0, PartyClientState.snapshot().inviteSecondsRemaining());
        host.run("Alice /party invite Carol");
        // Pushes a full sync to Alice, so the client snapshot shows her view, including Carol's
        // invited flag and the reserved slot, until the invite expires.
        PartyNetwork.syncFull(host.server().getPlayerList().getPlayerByName("Alice"));
        host.run("tick 590");
        assertEquals(List.of(1, true), List.of(PartyClientState.snapshot().reservedInviteSlots(), carolInvited()));
        host.run("tick 10");
        assertEquals(List.of(0, false), List.of(PartyClientState.snapshot().reservedInviteSlots(), carolInvited()));
        // The expired invite is gone on the server too, not just in the client view.
        assertEquals(List.of("[Carol] [Party] You have no pending party invitation."), run("Carol /party accept"));
    }

    @Test
    void leavingOrJoiningAPartyTeamChangesMembership() {
        List.of("join Alice", "join Bob", "join Carol").forEach(host::run);
        party("Alice", "Bob");
        assertEquals(List.of("[Bob] [Party] You left your party because you changed teams.", "[Alice] [Party] Bob left the party by changing teams."),
                run("team Bob red", "tick"));
        assertEquals(List.of("[Alice] [Party] Carol joined the party through its team.", "[Carol] [Party] Carol joined the party through its team."),
                run("team Carol " + team("Alice"), "tick"));
        // The first two lines of output come from the invite. The third is Bob's refusal, because
        // he is still on the team red.
        assertEquals(List.of("[Bob] [Party] You are on the team red. Leave it first."), run("Alice /party invite Bob", "Bob /party accept").subList(2, 3));
    }

    @Test
    void teamReconcileMovesRestoresOrRefusesMembers() {
        List.of("join Alice", "join Bob", "join Carol", "join Dave", "join Eve").forEach(host::run);
        party("Alice", "Bob");
        partyOf("Alice").setMemberLimit(2);
        party("Carol", "Dave");
        String alice = team("Alice");
        String carol = team("Carol");
        // Dave cannot join Alice's full party through her team, so he is moved back onto Carol's
        // team and stays in Carol's party.
        assertTrue(run("team Dave " + alice, "tick").contains(
                "[Dave] [Party] The party Party · Alice is full (2 members); you were put back on your party's team."));
        assertEquals(List.of("Carol", "Dave"), teamPlayers(carol));
        // Eve has no party to fall back to, so she is simply taken off Alice's team.
        assertEquals(List.of("[Eve] [Party] The party is full (limit: 2 members)."), run("team Eve " + alice, "tick"));
        assertFalse(teamPlayers(alice).contains("Eve"));

        partyOf("Alice").setMemberLimit(4);
        List.of("team Carol " + alice, "team Dave " + alice, "tick").forEach(host::run);
        assertEquals(4, partyOf("Alice").size());
        // Once both of Carol's members move over, her party empties. Its team is removed and only
        // Alice's party remains.
        assertNull(teamPlayers(carol));
        assertEquals(1, manager().parties().size());
    }

    @Test
    void teamSettingsAndALeaderLeavingTheTeamReachTheParty() {
        List.of("join Alice", "join Bob", "join Carol").forEach(host::run);
        party("Alice", "Bob", "Carol");
        host.run("Alice /party promote Carol");
        PlayerTeam team = host.server().getScoreboard().getPlayerTeam(team("Alice"));
        team.setDisplayName(Component.literal("Team Rocket"));
        team.setAllowFriendlyFire(true);
        // Changes made directly on the scoreboard team reach the party on the next tick, as a
        // rename and a PvP switch.
        assertEquals(List.of("[Alice] [Party] The party was renamed to Team Rocket through its team.", "[Alice] [Party] Party PvP: On"),
                run("tick").stream().filter(line -> line.startsWith("[Alice]")).toList());
        assertTrue(partyOf("Bob").friendlyFire());
        // Calling `team Alice` with no team name takes Alice off the team. Because she was leader,
        // the officer Carol takes over and Alice leaves the party.
        assertTrue(run("team Alice", "tick").contains("[Bob] [Party] The leader left the team. Carol is now the party leader."));
        assertEquals(PartyRole.LEADER, partyOf("Bob").roleOf(id("Carol")));
        assertNull(partyOf("Alice"));
    }
}
