/*
 * Checks the /party command family end to end through HostTest's scripted host. A line that starts
 * with a player name is run as that player's chat command, and every message the server sends
 * comes back as "[Player] text" in the order it was sent; the assertions compare these lines
 * exactly. Helpers build the usual three-player setup, rewrite the common config and restart, and
 * read a member's role straight from the PartyManager. Besides messages, tests check the manager's
 * state, damage from "hit", experience from "orb" and the client API's view of the party.
 */
package dev.garnevel.command;

import static org.junit.jupiter.api.Assertions.*;

import dev.garnevel.HostTest;
import dev.garnevel.api.v1.client.GarneVelClientApi;
import dev.garnevel.party.PartyAccess;
import dev.garnevel.party.PartyManager;
import dev.garnevel.party.PartyRole;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import org.junit.jupiter.api.Test;

class PartyCommandsTest extends HostTest {
    /**
     * The constant starts at "] " so that prefixing "[Name" gives the whole expected line.
     */
    private static final String NO_PERMISSION = "] [Party] You do not have permission to do that.";

    List<String> run(String... lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines) {
            // Output from every line is kept in order, so a list comparison also checks who was
            // told first.
            out.addAll(host.run(line));
        }
        return out;
    }

    String last(String line) {
        List<String> out = host.run(line);
        // Only the final printed line is returned; a command that prints nothing makes get(-1)
        // throw IndexOutOfBoundsException.
        return out.get(out.size() - 1);
    }

    /** Alice leads, Bob is a member, Carol is online without a party. */
    void party() {
        run("join Alice", "join Bob", "join Carol", "Alice /party invite Bob", "Bob /party accept");
    }

    void config(String toml) throws Exception {
        // This overwrites the whole common config file, then restarts the host so the new values
        // are read.
        Files.writeString(dir.resolve("config/better_party-common.toml"), toml);
        run("restart");
    }

    PartyRole role(String name) {
        // Both lookups use the same UUID; orElseThrow fails the test if the player has no party.
        return manager().partyOf(player(name).getUUID()).orElseThrow().roleOf(player(name).getUUID());
    }

    @Test
    void statusShowsRosterInRoleColoursAndSettings() {
        run("join Alice", "join Bob", "Alice /party invite Bob", "Bob /party accept", "Alice /party promote Bob", "Alice /party pvp");
        // The roster shows 2 of 8 members and the default name "Party · Alice", followed by PvP,
        // XP sharing, access and member locator settings.
        assertEquals(List.of("[Bob] [Party] Party · Alice (2/8): Alice (Leader) · Bob (Officer) | PvP: On, XP sharing: On, "
                + "Access: Invite, Member locator: Off"), run("Bob /party"));
        // Each member is shown in the colour of their role.
        List<Component> received = player("Bob").receivedMessages();
        // The full component tree: the prefix, a gold header, the leader in gold, a dark-gray
        // separator, the officer in aqua and a gray settings line.
        assertEquals(PartyManager.prefix().append(Component.translatable("better_party.command.status_header", "Party · Alice", 2, 8)
                .withStyle(ChatFormatting.GOLD)
                .append(member("Alice", "leader").withStyle(ChatFormatting.GOLD))
                .append(Component.literal(" · ").withStyle(ChatFormatting.DARK_GRAY))
                .append(member("Bob", "officer").withStyle(ChatFormatting.AQUA))
                .append(Component.translatable("better_party.command.status_settings", on(true), on(true),
                        Component.translatable("better_party.access.invite_only"), on(false)).withStyle(ChatFormatting.GRAY))),
                received.get(received.size() - 1));
    }

    private static MutableComponent member(String name, String role) {
        // This builds the member entry that the status line repeats for each player, with the role
        // translated from its lower-case key.
        return Component.translatable("better_party.command.status_member", name, Component.translatable("better_party.role." + role));
    }

    private static Component on(boolean on) {
        return Component.translatable(on ? "better_party.common.on" : "better_party.common.off");
    }

    @Test
    void inviteCreatesInviteOnlyPartyAndAcceptJoins() {
        run("join Alice", "join Bob");
        // Alice has no party yet; the invite creates one for her, and the invitee's message comes
        // before the inviter's.
        assertEquals(List.of("[Bob] [Party] Alice invited you to their party. Type /party accept to join, or /party deny to decline."
                + " The invitation expires in 30 seconds.", "[Alice] [Party] Bob was invited to the party."), run("Alice /party invite Bob"));
        // A party created by an invite is invite-only.
        assertEquals(PartyAccess.INVITE_ONLY, manager().partyOf(player("Alice").getUUID()).orElseThrow().access());
        // Existing members are told first, then the new member gets the join notice and the party
        // name.
        assertEquals(List.of("[Alice] [Party] Bob joined the party.", "[Bob] [Party] Bob joined the party.",
                "[Bob] [Party] You joined the party Party · Alice."), run("Bob /party accept"));
        assertEquals(PartyRole.MEMBER, role("Bob"));
        // Accepting removes the invitation, so a second accept finds none.
        assertEquals("[Bob] [Party] You have no pending party invitation.", last("Bob /party accept"));
    }

    @Test
    void inviteErrors() {
        party();
        // Eve quits so that her name no longer resolves; the vanilla "No player was found" error
        // then has no party prefix.
        run("join Dave", "join Eve", "quit Eve");
        assertEquals("[Alice] [Party] You cannot invite yourself.", last("Alice /party invite Alice"));
        assertEquals("[Alice] No player was found", last("Alice /party invite Eve"));
        assertEquals("[Carol] [Party] Bob is already in a party.", last("Carol /party invite Bob"));
        // A failed invite from a player without a party does not create one.
        assertTrue(manager().partyOf(player("Carol").getUUID()).isEmpty());
        // Bob is an ordinary member, so he may not invite.
        assertEquals("[Bob] [Party] You are not allowed to invite players to this party.", last("Bob /party invite Dave"));
        run("Alice /party invite Carol");
        // A player may hold only one pending invitation at a time.
        assertEquals("[Alice] [Party] Carol already has a pending party invitation.", last("Alice /party invite Carol"));
        assertEquals("[Dave] [Party] You have no pending party invitation.", last("Dave /party accept"));
    }

    @Test
    void pendingInvitesCountAgainstTheServerLimit() throws Exception {
        // maximumPartySize = 3 is set under [general].
        config("[general]\nmaximumPartySize = 3\n");
        party();
        run("join Dave", "Alice /party invite Carol");
        // Alice, Bob and Carol's pending invite already make 3, so inviting Dave would make 4.
        assertEquals("[Alice] [Party] The party is full (limit: 3 members).", last("Alice /party invite Dave"));
    }

    @Test
    void denyTellsInviterAndBlocksReinviteForFiveMinutes() {
        run("join Alice", "join Bob", "join Carol", "Alice /party invite Bob");
        assertEquals(List.of("[Alice] [Party] Bob declined the party invitation.", "[Bob] [Party] You declined the invitation."),
                run("Bob /party deny"));
        assertEquals("[Carol] [Party] You have no pending party invitation.", last("Carol /party deny"));
        // Five minutes at 20 ticks per second is 6000 ticks. With one tick left, the remaining
        // time is shown as 1 seconds, and the next tick allows the invite.
        run("tick 5999");
        assertEquals("[Alice] [Party] Bob declined your invitation. You can invite them again in 1 seconds.",
                last("Alice /party invite Bob"));
        run("tick");
        assertEquals("[Alice] [Party] Bob was invited to the party.", last("Alice /party invite Bob"));
    }

    @Test
    void leaveNeedsTransferUnlessLeaderIsAlone() {
        party();
        run("Alice /party invite Carol", "Carol /party accept");
        // A leader with other members must hand over leadership first.
        assertEquals("[Alice] [Party] Transfer leadership to another member before you leave.", last("Alice /party leave"));
        // The remaining members are told first, then the member who left.
        assertEquals(List.of("[Alice] [Party] Bob left the party.", "[Carol] [Party] Bob left the party.",
                "[Bob] [Party] You left the party."), run("Bob /party leave"));
        assertEquals("[Bob] [Party] You are not in a party.", last("Bob /party leave"));
        run("Carol /party leave");
        // Once Carol has gone Alice is alone, and her leaving disbands the party.
        assertEquals("[Alice] [Party] The party was disbanded.", last("Alice /party leave"));
        assertTrue(manager().parties().isEmpty());
    }

    @Test
    void kickNeedsAHigherRank() {
        party();
        // Setup: Alice leads, Bob is an officer, and Carol and Dave are members.
        run("join Dave", "Alice /party invite Carol", "Carol /party accept", "Alice /party invite Dave", "Dave /party accept",
                "Alice /party promote Bob");
        // A member cannot kick.
        assertEquals("[Carol" + NO_PERMISSION, last("Carol /party kick Dave"));
        // An officer cannot kick the leader.
        assertEquals("[Bob" + NO_PERMISSION, last("Bob /party kick Alice"));
        // The leader cannot kick herself.
        assertEquals("[Alice" + NO_PERMISSION, last("Alice /party kick Alice"));
        // The name is matched regardless of case. The kicked player is told first, then each
        // remaining member, then the kicker gets a confirmation.
        assertEquals(List.of("[Dave] [Party] You were kicked from the party.", "[Alice] [Party] Dave was kicked from the party.",
                "[Bob] [Party] Dave was kicked from the party.", "[Carol] [Party] Dave was kicked from the party.",
                "[Bob] [Party] Player removed from the party."), run("Bob /party kick dave"));
        assertEquals("[Alice] [Party] That player is not in your party.", last("Alice /party kick Dave"));
        run("Alice /party promote Carol");
        // An officer cannot kick another officer.
        assertEquals("[Bob" + NO_PERMISSION, last("Bob /party kick Carol"));
        run("Alice /party demote Carol");
        // Officers start out able to kick, as Bob did above; this toggle turns that off, so even a
        // plain member is out of his reach.
        manager().toggleOfficerKick(player("Alice"));
        assertEquals("[Bob" + NO_PERMISSION, last("Bob /party kick Carol"));
        // The leader may still kick an officer.
        assertEquals("[Alice] [Party] Player removed from the party.", last("Alice /party kick Bob"));
        assertTrue(manager().partyOf(player("Bob").getUUID()).isEmpty());
    }

    @Test
    void promoteAndDemoteAreLeaderOnly() {
        party();
        run("Alice /party invite Carol", "Carol /party accept");
        assertEquals("[Bob] [Party] Only the party leader can promote members.", last("Bob /party promote Carol"));
        assertEquals(List.of("[Alice] [Party] Bob is now an officer.", "[Bob] [Party] Bob is now an officer.",
                "[Carol] [Party] Bob is now an officer.", "[Alice] [Party] Member promoted to officer."), run("Alice /party promote Bob"));
        assertEquals(PartyRole.OFFICER, role("Bob"));
        assertEquals("[Alice] [Party] That player is already an officer.", last("Alice /party promote Bob"));
        assertEquals("[Alice] [Party] That player is already the party leader.", last("Alice /party promote Alice"));
        // One message covers both refusals: a demote by a non-leader, and a demote of someone who
        // is not an officer.
        String demoteError = "] [Party] Only the party leader can demote, and only officers can be demoted.";
        assertEquals("[Bob" + demoteError, last("Bob /party demote Bob"));
        assertEquals("[Alice" + demoteError, last("Alice /party demote Carol"));
        assertEquals("[Alice] [Party] Officer demoted to member.", last("Alice /party demote Bob"));
        assertEquals(PartyRole.MEMBER, role("Bob"));
    }

    @Test
    void friendlyFireIsBlockedUntilTheLeaderAllowsPvp() {
        party();
        // A hit between party members is cancelled. Carol is outside the party, so her hit deals 2
        // damage and takes Bob from 20 to 18.
        assertEquals(List.of("hit on Bob cancelled"), run("hit Alice Bob"));
        assertEquals(List.of("Bob took 2.0 damage, health 18.0"), run("hit Carol Bob"));
        assertEquals("[Bob] [Party] Only the party leader can change party PvP.", last("Bob /party pvp"));
        assertEquals("[Alice] [Party] PvP between party members is now on.", last("Alice /party pvp"));
        run("tick 20");
        assertEquals(List.of("Alice took 2.0 damage, health 18.0"), run("hit Bob Alice"));
    }

    @Test
    void serverConfigCanForbidProtection() throws Exception {
        // allowed = false under [friendlyFireProtection] turns party protection off for everyone.
        config("[friendlyFireProtection]\nallowed = false\n");
        party();
        assertEquals(List.of("Bob took 2.0 damage, health 18.0"), run("hit Alice Bob"));
        assertEquals("[Alice] [Party] Friendly-fire protection is disabled on this server.", last("Alice /party pvp"));
    }

    int xp(String name) {
        // This reads total experience, so each assertion shows the sum of everything the player
        // has collected so far.
        return player(name).totalExperience;
    }

    @Test
    void xpIsSharedOnlyWithMembersNearby() {
        party();
        run("orb Alice 10", "tick 2");
        // The 10-point orb is split evenly with Bob, who is nearby, giving 5 and 5; Carol is not a
        // member and gets 0.
        assertEquals(List.of(5, 5, 0), List.of(xp("Alice"), xp("Bob"), xp("Carol")));
        // At 40 blocks Bob is outside the sharing range, so Alice keeps all 10 (total 15).
        run("move Bob 40 0 0", "orb Alice 10", "tick 2");
        assertEquals(List.of(15, 5), List.of(xp("Alice"), xp("Bob")));
        // A member in another dimension gets no share, and Carol's own orb stays with her.
        run("move Bob 0 0 0 the_nether", "orb Alice 10", "tick 2", "orb Carol 10", "tick 2");
        assertEquals(List.of(25, 5, 10), List.of(xp("Alice"), xp("Bob"), xp("Carol")));
        assertEquals("[Bob] [Party] Only the party leader can change XP sharing.", last("Bob /party xp"));
        // Bob is back in range, but Alice has switched sharing off, so her 10 are all hers (total
        // 35).
        run("move Bob 0 0 0 overworld", "Alice /party xp", "orb Alice 10");
        assertEquals(List.of(35, 5), List.of(xp("Alice"), xp("Bob")));
    }

    @Test
    void disbandIsLeaderOnlyAndEmptiesTheParty() {
        party();
        // The 20 ticks let the client-side party view catch up before it is checked.
        run("tick 20");
        assertTrue(GarneVelClientApi.currentParty().isPresent());
        assertEquals("[Bob] [Party] Only the party leader can disband the party.", last("Bob /party disband"));
        // Every member is told, and then the leader gets a separate confirmation.
        assertEquals(List.of("[Alice] [Party] The party was disbanded.", "[Bob] [Party] The party was disbanded.",
                "[Alice] [Party] Party disbanded."), run("Alice /party disband"));
        assertTrue(manager().parties().isEmpty());
        assertTrue(manager().partyOf(player("Bob").getUUID()).isEmpty());
        // The local leader, no longer reached by the live sync, is still sent the party's end.
        assertTrue(GarneVelClientApi.currentParty().isEmpty());
        assertEquals("[Bob] [Party] You are not in a party.", last("Bob /party disband"));
    }

    @Test
    void partyChatReachesOnlyMembers() {
        party();
        // "/p" is the short party-chat command; the message goes to both members and not to Carol.
        assertEquals(List.of("[Alice] [Party] Bob: hello all", "[Bob] [Party] Bob: hello all"), run("Bob /p hello all"));
        assertEquals(List.of("[Carol] [Party] You are not in a party."), run("Carol /p hi"));
    }
}
