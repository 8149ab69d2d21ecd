/*
 * Carries one player's party view across the connection as a single custom packet: the player's
 * own party settings, the personal and party add-on setting maps, the member list with vitals and
 * position, and two directory lists of joinable parties and online players. The buffer constructor
 * and write are paired by STREAM_CODEC and must keep exactly the same field order, because the
 * wire format has no field tags. Every list and map is prefixed with its size. The readers reject
 * out-of-range sizes before allocating and return unmodifiable copies.
 */
package dev.garnevel.network;

import dev.garnevel.party.Party;
import dev.garnevel.party.PartyAccess;
import dev.garnevel.party.PartyCategory;
import dev.garnevel.party.PartyRole;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Enum fields travel as ordinals, so both ends must agree on the constant order of PartyAccess,
 * PartyCategory and PartyRole for the numbers to decode to the same values.
 */
public record PartySnapshotPayload(boolean inParty, UUID partyId, String partyName, PartyAccess access, boolean friendlyFire,
                                   boolean shareExperience, boolean xpSharingAllowed, boolean friendlyFireProtectionAllowed,
                                   boolean memberLocatorAllowed, boolean memberLocatorEnabled, int memberLimit, int maximumPartySize,
                                   PartyCategory category, boolean publiclyListed, boolean officersCanInvite, boolean officersCanKick,
                                   int inviteExpirySeconds, int inviteSecondsRemaining, int reservedInviteSlots,
                                   int xpShareRadius, int xpSharingMaxRadius,
                                   Map<String, String> personalAddonSettings,
                                   Map<String, String> partyAddonSettings,
                                   List<PartyMemberSnapshot> members,
                                   List<PartyListingSnapshot> availableParties,
                                   List<OnlinePlayerSnapshot> onlinePlayers,
                                   boolean directoryIncluded)
        implements CustomPacketPayload {

    /**
     * Both sides match this identifier, in the better_party namespace, to route incoming bytes to
     * this payload's codec.
     */
    public static final Type<PartySnapshotPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("better_party", "party_snapshot"));
    /**
     * Upper bound checked by readParties and readOnlinePlayers on each directory list, separately.
     * A larger incoming count makes decoding throw IllegalArgumentException.
     */
    public static final int MAX_DIRECTORY_ENTRIES = 2048;
    /**
     * Pairs the instance write method with the buffer constructor, so encoding and decoding always
     * follow the two sequences below.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PartySnapshotPayload> STREAM_CODEC =
            CustomPacketPayload.codec(PartySnapshotPayload::write, PartySnapshotPayload::new);

    public PartySnapshotPayload(RegistryFriendlyByteBuf buffer) {
        // Java evaluates constructor arguments left to right, which is what lets this one chained
        // call consume the buffer in the same order write produced it. Swapping any two arguments
        // of the same wire type would silently move values between fields.
        this(buffer.readBoolean(), buffer.readUUID(), buffer.readUtf(64),
                PartyAccess.byOrdinal(buffer.readVarInt()), buffer.readBoolean(), buffer.readBoolean(),
                buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(),
                buffer.readVarInt(), buffer.readVarInt(), PartyCategory.byOrdinal(buffer.readVarInt()), buffer.readBoolean(),
                buffer.readBoolean(), buffer.readBoolean(), buffer.readVarInt(), buffer.readVarInt(),
                buffer.readVarInt(), buffer.readVarInt(),
                buffer.readVarInt(), readSettings(buffer), readSettings(buffer),
                readMembers(buffer), readParties(buffer), readOnlinePlayers(buffer), buffer.readBoolean());
    }

    /**
     * Emits the scalar party fields, then the personal and party settings maps in that order, then
     * members, available parties and online players, each preceded by its size, and finally
     * directoryIncluded.
     */
    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeBoolean(this.inParty);
        buffer.writeUUID(this.partyId);
        // The 64-character cap here must match readUtf(64) in the constructor, or names near the
        // limit fail to decode.
        buffer.writeUtf(this.partyName, 64);
        buffer.writeVarInt(this.access.ordinal());
        buffer.writeBoolean(this.friendlyFire);
        buffer.writeBoolean(this.shareExperience);
        buffer.writeBoolean(this.xpSharingAllowed);
        buffer.writeBoolean(this.friendlyFireProtectionAllowed);
        buffer.writeBoolean(this.memberLocatorAllowed);
        buffer.writeBoolean(this.memberLocatorEnabled);
        buffer.writeVarInt(this.memberLimit);
        buffer.writeVarInt(this.maximumPartySize);
        buffer.writeVarInt(this.category.ordinal());
        buffer.writeBoolean(this.publiclyListed);
        buffer.writeBoolean(this.officersCanInvite);
        buffer.writeBoolean(this.officersCanKick);
        buffer.writeVarInt(this.inviteExpirySeconds);
        buffer.writeVarInt(this.inviteSecondsRemaining);
        buffer.writeVarInt(this.reservedInviteSlots);
        buffer.writeVarInt(this.xpShareRadius);
        buffer.writeVarInt(this.xpSharingMaxRadius);
        // Personal settings come before party settings, mirroring the two readSettings calls in
        // the constructor.
        writeSettings(buffer, this.personalAddonSettings);
        writeSettings(buffer, this.partyAddonSettings);
        // The reader accepts at most Party.MAX_MEMBERS entries, so a longer list makes decoding
        // fail on the receiving side.
        buffer.writeVarInt(this.members.size());
        for (PartyMemberSnapshot member : this.members) {
            buffer.writeUUID(member.playerId());
            buffer.writeUtf(member.name(), 32);
            // Sent as an ordinal. readMembers maps an ordinal outside the enum to MEMBER instead
            // of failing.
            buffer.writeVarInt(member.role().ordinal());
            buffer.writeVarInt(member.colorIndex());
            buffer.writeBoolean(member.online());
            buffer.writeFloat(member.health());
            buffer.writeFloat(member.maxHealth());
            buffer.writeFloat(member.absorption());
            buffer.writeVarInt(member.armor());
            buffer.writeVarInt(member.food());
            buffer.writeVarInt(member.experienceLevel());
            // The dimension goes out as an identifier and is read back with readIdentifier, ahead
            // of the three coordinates.
            buffer.writeIdentifier(member.dimension());
            buffer.writeDouble(member.x());
            buffer.writeDouble(member.y());
            buffer.writeDouble(member.z());
        }
        // The size is read back against MAX_DIRECTORY_ENTRIES.
        buffer.writeVarInt(this.availableParties.size());
        for (PartyListingSnapshot party : this.availableParties) {
            buffer.writeUUID(party.partyId());
            buffer.writeUtf(party.name(), 64);
            buffer.writeUtf(party.leaderName(), 32);
            buffer.writeVarInt(party.access().ordinal());
            buffer.writeVarInt(party.category().ordinal());
            buffer.writeVarInt(party.size());
            buffer.writeVarInt(party.capacity());
            buffer.writeBoolean(party.invited());
            // The inviter name is written for every listing, whether or not invited is true.
            buffer.writeUtf(party.inviterName(), 32);
        }
        // This list is also bounded by MAX_DIRECTORY_ENTRIES on read, independently of the party
        // list.
        buffer.writeVarInt(this.onlinePlayers.size());
        for (OnlinePlayerSnapshot player : this.onlinePlayers) {
            buffer.writeUUID(player.playerId());
            buffer.writeUtf(player.name(), 32);
            buffer.writeBoolean(player.inParty());
            buffer.writeBoolean(player.invited());
            buffer.writeVarInt(player.inviteCooldownSeconds());
        }
        // Written last, so it is decoded only after both directory lists have been consumed.
        buffer.writeBoolean(this.directoryIncluded);
    }

    /**
     * Rejects a negative count, or one above Party.MAX_MEMBERS, before sizing the ArrayList, so a
     * corrupt count cannot force a large allocation.
     */
    private static List<PartyMemberSnapshot> readMembers(RegistryFriendlyByteBuf buffer) {
        int count = buffer.readVarInt();
        if (count < 0 || count > Party.MAX_MEMBERS) {
            throw new IllegalArgumentException("Invalid party size: " + count);
        }
        List<PartyMemberSnapshot> members = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            UUID playerId = buffer.readUUID();
            String name = buffer.readUtf(32);
            int roleOrdinal = buffer.readVarInt();
            PartyRole[] roles = PartyRole.values();
            // Role is resolved by hand so that a bad ordinal, for example -1, degrades to MEMBER
            // rather than throwing.
            PartyRole role = roleOrdinal >= 0 && roleOrdinal < roles.length ? roles[roleOrdinal] : PartyRole.MEMBER;
            // The remaining arguments evaluate left to right: color index, online flag, health,
            // max health, absorption, armor, food, level, dimension and x, y, z, matching write's
            // order.
            members.add(new PartyMemberSnapshot(playerId, name, role, buffer.readVarInt(), buffer.readBoolean(),
                    buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readVarInt(), buffer.readVarInt(),
                    buffer.readVarInt(), buffer.readIdentifier(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble()));
        }
        // Returns an unmodifiable copy, so the record's member list cannot be changed after
        // decoding.
        return List.copyOf(members);
    }

    /**
     * Throws before writing anything if there are more than 128 entries, which keeps the count
     * within readSettings' bound. Keys are capped at 128 characters and values at 512, the same
     * lengths the reader accepts. Entries go out in the map's iteration order.
     */
    private static void writeSettings(RegistryFriendlyByteBuf buffer, Map<String, String> settings) {
        if (settings.size() > 128) {
            throw new IllegalArgumentException("Too many add-on settings: " + settings.size());
        }
        buffer.writeVarInt(settings.size());
        settings.forEach((key, value) -> {
            buffer.writeUtf(key, 128);
            buffer.writeUtf(value, 512);
        });
    }

    /**
     * Rejects counts outside 0 to 128. A key repeated in the stream overwrites its earlier value,
     * so the result can hold fewer entries than the count. Map.copyOf returns an unmodifiable map
     * whose iteration order is unspecified, so the LinkedHashMap ordering is not kept.
     */
    private static Map<String, String> readSettings(RegistryFriendlyByteBuf buffer) {
        int size = buffer.readVarInt();
        if (size < 0 || size > 128) {
            throw new IllegalArgumentException("Invalid add-on setting count: " + size);
        }
        Map<String, String> settings = new LinkedHashMap<>();
        for (int index = 0; index < size; index++) {
            settings.put(buffer.readUtf(128),
                    buffer.readUtf(512));
        }
        return Map.copyOf(settings);
    }

    /**
     * Bounds the count by MAX_DIRECTORY_ENTRIES, then reads each listing as id, name (64), leader
     * name (32), access, category, size, capacity, invited flag and inviter name (32). Access and
     * category go through the enums' byOrdinal helpers.
     */
    private static List<PartyListingSnapshot> readParties(RegistryFriendlyByteBuf buffer) {
        int count = buffer.readVarInt();
        if (count < 0 || count > MAX_DIRECTORY_ENTRIES) {
            throw new IllegalArgumentException("Invalid party browser size: " + count);
        }
        List<PartyListingSnapshot> parties = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            parties.add(new PartyListingSnapshot(buffer.readUUID(), buffer.readUtf(64), buffer.readUtf(32),
                    PartyAccess.byOrdinal(buffer.readVarInt()), PartyCategory.byOrdinal(buffer.readVarInt()),
                    buffer.readVarInt(), buffer.readVarInt(), buffer.readBoolean(), buffer.readUtf(32)));
        }
        return List.copyOf(parties);
    }

    /**
     * Same bound as readParties. Each entry is read as id, name (32), in-party flag, invited flag
     * and invite cooldown in seconds.
     */
    private static List<OnlinePlayerSnapshot> readOnlinePlayers(RegistryFriendlyByteBuf buffer) {
        int count = buffer.readVarInt();
        if (count < 0 || count > MAX_DIRECTORY_ENTRIES) {
            throw new IllegalArgumentException("Invalid online player list size: " + count);
        }
        List<OnlinePlayerSnapshot> players = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            players.add(new OnlinePlayerSnapshot(buffer.readUUID(), buffer.readUtf(32), buffer.readBoolean(),
                    buffer.readBoolean(), buffer.readVarInt()));
        }
        return List.copyOf(players);
    }

    /**
     * Returns the shared TYPE, so every instance routes through the same channel identifier.
     */
    @Override
    public Type<PartySnapshotPayload> type() {
        return TYPE;
    }
}
