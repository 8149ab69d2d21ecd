/*
 * Carries one party action and its arguments as a custom packet payload under a fixed type id. The
 * stream codec writes the action ordinal as a varint, then two length-bounded strings, three
 * varints and a final bounded string. The buffer constructor reads them back in the same order.
 * The shorter constructors fill unused arguments with empty strings and zeros.
 */
package dev.garnevel.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record PartyActionPayload(Action action, String value, String secret, int option, int memberLimit, int category, String target)
    implements CustomPacketPayload {
    public static final Type<PartyActionPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("better_party", "party_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PartyActionPayload> STREAM_CODEC =
        CustomPacketPayload.codec(PartyActionPayload::write, PartyActionPayload::new);

    public PartyActionPayload(RegistryFriendlyByteBuf buffer) {
        // Length caps here must match those in write. An ordinal outside Action fails in
        // readAction before any other field is read.
        this(readAction(buffer.readVarInt()), buffer.readUtf(128), buffer.readUtf(512), buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(), buffer.readUtf(256));
    }

    public PartyActionPayload(Action action, String value) {
        this(action, value, "", 0, 0, 0, "");
    }

    public PartyActionPayload(Action action, String value, String secret, int option) {
        this(action, value, secret, option, 0, 0, "");
    }

    public PartyActionPayload(Action action, String value, String secret, int option, String target) {
        this(action, value, secret, option, 0, 0, target);
    }

    public PartyActionPayload(Action action, String value, String secret, int option, int memberLimit, String target) {
        this(action, value, secret, option, memberLimit, 0, target);
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        // The ordinal is the wire form, so reordering or inserting Action constants changes what
        // existing values mean.
        buffer.writeVarInt(action.ordinal());
        buffer.writeUtf(value, 128);
        buffer.writeUtf(secret, 512);
        buffer.writeVarInt(option);
        buffer.writeVarInt(memberLimit);
        buffer.writeVarInt(category);
        buffer.writeUtf(target, 256);
    }

    private static Action readAction(int ordinal) {
        Action[] actions = Action.values();
        // With 22 constants, ordinals 0 to 21 are accepted, and 22 or any negative value throws.
        if (ordinal < 0 || ordinal >= actions.length) {
            throw new IllegalArgumentException("Invalid party action: " + ordinal);
        }
        return actions[ordinal];
    }

    @Override
    public Type<PartyActionPayload> type() {
        return TYPE;
    }

    /**
     * Declaration order is part of the wire format through ordinal().
     */
    public enum Action {
        INVITE,
        CREATE_PARTY,
        JOIN_PARTY,
        UPDATE_DETAILS,
        ACCEPT,
        DENY,
        LEAVE,
        KICK,
        PROMOTE,
        TRANSFER_LEADERSHIP,
        DEMOTE,
        TOGGLE_PVP,
        TOGGLE_XP,
        TOGGLE_LISTED,
        TOGGLE_OFFICER_INVITE,
        TOGGLE_OFFICER_KICK,
        CYCLE_INVITE_EXPIRY,
        CYCLE_XP_RADIUS,
        DISBAND,
        SET_PERSONAL_ADDON_SETTING,
        SET_PARTY_ADDON_SETTING,
        REQUEST_SYNC
    }
}
