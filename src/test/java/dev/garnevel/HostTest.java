/*
 * Base for tests that drive an example host; the helpers look players and parties up through the
 * current host's server.
 */
package dev.garnevel;

import dev.garnevel.example.ExampleHost;
import dev.garnevel.party.Party;
import dev.garnevel.party.PartyManager;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** A fresh example host per test in its own run folder; everything it prints is kept in out. */
public abstract class HostTest {
    @TempDir
    protected Path dir;
    /**
     * Never cleared, so it holds every line of the test, unlike run's per-command list.
     */
    protected final List<String> out = new ArrayList<>();
    protected ExampleHost host;

    @BeforeEach
    protected void startHost() {
        host = new ExampleHost(dir, out::add);
    }

    protected ServerPlayer player(String name) {
        // Returns null for an offline name rather than throwing.
        return host.server().getPlayerList().getPlayerByName(name);
    }

    protected PartyManager manager() {
        return PartyManager.forServer(host.server());
    }

    protected Party party(String name) {
        // The player must be online, since a null player fails on getUUID; null is returned when
        // they are in no party.
        return manager().partyOf(player(name).getUUID()).orElse(null);
    }

    protected static Screen screen() {
        // Reads the static client instance rather than going through host.
        return Minecraft.getInstance().gui.screen();
    }
}
