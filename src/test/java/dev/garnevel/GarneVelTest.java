/*
 * Checks that a player with no party who runs /party gets the hint, seen as a chat line the host
 * prints as "[name] message".
 */
package dev.garnevel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class GarneVelTest extends HostTest {
    @Test
    void partyWithoutAPartyAnswersWithTheHint() {
        host.run("join Alice");
        assertEquals(List.of("[Alice] [Party] You are not in a party. Invite a player with /party invite <player> or open the party menu."),
                host.run("Alice /party"));
    }
}
