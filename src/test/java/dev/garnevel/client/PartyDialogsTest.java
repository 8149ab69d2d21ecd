/*
 * Drives the client party menu's dialogs through the host's scripted input, then checks which
 * screen is open and what the server state became. The run helper joins all printed lines into one
 * string, so dialog text and chat messages can be searched together. screen() and party() come
 * from the base test and read the open screen and a player's party.
 */
package dev.garnevel.client;

import static org.junit.jupiter.api.Assertions.*;

import dev.garnevel.HostTest;
import dev.garnevel.party.*;
import org.junit.jupiter.api.Test;

/** C2 (password), C4 (confirmation), C5 (settings), C6 (invitation prompt): the party menu's dialogs. */
class PartyDialogsTest extends HostTest {
    /**
     * Lines run in order, and each printed line keeps its place, ending with a newline.
     */
    String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) host.run(line).forEach(printed -> out.append(printed).append('\n'));
        return out.toString();
    }

    /**
     * Cancel and key 256 each return to the menu with the party intact. Only Confirm sends the
     * disband, after which neither player has a party.
     */
    @Test
    void confirmationSendsOnlyOnConfirm() {
        run("join Alice", "join Bob", "Alice /party invite Bob", "Bob /party accept", "key", "click Disband");
        String dialog = run("screen");
        assertTrue(dialog.contains("Disband") && dialog.contains("This cannot be undone.") && dialog.contains("#1 Cancel"), dialog);
        run("click Cancel");
        assertInstanceOf(PartyScreen.class, screen());
        run("click Disband", "press 256");
        assertInstanceOf(PartyScreen.class, screen());
        assertNotNull(party("Alice"));
        run("click Disband", "click Confirm");
        assertInstanceOf(PartyScreen.class, screen());
        assertNull(party("Alice"));
        assertNull(party("Bob"));
    }

    @Test
    void passwordPartyJoinsThroughPasswordScreen() {
        run("join Alice", "join Carol");
        // Carol's password party is made directly on the server, so Alice's menu offers it through
        // a Password button.
        PartyManager.forServer(host.server()).createParty(player("Carol"), "Vault", PartyAccess.PASSWORD, "sesame", 5, PartyCategory.OTHER);
        run("key", "click Password");
        assertInstanceOf(PartyPasswordScreen.class, screen());
        assertTrue(run("screen").contains("Vault"));
        run("type #0 sesame", "click Cancel");
        assertInstanceOf(PartyScreen.class, screen());
        assertNull(party("Alice"), "cancel sends nothing");
        // A wrong password is reported in chat and returns to the menu without joining.
        String wrong = run("click Password", "type #0 wrong", "click Join");
        assertTrue(wrong.contains("Wrong password."), wrong);
        assertInstanceOf(PartyScreen.class, screen());
        assertNull(party("Alice"));
        String typed = run("tick 4", "click Password", "type #0 sesame", "screen");
        // The field shows six bullets for the six typed letters and never the plain text.
        assertTrue(typed.contains("••••••") && !typed.contains("  sesame"), "the password is masked: " + typed);
        run("click Join");
        assertEquals("Vault", party("Alice").name());
    }

    @Test
    void invitationPromptShowsCountdownAndAnswers() {
        run("join Alice", "join Bob", "join Carol", "Bob /party invite Alice", "tick 40");
        // A command invite reaches the client with its next full sync: here the menu's.
        run("key");
        assertInstanceOf(PartyInvitationScreen.class, screen());
        // 40 ticks is 2 seconds at 20 ticks per second, so Expires in 28 s fits a 30-second
        // lifetime, which the expiry test brackets between 590 and 610 ticks.
        String prompt = run("screen");
        assertTrue(prompt.contains("Bob invites you to join") && prompt.contains("Party · Bob")
                && prompt.contains("Expires in 28 s"), prompt);
        // Denying is announced to the inviter, and the prompt gives way to the menu.
        assertTrue(run("click Deny").contains("[Bob] [Party] Alice declined the party invitation."));
        assertInstanceOf(PartyScreen.class, screen());
        assertNull(party("Alice"));
        // While the menu is open, its refresh delivers a new invite within 100 ticks and opens the
        // prompt.
        run("Carol /party invite Alice", "tick 100");
        assertInstanceOf(PartyInvitationScreen.class, screen(), "the open menu's refresh brings the invite");
        run("click Accept");
        assertEquals(party("Carol"), party("Alice"));
        assertInstanceOf(PartyScreen.class, screen());
    }

    @Test
    void invitationPromptOpensOncePerInvite() {
        // Once dismissed, the prompt stays closed through 120 ticks of refreshes for the same
        // invite.
        run("join Alice", "join Bob", "Bob /party invite Alice", "key", "press 256", "tick 120");
        assertInstanceOf(PartyScreen.class, screen());
    }

    @Test
    void invitationPromptClosesWhenTheInviteExpires() {
        // At 590 ticks the invite is still live; 20 more ticks pass its expiry, and the prompt
        // gives way to the menu.
        run("join Alice", "join Bob", "Bob /party invite Alice", "key", "tick 590");
        assertInstanceOf(PartyInvitationScreen.class, screen());
        run("tick 20");
        assertInstanceOf(PartyScreen.class, screen());
        assertTrue(run("screen").contains("Private (inactive)"));
    }

    @Test
    void leaderEditsAndSavesDetails() {
        // Each click moves a setting one step from its current value: Invite to Password, Listed
        // On to Off, Other to Adventure, PvP Off to On, and XP radius from 2 chunks to 1. Typing
        // into field #1 appends to the prefilled name. Carol joins while the form is open, so the
        // form has to survive a party update.
        run("join Alice", "join Bob", "join Carol", "Alice /party invite Bob", "Bob /party accept", "key",
                "click Party settings", "type #1  Club", "click Access: Invite", "type #4 pw", "click Listed: On",
                "click Category: Other", "click PvP: Off", "click XP radius", "Alice /party invite Carol", "Carol /party accept", "tick 10");
        // An unrelated party update keeps the leader's unsaved edits.
        String form = run("screen");
        assertTrue(form.contains("#1 Party name = \"Party · Alice Club\"") && form.contains("Access: Password")
                && form.contains("Listed: Off") && form.contains("1 chunk (16 blocks)"), form);
        assertTrue(run("click Save").contains("[Alice] [Party] Party details saved."));
        Party party = party("Alice");
        assertEquals("Party · Alice Club", party.name());
        assertEquals(PartyAccess.PASSWORD, party.access());
        assertTrue(party.passwordMatches("pw"));
        assertFalse(party.publiclyListed());
        assertEquals(PartyCategory.ADVENTURE, party.category());
        assertTrue(party.friendlyFire());
        assertEquals(16, party.xpShareRadius());
        assertEquals(3, party.size());
    }

    /**
     * A member sees the leader's values with every control inactive, and the x typed into the name
     * field is not kept.
     */
    @Test
    void membersSeeSettingsReadOnly() {
        run("join Alice", "join Bob", "Bob /party invite Alice", "key", "click Accept", "tick", "click Party settings", "type #1 x");
        String form = run("screen");
        assertTrue(form.contains("#1 Party name = \"Party · Bob\"") && form.contains(" Save (inactive)")
                && form.contains(" XP radius: 2 chunks (32 blocks) (inactive)") && form.contains("Only the party leader"), form);
        // Twelve pieces means eleven controls are marked inactive, Save among them.
        assertEquals(12, form.split("\\(inactive\\)").length, form);
        // A member's form follows the server.
        assertTrue(run("Bob /party pvp", "tick 10", "screen").contains("PvP: On (inactive)"));
    }
}
