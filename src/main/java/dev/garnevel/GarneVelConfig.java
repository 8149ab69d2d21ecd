/*
 * Defines the common Forge config spec in a static initializer, grouping options into general,
 * experienceSharing, friendlyFireProtection, memberLocator, diagnostics and integration sections
 * through matched push and pop calls, then builds SPEC, which GarneVel registers. Static getters
 * read values only after SPEC.isLoaded(); before that they fall back: persistence and XP logging
 * read as off, the three host permissions and the team bridge as on, party size as
 * Party.MAX_MEMBERS and the XP radius as 2 chunks.
 */
package dev.garnevel;

import dev.garnevel.party.Party;

import net.minecraftforge.common.ForgeConfigSpec;

public final class GarneVelConfig {
    /**
     * Assigned last in the static block, after every value has been defined on the builder.
     */
    public static final ForgeConfigSpec SPEC;

    private static final ForgeConfigSpec.BooleanValue PERSISTENT_PARTIES;
    private static final ForgeConfigSpec.IntValue MAXIMUM_PARTY_SIZE;
    private static final ForgeConfigSpec.BooleanValue XP_SHARING_ALLOWED;
    private static final ForgeConfigSpec.IntValue XP_SHARING_MAX_RADIUS_CHUNKS;
    private static final ForgeConfigSpec.BooleanValue FRIENDLY_FIRE_PROTECTION_ALLOWED;
    private static final ForgeConfigSpec.BooleanValue MEMBER_LOCATOR_ALLOWED;
    private static final ForgeConfigSpec.BooleanValue LOG_XP_SHARING;
    private static final ForgeConfigSpec.BooleanValue VANILLA_TEAM_BRIDGE;

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();

        // Each push opens a section that the following keys belong to until the matching pop; this
        // is why the key "allowed" can appear in three separate sections.
        builder.comment("General server behavior.").push("general");
        PERSISTENT_PARTIES = builder
                .comment(
                        "Keeps parties, members, roles and party settings across disconnects and server restarts.",
                        "Completely offline parties remain stored and members rejoin them automatically on login.",
                        "When disabled, Better Party retains its original session-only behavior.",
                        "Changing this option requires a server restart.",
                        "Default: true")
                .define("persistentParties", true);

        // The range runs from Party.MIN_MEMBERS to Party.MAX_MEMBERS, with the maximum as default,
        // so a host can lower the cap but never raise it beyond the party class limit.
        MAXIMUM_PARTY_SIZE = builder
                .comment(
                        "Hard maximum number of players in a party, including its leader.",
                        "Party leaders cannot select a larger limit and no join path can exceed it.",
                        "Existing oversized parties keep their members, but cannot add anyone",
                        "until their size is below this limit.",
                        "Default: 10")
                .defineInRange("maximumPartySize", Party.MAX_MEMBERS, Party.MIN_MEMBERS, Party.MAX_MEMBERS);
        builder.pop();

        builder.comment("Host-controlled experience sharing rules for dedicated, singleplayer and LAN servers.")
                .push("experienceSharing");
        XP_SHARING_ALLOWED = builder
                .comment(
                        "Allows party leaders to enable shared experience for their party.",
                        "When disabled, XP sharing is blocked server-side and its menu control is disabled.",
                        "Default: true")
                .define("allowed", true);
        // Stored in chunks, from 1 to 32; xpSharingMaxRadiusBlocks converts it, so the limit spans
        // 16 to 512 blocks.
        XP_SHARING_MAX_RADIUS_CHUNKS = builder
                .comment(
                        "Maximum XP sharing distance party leaders may select in their party menu.",
                        "For example, a value of 6 lets party leaders choose from 1 through 6 chunks.",
                        "One chunk equals 16 blocks.",
                        "Default: 2")
                .defineInRange("maxRadiusChunks", 2, 1, 32);
        builder.pop();

        builder.comment("Host-controlled friendly-fire rules for dedicated, singleplayer and LAN servers.")
                .push("friendlyFireProtection");
        FRIENDLY_FIRE_PROTECTION_ALLOWED = builder
                .comment(
                        "Allows party leaders to protect their party from friendly fire.",
                        "When disabled, party members can always damage one another and",
                        "leaders cannot enable friendly-fire protection.",
                        "Default: true")
                .define("allowed", true);
        builder.pop();

        builder.comment("Host-controlled member-locator rules for dedicated, singleplayer and LAN servers.")
                .push("memberLocator");
        MEMBER_LOCATOR_ALLOWED = builder
                .comment(
                        "Allows party leaders to enable the member locator.",
                        "When disabled, the locator is turned off for every party,",
                        "leaders cannot enable it and exact member positions are not sent to clients.",
                        "Default: true")
                .define("allowed", true);
        builder.pop();

        builder.comment("Optional diagnostics. Keep these disabled on production servers.").push("diagnostics");
        LOG_XP_SHARING = builder
                .comment(
                        "Logs every successful shared XP-orb pickup to the server log.",
                        "The entry contains the party, collector, original orb value,",
                        "recipient shares and each recipient's distance from the collector.",
                        "Default: false")
                .define("logXpSharing", false);
        builder.pop();

        builder.comment("Compatibility with vanilla teams and mods that use them.").push("integration");
        VANILLA_TEAM_BRIDGE = builder
                .comment(
                        "Synchronizes each Better Party with a real vanilla scoreboard team.",
                        "Leaving or changing that team also ends the party membership.",
                        "Players already assigned to a foreign team are never moved automatically.",
                        "Disable this only when another mod must have exclusive ownership of teams.",
                        "Default: true")
                .define("vanillaTeamBridge", true);
        builder.pop();

        SPEC = builder.build();
    }

    private GarneVelConfig() {
    }

    public static boolean persistentPartiesEnabled() {
        // Reads as false until the config is loaded, so parties stay session-only before then.
        return SPEC.isLoaded() && PERSISTENT_PARTIES.get();
    }

    public static boolean logXpSharing() {
        return SPEC.isLoaded() && LOG_XP_SHARING.get();
    }

    public static boolean xpSharingAllowed() {
        // The permission getters return true until the config is loaded, matching their defined
        // defaults.
        return !SPEC.isLoaded() || XP_SHARING_ALLOWED.get();
    }

    public static int maximumPartySize() {
        // The fallback equals the defined default, so callers see the same cap before and after
        // loading unless the host changed it.
        return SPEC.isLoaded() ? MAXIMUM_PARTY_SIZE.get() : Party.MAX_MEMBERS;
    }

    public static boolean friendlyFireProtectionAllowed() {
        return !SPEC.isLoaded() || FRIENDLY_FIRE_PROTECTION_ALLOWED.get();
    }

    public static boolean memberLocatorAllowed() {
        return !SPEC.isLoaded() || MEMBER_LOCATOR_ALLOWED.get();
    }

    public static int xpSharingMaxRadiusChunks() {
        // The fallback of 2 mirrors the default defined for maxRadiusChunks above.
        return SPEC.isLoaded() ? XP_SHARING_MAX_RADIUS_CHUNKS.get() : 2;
    }

    public static int xpSharingMaxRadiusBlocks() {
        // One chunk is 16 blocks, e.g. the default 2 chunks gives 32 blocks and the maximum 32
        // gives 512; GarneVel uses this to cap each party's own XP radius.
        return xpSharingMaxRadiusChunks() * 16;
    }

    public static boolean vanillaTeamBridgeEnabled() {
        // Before loading the bridge reads as enabled, so tick-time team reconciliation in
        // GarneVel's handler is not switched off while the config is still unread.
        return !SPEC.isLoaded() || VANILLA_TEAM_BRIDGE.get();
    }
}
