package dev.garnevel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.garnevel.example.ExampleHost;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GarneVelTest {
    @TempDir
    Path run;

    @Test
    void partyWithoutAPartyAnswersWithTheHint() {
        ExampleHost host = new ExampleHost(run, line -> { });
        host.run("join Alice");
        assertEquals(List.of("[Alice] [Party] You are not in a party. Invite a player with /party invite <player> or open the party menu."),
                host.run("Alice /party"));
    }
}
