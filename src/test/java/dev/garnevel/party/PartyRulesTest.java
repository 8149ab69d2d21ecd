/*
 * Checks the party rules by calling `PartyManager` directly for names, passwords, member limits,
 * invite reservations and officer permissions, along with experience splitting and the sharing
 * radius. Before each test, four players join and the manager for the host's server is fetched.
 * `check` compares each result's message and success flag. Tests that need an existing party build
 * it with chat commands first and then call the manager.
 */
package dev.garnevel.party;

import static org.junit.jupiter.api.Assertions.*;

import dev.garnevel.HostTest;

import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PartyRulesTest extends HostTest {
    PartyManager manager;

    @BeforeEach
    void start() {
        for (String name : new String[] {"Alice", "Bob", "Carol", "Dave"}) {
            host.run("join " + name);
        }
        // Fetched after the joins, so every test works against the manager of the server those
        // players are on.
        manager = PartyManager.forServer(host.server());
    }

    /**
     * The message is compared first, so a failing check shows the wrong text rather than only a
     * wrong flag.
     */
    static void check(boolean success, String text, PartyManager.Result result) {
        assertEquals(text, result.message().getString());
        assertEquals(success, result.success());
    }

    PartyManager.Result create(String leader, String name, PartyAccess access, String password, int limit) {
        return manager.createParty(player(leader), name, access, password, limit, PartyCategory.OTHER);
    }

    UUID partyOf(String name) {
        return manager.partyOf(player(name).getUUID()).orElseThrow().id();
    }

    @Test
    void allocatorSplitsEvenlyAndRotatesTheRemainder() {
        ExperienceShareAllocator allocator = new ExperienceShareAllocator();
        assertArrayEquals(new int[] {3, 3, 2}, allocator.split(8, 3));
        assertArrayEquals(new int[] {3, 3, 3}, allocator.split(9, 3));
        assertArrayEquals(new int[] {3, 2, 3}, allocator.split(8, 3));
        assertArrayEquals(new int[] {3, 4}, allocator.split(7, 2));
        assertThrows(IllegalArgumentException.class, () -> allocator.split(-1, 2));
        assertThrows(IllegalArgumentException.class, () -> allocator.split(5, 0));
    }

    @Test
    void xpRadiusIsThePartysCappedByTheServer() {
        host.run("Alice /party invite Bob");
        host.run("Bob /party accept");
        Party party = manager.party(partyOf("Alice")).orElseThrow();
        // Bob stands 20 blocks away. With a radius of 16 he gets nothing, and with 64 he gets half
        // of a 10-point orb.
        party.setXpShareRadius(16);
        host.run("move Bob 20 0 0");
        host.run("orb Alice 10");
        assertEquals(0, player("Bob").totalExperience);
        party.setXpShareRadius(64);
        host.run("tick 2");
        host.run("orb Alice 10");
        assertEquals(5, player("Bob").totalExperience);
        host.run("move Bob 40 0 0");
        host.run("tick 2");
        host.run("orb Alice 10");
        // Bob is at 40 blocks, inside the party's 64-block radius, yet he gets nothing. So the
        // test expects the server to cap the radius below 40.
        assertEquals(5, player("Bob").totalExperience);
        // Alice has 25 points: 10 from the first orb, 5 from the shared one and 10 from the last
        // one.
        assertEquals(25, player("Alice").totalExperience);
    }

    @Test
    void namesAndPasswords() {
        String badName = "Party names must be 3 to 32 characters long.";
        // Names are trimmed before the length check, so " ab " counts as 2 characters. A tab
        // inside a name is rejected as well.
        check(false, badName, create("Alice", " ab ", PartyAccess.PUBLIC, null, 4));
        check(false, badName, create("Alice", "x".repeat(33), PartyAccess.PUBLIC, null, 4));
        check(false, badName, create("Alice", "tab\tname", PartyAccess.PUBLIC, null, 4));
        check(false, "Password access needs a password.", create("Alice", "Raid", PartyAccess.PASSWORD, " ", 4));
        // The password length is checked even when the access mode does not use a password.
        check(false, "The password can be at most 32 characters long.",
                create("Alice", "Raid", PartyAccess.PUBLIC, "x".repeat(33), 4));
        check(true, "Party Raid created.", create("Alice", "  Raid ", PartyAccess.PASSWORD, "pw", 4));
        // Name clashes ignore case, while the password check in the next lines does not: "PW"
        // fails where "pw" works.
        check(false, "The party name RAID is already taken.", create("Bob", "RAID", PartyAccess.PUBLIC, null, 4));
        check(false, "You are already in a party.", create("Alice", "Other", PartyAccess.PUBLIC, null, 4));
        UUID raid = partyOf("Alice");
        check(false, "Wrong password.", manager.joinParty(player("Bob"), raid, "PW", 0));
        check(true, "You joined the party Raid.", manager.joinParty(player("Bob"), raid, "pw", 0));
        check(true, "Party Crew created.", create("Carol", "Crew", PartyAccess.INVITE_ONLY, null, 4));
        check(false, "This party is invite-only.", manager.joinParty(player("Dave"), partyOf("Carol"), "", 0));
    }

    @Test
    void memberLimitAndInviteReservations() {
        check(false, "The member limit must be between 2 and 10.", create("Alice", "Crew", PartyAccess.PUBLIC, null, 11));
        check(false, "The member limit must be between 2 and 10.", create("Alice", "Crew", PartyAccess.PUBLIC, null, 1));
        create("Alice", "Crew", PartyAccess.PUBLIC, null, 3);
        UUID crew = partyOf("Alice");
        // A pending invite holds a slot. With a limit of 3, Alice and the invite for Bob leave
        // room for Carol only, Dave is refused, and Bob can still accept.
        long tick = host.server().getTickCount();
        check(true, "Bob was invited to the party.", manager.invite(player("Alice"), player("Bob"), tick));
        check(true, "You joined the party Crew.", manager.joinParty(player("Carol"), crew, null, tick));
        check(false, "That party is full.", manager.joinParty(player("Dave"), crew, null, tick));
        check(true, "You joined the party Crew.", manager.acceptInvite(player("Bob"), tick));
        assertEquals(3, manager.party(crew).orElseThrow().size());
    }

    @Test
    void officersInviteOnlyWhileAllowed() {
        host.run("Alice /party invite Bob");
        host.run("Bob /party accept");
        host.run("Alice /party promote Bob");
        long tick = host.server().getTickCount();
        check(true, "Carol was invited to the party.", manager.invite(player("Bob"), player("Carol"), tick));
        // Officers can invite by default, as Bob's first invite shows. This toggle takes that
        // right away while the leader keeps it.
        manager.toggleOfficerInvite(player("Alice"));
        check(false, "You are not allowed to invite players to this party.", manager.invite(player("Bob"), player("Dave"), tick));
        check(true, "Dave was invited to the party.", manager.invite(player("Alice"), player("Dave"), tick));
    }
}
