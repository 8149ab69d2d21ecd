/*
 * Drives PartyScreen through HostTest's scripted host. run() feeds console lines such as join,
 * key, click, type and tick to the host and joins everything they print, so a "screen" line
 * returns the current widget dump for assertions to search. Tests set up players and parties with
 * chat commands or directly through manager(). They then click through the lobby, the create form
 * and the member list, and check the server's state with party(), player() and invited(). Clicks
 * that follow another action are preceded by a few ticks, so the client has the updated snapshot
 * and the per-player action throttle has passed.
 */
package dev.garnevel.client;

import static org.junit.jupiter.api.Assertions.*;

import dev.garnevel.HostTest;
import dev.garnevel.network.OnlinePlayerSnapshot;
import dev.garnevel.party.*;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import org.junit.jupiter.api.Test;

/** C1-C4: the party key, the lobby tabs and the in-party member list of PartyScreen. */
class PartyScreenTest extends HostTest {
    String run(String... lines) {
        StringBuilder out = new StringBuilder();
        // Every printed line gets a trailing newline, so an assertion can match a run of
        // consecutive lines such as "#10 Join\n#11 Join (inactive)\n".
        for (String line : lines) host.run(line).forEach(printed -> out.append(printed).append('\n'));
        return out.toString();
    }

    boolean invited(String name) {
        // The server's current tick is passed in, so the invitation lookup is made at the present
        // moment of the test.
        return manager().invitationFor(player(name).getUUID(), host.server().getTickCount()).isPresent();
    }

    @Test
    void partyKeyOpensMenuAndRequestsFullSync() {
        // The party key is pressed while the inventory screen is open.
        run("join Alice", "join Keyla", "inventory", "key");
        // A press while another screen is open is consumed, not kept for later.
        assertInstanceOf(InventoryScreen.class, screen());
        // Escape (GLFW 256) closes the inventory; the tick shows that no screen is left, so the
        // earlier key press was not replayed.
        run("press 256", "tick");
        assertNull(screen());
        run("press 89", "tick"); // the default binding, Y
        assertInstanceOf(PartyScreen.class, screen());
        // Only the full sync (REQUEST_SYNC) carries the online-player directory.
        assertTrue(PartyClientState.snapshot().onlinePlayers().stream().map(OnlinePlayerSnapshot::name).anyMatch("Keyla"::equals));
    }

    @Test
    void worldPartiesSearchFiltersAndJoinPublic() {
        run("join Alice", "join Bob", "join Carol", "join Eve", "join Frank");
        manager().createParty(player("Bob"), "Sunny", PartyAccess.PUBLIC, "", 5, PartyCategory.ADVENTURE);
        manager().createParty(player("Carol"), "Vault", PartyAccess.PASSWORD, "pw", 5, PartyCategory.BUILDING);
        manager().createParty(player("Eve"), "Tiny", PartyAccess.PUBLIC, "", 2, PartyCategory.OTHER);
        // Eve's party allows 2 members, so Frank's joining fills Tiny.
        manager().joinParty(player("Frank"), party("Eve").id(), "", 0);
        String all = run("key", "screen");
        assertTrue(all.contains("Sunny") && all.contains("Tiny") && all.contains("Vault"), all);
        // Rows sort by name: Sunny, Tiny (full, so its Join is off), Vault.
        assertTrue(all.contains("#10 Join\n#11 Join (inactive)\n#12 Password\n"), all);

        // The search is case-insensitive: "VAU" finds Vault.
        String searched = run("type #4 VAU", "click Search", "screen");
        assertTrue(searched.contains("Vault") && !searched.contains("Sunny"), searched);
        // "bob" matches Sunny through its leader's name, not the party name.
        String leader = run("click Clear", "type #4 bob", "click Search", "screen");
        assertTrue(leader.contains("Sunny") && !leader.contains("Vault"), "leader names match too");
        assertTrue(run("click Clear", "screen").contains("Vault"));

        // The free-slots filter hides Tiny because Tiny is full.
        String free = run("click Free slots only: Off", "screen");
        assertTrue(free.contains("Sunny") && !free.contains("Tiny"), free);
        run("click Free slots only: On");
        // One step from All selects Sunny's category, which hides both Vault and Tiny.
        String adventure = run("click Category: All", "screen");
        assertTrue(adventure.contains("Sunny") && !adventure.contains("Vault") && !adventure.contains("Tiny"), adventure);
        // Five more steps move the category filter to a setting that lists Vault again, as the
        // next assertion needs.
        for (int i = 0; i < 5; i++) run("click Category:");
        // Access steps from All through Public to Password, which leaves only the
        // password-protected Vault.
        String password = run("click Access: All", "click Access: Public", "screen");
        assertTrue(password.contains("Vault") && !password.contains("Sunny"), password);
        // Two more access steps move past Password; the Join that is then clicked belongs to
        // Sunny, as the assertion shows.
        run("click Access: Password", "click Access: Invite", "click Join");
        assertEquals("Sunny", party("Alice").name());
    }

    @Test
    void inviteOnlyRowNeedsAnInvite() {
        // An invite sent to Eve does not make Dave's invite-only row joinable for Alice.
        run("join Alice", "join Dave", "join Eve", "Dave /party invite Eve", "key");
        assertTrue(run("screen").contains("Private (inactive)"));
        // Once Alice has her own invitation, the party key first shows the invitation screen;
        // escaping it reveals Dave's row with an Accept button.
        run("press 256", "Dave /party invite Alice", "tick 20", "key");
        assertInstanceOf(PartyInvitationScreen.class, screen());
        run("press 256");
        assertTrue(run("screen").contains("#10 Accept\n"));
        run("click Accept");
        assertEquals(party("Dave"), party("Alice"));
    }

    @Test
    void createTabSendsCreatePartyWithInvites() {
        // Trace: the typed " Crew" is appended to the default name, Access steps Public to Invite
        // to Password, Max goes from 5 to 6, Category goes from Other to Adventure, and Bob is
        // ticked for an invite.
        run("join Alice", "join Bob", "join Carol", "join Dave", "key", "click Create party", "type #4  Crew",
                "click Access: Public", "click Access: Invite", "click Max: 5", "click Category: Other", "click Bob");
        // Password access without a password is refused by the server; the drafts stay.
        assertTrue(run("click #9").contains("Password access needs a password."));
        assertNull(party("Alice"));
        // The password is typed into field #7, and Enter (GLFW 257) in field #13 adds Carol. A
        // limit of 6 leaves 5 places besides the leader, which gives "(2/5 selected)", and the
        // password appears only as dots.
        String form = run("tick 5", "type #7 sesame", "type #13 Carol", "press 257", "screen");
        assertTrue(form.contains("#4 Party name = \"Party · Alice Crew\"") && form.contains("✓ Carol")
                && form.contains("(2/5 selected)") && form.contains("••••••") && !form.contains("  sesame"), form);
        // The second submit has a password and goes through.
        run("click #9");
        Party party = party("Alice");
        assertEquals("Party · Alice Crew", party.name());
        assertEquals(PartyAccess.PASSWORD, party.access());
        assertTrue(party.passwordMatches("sesame"));
        // The single Max click raised the limit from 5 to 6.
        assertEquals(6, party.memberLimit());
        assertEquals(PartyCategory.ADVENTURE, party.category());
        assertTrue(invited("Bob") && invited("Carol") && !invited("Dave"));
        assertTrue(run("tick", "screen").contains("Alice (Leader)"), "the menu switches to the party view");
    }

    @Test
    void createDraftsSurviveRefreshAndLimitWrapTrimsInvites() {
        // With the default limit of 5, four invite places are open besides the leader.
        run("join Alice", "join Bob", "join Carol", "key", "click Create party", "type #4 !", "click Bob", "click Carol");
        // The menu's periodic sync brings Dave in; the rebuilt form keeps what was typed and chosen.
        String refreshed = run("join Dave", "tick 100", "screen");
        assertTrue(refreshed.contains("Dave") && refreshed.contains("= \"Party · Alice!\"") && refreshed.contains("(2/4 selected)"), refreshed);
        // 5 .. 10 (server maximum), then back to 2, which leaves room for one invite.
        for (int i = 0; i < 6; i++) run("click Max:");
        String form = run("screen");
        // With a limit of 2 only one invite place remains: Bob, the earlier choice, is kept and
        // Carol is dropped.
        assertTrue(form.contains("Max: 2") && form.contains("(1/1 selected)") && form.contains("✓ Bob") && !form.contains("✓ Carol"), form);
    }

    @Test
    void memberActionsGoThroughConfirmation() {
        run("join Alice", "join Bob", "join Carol", "Alice /party invite Bob", "Bob /party accept",
                "Alice /party invite Carol", "Carol /party accept", "key");
        // Kick stays inactive until a member row is selected.
        assertTrue(run("screen").contains("Kick (inactive)"), "nothing selected");
        // Promote opens a confirmation screen instead of acting at once.
        run("click Bob (Member)", "click Promote");
        assertInstanceOf(PartyConfirmationScreen.class, screen());
        run("click Confirm");
        assertEquals(PartyRole.OFFICER, party("Alice").roleOf(player("Bob").getUUID()));
        String officer = run("tick", "screen");
        // After the sync Bob is an officer, so Promote is off and Demote is on.
        assertTrue(officer.contains("Promote (inactive)") && !officer.contains("Demote (inactive)"), officer);
        // Four ticks let the per-player action throttle pass before the next action is sent.
        run("tick 4", "click Demote", "click Confirm");
        assertEquals(PartyRole.MEMBER, party("Alice").roleOf(player("Bob").getUUID()));
        run("tick 4", "click Carol (Member)", "click Kick", "click Confirm");
        assertNull(party("Carol"));
        // After the transfer Bob leads, and Alice is left as an ordinary member who may leave.
        run("tick 4", "click Bob (Member)", "click Make leader", "click Confirm");
        assertEquals(PartyRole.LEADER, party("Bob").roleOf(player("Bob").getUUID()));
        run("tick 4", "click Leave", "click Confirm");
        assertNull(party("Alice"));
        assertTrue(run("tick", "screen").contains("Create party"), "back in the lobby");
    }

    @Test
    void inviteColumnInvitesAndShowsCooldownNotice() {
        // Dave's denial starts the re-invite cooldown for Dave.
        run("join Alice", "join Bob", "join Carol", "join Dave", "Alice /party invite Bob", "Bob /party accept",
                "Alice /party invite Dave", "Dave /party deny", "key");
        String menu = run("screen");
        // The invite column still offers Dave, at widget #6, while his cooldown runs.
        assertTrue(menu.contains("Invite Carol") && menu.contains("#6 Invite Dave\n"), menu);
        run("click Invite Dave");
        String notice = run("screen");
        // The cooldown notice is a dialog with a single OK button, with no second button and no
        // confirmation wording.
        assertTrue(notice.contains("Invitation on cooldown") && notice.contains("#0 OK\n") && !notice.contains("#1")
                && !notice.contains("cannot be undone"), notice);
        assertFalse(invited("Dave"));
        // Pressing keypad Enter (GLFW 335) in the invite field sends the invite for the typed name
        // and keeps PartyScreen open.
        run("click OK", "type #7 carol", "press 335");
        assertInstanceOf(PartyScreen.class, screen());
        assertTrue(invited("Carol"));
        // Once the sync arrives, Carol's pending invite shows as a checked, inactive entry.
        assertTrue(run("tick", "screen").contains("✓ Carol (inactive)"));
    }

    @Test
    void officerKicksOnlyMembers() {
        // Bob leads and Alice is his officer; selecting Bob's row shows what an officer may do to
        // the leader.
        run("join Alice", "join Bob", "join Carol", "Bob /party invite Alice", "Alice /party accept", "Bob /party invite Carol",
                "Carol /party accept", "Bob /party promote Alice", "key", "click Bob (Leader)");
        String menu = run("screen");
        // As an officer, Alice cannot kick the leader and sees neither Promote nor Disband.
        assertTrue(menu.contains("Kick (inactive)") && !menu.contains("Promote") && !menu.contains("Disband"), menu);
        run("click Carol (Member)", "click Kick", "click Confirm");
        assertNull(party("Carol"));
    }
}
