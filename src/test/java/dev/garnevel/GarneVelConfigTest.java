/*
 * Checks the common config file through host starts, since each start loads it from
 * runFolder/config. One test starts on an empty folder and expects a file with commented defaults;
 * the other writes its own values, some out of range, and checks what is read and what is written
 * back. GarneVelConfig is read statically, so each assertion sees the config of the latest host.
 */
package dev.garnevel;

import static org.junit.jupiter.api.Assertions.*;

import dev.garnevel.example.ExampleHost;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GarneVelConfigTest {
    @TempDir
    Path dir;

    @Test
    void startWritesCommentedDefaults() throws Exception {
        // No file exists yet, so loading writes the defaults with their comments.
        new ExampleHost(dir, line -> { });
        String toml = Files.readString(dir.resolve("config/better_party-common.toml"));
        assertTrue(toml.contains("[general]"), toml);
        assertTrue(toml.contains("#Default: 10\n\t#Range: 2 ~ 10\n\tmaximumPartySize = 10"), toml);
        assertTrue(toml.contains("[experienceSharing]"), toml);
        assertTrue(toml.contains("#Range: 1 ~ 32\n\tmaxRadiusChunks = 2"), toml);
        assertTrue(toml.contains("vanillaTeamBridge = true"), toml);
        assertTrue(GarneVelConfig.persistentPartiesEnabled());
        assertEquals(10, GarneVelConfig.maximumPartySize());
        // The radius in blocks is the chunk radius times 16: the default 2 chunks gives 32.
        assertEquals(32, GarneVelConfig.xpSharingMaxRadiusBlocks());
        assertTrue(GarneVelConfig.xpSharingAllowed() && GarneVelConfig.friendlyFireProtectionAllowed()
                && GarneVelConfig.memberLocatorAllowed() && GarneVelConfig.vanillaTeamBridgeEnabled());
        assertFalse(GarneVelConfig.logXpSharing());
    }

    @Test
    void editedValuesAreReadAndOutOfRangeOnesFallBack() throws Exception {
        Path file = dir.resolve("config/better_party-common.toml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, """
                [general]
                persistentParties = false
                maximumPartySize = 11
                [experienceSharing]
                allowed = false
                maxRadiusChunks = 5
                [friendlyFireProtection]
                allowed = false
                [memberLocator]
                allowed = false
                [diagnostics]
                logXpSharing = true
                [integration]
                vanillaTeamBridge = false
                """);
        new ExampleHost(dir, line -> { });
        // 11 lies outside the range 2 to 10, so the default 10 is used instead.
        assertEquals(10, GarneVelConfig.maximumPartySize());
        // 5 chunks is in range, so 5 times 16 gives 80 blocks.
        assertEquals(80, GarneVelConfig.xpSharingMaxRadiusBlocks());
        assertFalse(GarneVelConfig.persistentPartiesEnabled() || GarneVelConfig.xpSharingAllowed()
                || GarneVelConfig.friendlyFireProtectionAllowed() || GarneVelConfig.memberLocatorAllowed()
                || GarneVelConfig.vanillaTeamBridgeEnabled());
        assertTrue(GarneVelConfig.logXpSharing());
        // The corrected value is also written back into the file.
        assertTrue(Files.readString(file).contains("maximumPartySize = 10"));
        // Only one key is left and it is below the range of 1 to 32, so the next start falls back
        // to 2 chunks, and the missing keys take their defaults again, which is why sharing is
        // allowed once more.
        Files.writeString(file, "[experienceSharing]\nmaxRadiusChunks = 0\n");
        new ExampleHost(dir, line -> { });
        assertEquals(2, GarneVelConfig.xpSharingMaxRadiusChunks());
        assertTrue(GarneVelConfig.xpSharingAllowed());
    }
}
