/*
 * Tests the client-to-server PartyActionPayload path, the snapshot and member-data payloads sent
 * back, and the stream codecs' size limits. Alice is the local client. send() waits out the action
 * throttle, clears the output list "out" inherited from HostTest, calls PartyNetwork.sendToServer
 * and returns the last message printed, so each assertion sees only the reply to that one action.
 * The results are then checked through manager(), party() and PartyClientState's latest snapshot.
 * The codec tests encode into a Netty heap buffer and decode it again, and also build raw buffers
 * to reach the decoders' rejection paths.
 */
package dev.garnevel.network;

import static dev.garnevel.network.PartyActionPayload.Action.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.garnevel.HostTest;
import dev.garnevel.api.v1.client.GarneVelClientApi;
import dev.garnevel.api.v1.model.PartyMemberData;
import dev.garnevel.api.v1.model.PartyMemberValue;
import dev.garnevel.api.v1.model.PartyMemberVitals;
import dev.garnevel.api.v1.model.PartyStatusEffect;
import dev.garnevel.api.v1.settings.AddonSettingDefinition;
import dev.garnevel.api.v1.settings.AddonSettingScope;
import dev.garnevel.api.v1.settings.GarneVelAddonSettings;
import dev.garnevel.client.PartyClientState;
import dev.garnevel.party.*;

import io.netty.buffer.Unpooled;
import java.util.*;
import java.util.function.Consumer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PartyNetworkTest extends HostTest {
    @BeforeEach
    void start() {
        // Alice, Bob and Carol are online in every test; Dave is not, unless a test adds him.
        List.of("Alice", "Bob", "Carol").forEach(name -> host.run("join " + name));
    }

    /** Alice (the local client) sends one action after the action throttle has passed. */
    private String send(PartyActionPayload.Action action, String value, String secret, int option, int limit, int category, String target) {
        // Four ticks are enough: actionsAndFullSyncsAreThrottledPerPlayer shows that an action
        // sent three ticks after the last one is dropped, and that one more tick lets it through.
        host.run("tick 4");
        out.clear();
        PartyNetwork.sendToServer(new PartyActionPayload(action, value, secret, option, limit, category, target));
        // An empty string means the action printed nothing.
        return out.isEmpty() ? "" : out.get(out.size() - 1);
    }

    private String send(PartyActionPayload.Action action, String value) {
        // The shorter form sends zero for option, limit and category, with an empty secret and
        // target.
        return send(action, value, "", 0, 0, 0, "");
    }

    private String create() {
        // This creates "Raiders" with a limit of 4, category index 0 and no one to invite.
        return send(CREATE_PARTY, "Raiders", "", 0, 4, 0, "");
    }

    private PartyRole role(String name) {
        return party(name).roleOf(player(name).getUUID());
    }

    @Test
    void menuActionsChangeThePartyOverTheNetwork() {
        // The target is a comma list with extra spaces, a repeated name in a different case and an
        // offline player; the reply counts two invites sent and one failed.
        assertEquals("[Alice] [Party] Party Raiders created. Invitations sent: 2, failed: 1.",
                send(CREATE_PARTY, "Raiders", "", 0, 4, 0, "Bob, Carol,bob,Dave"));
        assertTrue(out.contains("[Carol] [Party] Alice invited you to their party. Type /party accept to join, or /party deny to decline. The invitation expires in 30 seconds."));
        host.run("Bob /party accept");
        host.run("Carol /party accept");
        // A target name is matched regardless of case.
        assertEquals("[Alice] [Party] Member promoted to officer.", send(PROMOTE, "bob"));
        assertEquals(PartyRole.OFFICER, role("Bob"));
        assertEquals("[Alice] [Party] Officer demoted to member.", send(DEMOTE, "Bob"));
        assertEquals("[Alice] [Party] Player removed from the party.", send(KICK, "Carol"));
        assertNull(party("Carol"));
        assertEquals("[Alice] [Party] Carol was invited to the party.", send(INVITE, "Carol"));
        assertEquals("[Alice] [Party] Leadership transferred.", send(TRANSFER_LEADERSHIP, "Bob"));
        // The transfer leaves Alice as an officer, not a plain member.
        assertEquals(List.of(PartyRole.LEADER, PartyRole.OFFICER), List.of(role("Bob"), role("Alice")));
        // As an officer, Alice may not disband.
        assertEquals("[Alice] [Party] Only the party leader can disband the party.", send(DISBAND, ""));
        assertEquals("[Alice] [Party] You left the party.", send(LEAVE, ""));
        assertNull(party("Alice"));
        // Carol's invite was never accepted, so Bob remains alone in the party.
        assertEquals(1, party("Bob").size());
    }

    @Test
    void joinAcceptAndDenyFollowTheAccessRules() {
        manager().createParty(player("Bob"), "Locked", PartyAccess.PASSWORD, "pw", 4, PartyCategory.OTHER);
        manager().createParty(player("Carol"), "Closed", PartyAccess.INVITE_ONLY, "", 4, PartyCategory.OTHER);
        String locked = party("Bob").id().toString();
        // The value must parse as a party UUID.
        assertEquals("[Alice] [Party] Invalid party ID.", send(JOIN_PARTY, "no-uuid"));
        assertEquals("[Alice] [Party] This party is invite-only.", send(JOIN_PARTY, party("Carol").id().toString()));
        // The password travels in the secret field.
        assertEquals("[Alice] [Party] Wrong password.", send(JOIN_PARTY, locked, "nope", 0, 0, 0, ""));
        assertEquals("[Alice] [Party] You joined the party Locked.", send(JOIN_PARTY, locked, "pw", 0, 0, 0, ""));
        send(LEAVE, "");
        // Carol has not invited Alice yet, so accepting fails.
        assertEquals("[Alice] [Party] You have no pending party invitation.", send(ACCEPT, ""));
        host.run("Carol /party invite Alice");
        assertEquals("[Alice] [Party] You declined the invitation.", send(DENY, ""));
        assertTrue(out.contains("[Carol] [Party] Alice declined the party invitation."));
        // Right after the denial the full 300-second cooldown remains.
        assertEquals(List.of("[Carol] [Party] Alice declined your invitation. You can invite them again in 300 seconds."),
                host.run("Carol /party invite Alice"));
        host.run("Bob /party invite Alice");
        // Accepting an invite joins the password party without the password.
        assertEquals("[Alice] [Party] You joined the party Locked.", send(ACCEPT, ""));
    }

    @Test
    void togglesAndCyclesChangeTheLeadersParty() {
        // Every toggle needs a party.
        assertEquals("[Alice] [Party] You are not in a party.", send(TOGGLE_LISTED, ""));
        create();
        Party party = party("Alice");
        assertEquals("[Alice] [Party] PvP between party members is now on.", send(TOGGLE_PVP, ""));
        assertEquals("[Alice] [Party] XP sharing is now off.", send(TOGGLE_XP, ""));
        assertEquals("[Alice] [Party] The party is no longer listed publicly.", send(TOGGLE_LISTED, ""));
        assertEquals("[Alice] [Party] Officers can no longer invite players.", send(TOGGLE_OFFICER_INVITE, ""));
        assertEquals("[Alice] [Party] Officers can no longer kick members.", send(TOGGLE_OFFICER_KICK, ""));
        // One expiry step gives 30 seconds, and two radius steps give 16 and then 32 blocks.
        assertEquals("[Alice] [Party] Invitations now expire after 30 seconds.", send(CYCLE_INVITE_EXPIRY, ""));
        assertEquals("[Alice] [Party] XP sharing radius set to 16 blocks.", send(CYCLE_XP_RADIUS, ""));
        assertEquals("[Alice] [Party] XP sharing radius set to 32 blocks.", send(CYCLE_XP_RADIUS, ""));
        // Each flag has flipped from its value at creation: PvP on, and the other four off.
        assertEquals(List.of(true, false, false, false, false),
                List.of(party.friendlyFire(), party.shareExperience(), party.publiclyListed(), party.officersCanInvite(), party.officersCanKick()));
        host.run("Alice /party invite Bob");
        host.run("Bob /party accept");
        assertEquals("[Alice] [Party] Party disbanded.", send(DISBAND, ""));
        // Disbanding tells the remaining member as well.
        assertTrue(out.contains("[Bob] [Party] The party was disbanded."));
        assertNull(party("Bob"));
    }

    @Test
    void updateDetailsReadsEightSettingsFromTheTarget() {
        create();
        Party party = party("Alice");
        // Option 2 selects PASSWORD access, limit 5 is used directly and category 1 selects
        // BUILDING. The eight target fields are, in order: listed 0, officer invite 0, officer
        // kick 1, expiry 30, PvP 1, XP sharing 0, radius 16 and locator 1, as the two assertions
        // below confirm.
        assertEquals("[Alice] [Party] Party details saved.", send(UPDATE_DETAILS, "Renamed", "pw", 2, 5, 1, "0,0,1,30,1,0,16,1"));
        assertEquals(List.of("Renamed", PartyAccess.PASSWORD, 5, PartyCategory.BUILDING, 16),
                List.of(party.name(), party.access(), party.memberLimit(), party.category(), party.xpShareRadius()));
        assertEquals(List.of(false, false, true, true, false, true, true),
                List.of(party.publiclyListed(), party.officersCanInvite(), party.officersCanKick(), party.friendlyFire(),
                        party.shareExperience(), party.memberLocatorEnabled(), party.passwordMatches("pw")));
        // too few fields, a trailing empty field, a word flag, another expiry, a radius over the server maximum, no number
        for (String bad : List.of("0,0,1,30,1,0,16", "0,0,1,30,1,0,16,", "true,0,1,30,1,0,16,1", "0,0,1,60,1,0,16,1",
                "0,0,1,30,1,0,48,1", "0,0,1,30,1,0,x,1")) {
            // Each bad list is rejected with the same message, and the failing input is used as
            // the assertion message.
            assertEquals("[Alice] [Party] Invalid party settings.", send(UPDATE_DETAILS, "Other", "", 0, 5, 0, bad), bad);
        }
        // None of the rejected updates renamed the party, so a bad settings list leaves the whole
        // update unapplied.
        assertEquals("Renamed", party.name());
    }

    @Test
    void actionsAndFullSyncsAreThrottledPerPlayer() {
        create();
        Party party = party("Alice");
        // These payloads are sent without send(), so the throttle is tested on its own.
        PartyNetwork.sendToServer(new PartyActionPayload(TOGGLE_PVP, ""));
        host.run("tick 3");
        PartyNetwork.sendToServer(new PartyActionPayload(TOGGLE_PVP, ""));
        // The second toggle came only three ticks after the first and was dropped.
        assertFalse(party.friendlyFire());
        host.run("tick 1");
        PartyNetwork.sendToServer(new PartyActionPayload(TOGGLE_PVP, ""));
        // A fourth tick was enough for the third toggle to go through.
        assertTrue(party.friendlyFire());

        PartyNetwork.sendToServer(new PartyActionPayload(REQUEST_SYNC, ""));
        host.run("join Dave");
        host.run("tick 19");
        PartyNetwork.sendToServer(new PartyActionPayload(REQUEST_SYNC, ""));
        // Full syncs have their own throttle: a request 19 ticks after the last one is ignored, so
        // the directory still lacks Dave.
        assertEquals(3, PartyClientState.snapshot().onlinePlayers().size());
        host.run("tick 1");
        PartyNetwork.sendToServer(new PartyActionPayload(REQUEST_SYNC, ""));
        // At 20 ticks the request is served and the list includes Dave.
        assertEquals(4, PartyClientState.snapshot().onlinePlayers().size());

        TickRateLimiter limiter = new TickRateLimiter();
        UUID id = UUID.randomUUID();
        // As these calls show, a grant at tick 0 with a last argument of 0 does not block a second
        // grant at tick 0, but a grant with 5 blocks tick 4.
        assertTrue(limiter.tryAcquire(id, 0, 0) && limiter.tryAcquire(id, 0, 5));
        assertFalse(limiter.tryAcquire(id, 4, 5));
        // clear forgets the player, so tick 4 is granted again; a negative last argument is
        // refused.
        limiter.clear(id);
        assertTrue(limiter.tryAcquire(id, 4, 5));
        assertThrows(IllegalArgumentException.class, () -> limiter.tryAcquire(id, 99, -1));
    }

    @Test
    void addonSettingActionsCheckKeyScopeValueAndParty() {
        // The settings registry outlives a single test, so the keys are registered only if they
        // are not there yet.
        if (GarneVelAddonSettings.definition("srvb:net_level").isEmpty()) {
            GarneVelAddonSettings.register(AddonSettingDefinition.integer("srvb:net_level", AddonSettingScope.PERSONAL, 0, 0, 10));
            GarneVelAddonSettings.register(AddonSettingDefinition.bool("srvb:net_flag", AddonSettingScope.PARTY, false));
        }
        assertEquals("[Alice] [Party] Add-on setting saved.", send(SET_PERSONAL_ADDON_SETTING, "srvb:net_level", "007", 0, 0, 0, ""));
        // "007" is stored in the normalised form "7" and sent back in the personal settings of the
        // snapshot.
        assertEquals(Map.of("srvb:net_level", "7"), PartyClientState.snapshot().personalAddonSettings());
        assertEquals("[Alice] [Party] Unknown add-on setting.", send(SET_PERSONAL_ADDON_SETTING, "srvb:none", "1", 0, 0, 0, ""));
        // A party-scoped key cannot be set through the personal action.
        assertEquals("[Alice] [Party] This add-on setting cannot be changed in this scope.",
                send(SET_PERSONAL_ADDON_SETTING, "srvb:net_flag", "true", 0, 0, 0, ""));
        assertEquals("[Alice] [Party] That value is not valid for this add-on setting.",
                send(SET_PERSONAL_ADDON_SETTING, "srvb:net_level", "11", 0, 0, 0, ""));
        // Party-scoped settings need a party.
        assertEquals("[Alice] [Party] You are not in a party.", send(SET_PARTY_ADDON_SETTING, "srvb:net_flag", "true", 0, 0, 0, ""));
        create();
        assertEquals("[Alice] [Party] Add-on setting saved.", send(SET_PARTY_ADDON_SETTING, "srvb:net_flag", "true", 0, 0, 0, ""));
        assertEquals(Map.of("srvb:net_flag", "true"), PartyClientState.snapshot().partyAddonSettings());
    }

    @Test
    void affectedPlayersGetSnapshotsAndMemberDataThroughTheCodecs() {
        host.run("Bob /party invite Alice");
        send(REQUEST_SYNC, "");
        PartySnapshotPayload snapshot = PartyClientState.snapshot();
        assertFalse(snapshot.inParty());
        assertEquals(List.of("Alice", "Bob", "Carol"), snapshot.onlinePlayers().stream().map(OnlinePlayerSnapshot::name).toList());
        // Before Alice accepts, Bob's party is the only listing; it is marked as inviting her,
        // with Bob as the inviter.
        PartyListingSnapshot listing = snapshot.availableParties().get(0);
        assertEquals(List.of(1, "Party · Bob", "Bob", true, "Bob"),
                List.of(snapshot.availableParties().size(), listing.name(), listing.leaderName(), listing.invited(), listing.inviterName()));

        send(ACCEPT, "");
        snapshot = PartyClientState.snapshot();
        // Accepting sends a snapshot that includes the online-player directory.
        assertTrue(snapshot.inParty() && snapshot.directoryIncluded());
        assertEquals(List.of("Bob/LEADER/true/20.0", "Alice/MEMBER/true/20.0"), snapshot.members().stream()
                .map(member -> member.name() + "/" + member.role() + "/" + member.online() + "/" + member.health()).toList());
        assertTrue(GarneVelClientApi.memberData(player("Bob").getUUID()).isPresent());
        host.run("quit Bob");
        host.run("tick 10");
        // Ten ticks after Bob quits, his member entry shows him as offline.
        assertFalse(PartyClientState.snapshot().members().get(0).online());
    }

    private static <T> T roundTrip(StreamCodec<RegistryFriendlyByteBuf, T> codec, T value) {
        // A new Netty heap buffer starts with its reader index at 0, so decode reads back exactly
        // what encode wrote.
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
        codec.encode(buffer, value);
        return codec.decode(buffer);
    }

    private static RegistryFriendlyByteBuf bytes(Consumer<RegistryFriendlyByteBuf> writer) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
        writer.accept(buffer);
        return buffer;
    }

    private static PartySnapshotPayload snapshot(int members, int players, Map<String, String> settings) {
        // A single id is reused for the party, the member, the listing and the directory entries;
        // only the list sizes and the settings map change between calls.
        UUID id = UUID.randomUUID();
        PartyMemberSnapshot member = new PartyMemberSnapshot(id, "Bob", PartyRole.OFFICER, 3, true, 12F, 20F, 2F, 5, 17, 9,
                Identifier.fromNamespaceAndPath("minecraft", "the_nether"), 1.5, 64, -3);
        return new PartySnapshotPayload(true, id, "Raiders", PartyAccess.PASSWORD, true, false, true, true, true, true, 6, 10,
                PartyCategory.PVP, false, true, false, 30, 12, 1, 48, 64, settings, Map.of("a:b", "1"),
                Collections.nCopies(members, member),
                List.of(new PartyListingSnapshot(id, "Raiders", "Bob", PartyAccess.PUBLIC, PartyCategory.TRADING, 2, 4, true, "Bob")),
                Collections.nCopies(players, new OnlinePlayerSnapshot(id, "Bob", true, false, 7)), true);
    }

    @Test
    void codecsRoundTripAndReadersRejectOversizedLists() {
        PartySnapshotPayload snapshot = snapshot(2, 2, Map.of("x:y", "z"));
        // Payload equality compares every field, so any field the codec drops or misorders fails
        // this check.
        assertEquals(snapshot, roundTrip(PartySnapshotPayload.STREAM_CODEC, snapshot));
        PartyActionPayload action = new PartyActionPayload(UPDATE_DETAILS, "Raiders", "pw", 2, 5, 3, "1,0,0,30,0,1,32,1");
        assertEquals(action, roundTrip(PartyActionPayload.STREAM_CODEC, action));
        UUID id = UUID.randomUUID();
        PartyMemberData data = new PartyMemberData(List.of(new PartyStatusEffect("minecraft:speed", 1, 400, false, false, true, true, true, 7)),
                new PartyMemberVitals(0.5F, 300, 300, true, 0, 140), Map.of("srvb:mana", PartyMemberValue.integer(5)));
        PartyMemberDataPayload memberData = new PartyMemberDataPayload(new PartyMemberDataDelta(id, 40, false, Map.of(id, data), Set.of(UUID.randomUUID())));
        assertEquals(memberData, roundTrip(PartyMemberDataPayload.STREAM_CODEC, memberData));

        // A snapshot with 11 members is refused.
        assertThrows(IllegalArgumentException.class, () -> roundTrip(PartySnapshotPayload.STREAM_CODEC, snapshot(11, 0, Map.of())));
        assertThrows(IllegalArgumentException.class,
                () -> roundTrip(PartySnapshotPayload.STREAM_CODEC, snapshot(1, PartySnapshotPayload.MAX_DIRECTORY_ENTRIES + 1, Map.of())));
        Map<String, String> many = new HashMap<>();
        // The loop runs from 0 to 128 inclusive, which gives 129 entries.
        for (int index = 0; index <= 128; index++) many.put("k:" + index, "v");
        assertThrows(IllegalArgumentException.class, () -> roundTrip(PartySnapshotPayload.STREAM_CODEC, snapshot(1, 0, many)));
        assertThrows(IllegalArgumentException.class, () -> PartyMemberDataPayload.STREAM_CODEC.decode(bytes(buffer -> {
            // This hand-writes a UUID, a long and a boolean, then an entry count of 11; the reader
            // rejects that count.
            buffer.writeUUID(id).writeLong(1).writeBoolean(true).writeVarInt(11);
        })));
        // A buffer holding only the varint 99 is rejected as an action.
        assertThrows(IllegalArgumentException.class, () -> PartyActionPayload.STREAM_CODEC.decode(bytes(buffer -> buffer.writeVarInt(99))));
        // An action value of 129 characters is refused.
        assertThrows(IllegalArgumentException.class, () -> roundTrip(PartyActionPayload.STREAM_CODEC, new PartyActionPayload(INVITE, "x".repeat(129))));
    }
}
