/*
 * Sends a member-data delta as a custom packet payload. encode writes the party id, tick and full
 * flag. It then writes each changed member's status effects, vitals and keyed values, and finally
 * the removed ids, with every collection prefixed by its size. read consumes the same layout in
 * the same order. It checks each size against a limit before looping and throws on duplicate keys,
 * members or removals, and the rebuilt delta then passes its own constructor checks.
 */
package dev.garnevel.network;

import dev.garnevel.api.v1.model.PartyMemberData;
import dev.garnevel.api.v1.model.PartyMemberValue;
import dev.garnevel.api.v1.model.PartyMemberVitals;
import dev.garnevel.api.v1.model.PartyStatusEffect;
import dev.garnevel.party.Party;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record PartyMemberDataPayload(PartyMemberDataDelta delta) implements CustomPacketPayload {
  public static final Type<PartyMemberDataPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("better_party", "member_data_v1"));
  public static final StreamCodec<RegistryFriendlyByteBuf, PartyMemberDataPayload> STREAM_CODEC = CustomPacketPayload.codec(
      PartyMemberDataPayload::encode,
      PartyMemberDataPayload::new);

  public PartyMemberDataPayload {
    // A null delta is refused here, so encode does not need to check it.
    Objects.requireNonNull(delta);
  }

  public PartyMemberDataPayload(FriendlyByteBuf buffer) {
    this(read(buffer));
  }

  @Override
  public Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }

  public void encode(FriendlyByteBuf b) {
    b.writeUUID(delta.partyId());
    b.writeLong(delta.serverTick());
    b.writeBoolean(delta.full());
    b.writeVarInt(delta.changed().size());
    delta.changed().forEach((id, data) -> {
      b.writeUUID(id);
      b.writeVarInt(data.effects().size());
      for (PartyStatusEffect e : data.effects()) {
        // Field order must match the PartyStatusEffect construction in read exactly.
        b.writeUtf(e.effectId(), PartyMemberData.MAX_KEY_LENGTH);
        b.writeVarInt(e.amplifier());
        b.writeLong(e.expiresAtTick());
        b.writeBoolean(e.infinite());
        b.writeBoolean(e.ambient());
        b.writeBoolean(e.showParticles());
        b.writeBoolean(e.showIcon());
        b.writeBoolean(e.beneficial());
        b.writeInt(e.color());
      }
      PartyMemberVitals v = data.vitals();
      // Vitals go as a float, two varints, a boolean and two more varints, in the same order
      // PartyMemberVitals is built in read.
      b.writeFloat(v.experienceProgress());
      b.writeVarInt(v.air());
      b.writeVarInt(v.maxAir());
      b.writeBoolean(v.burning());
      b.writeVarInt(v.frozenTicks());
      b.writeVarInt(v.ticksRequiredToFreeze());
      b.writeVarInt(data.values().size());
      data.values().forEach((key, value) -> {
        b.writeUtf(key, PartyMemberData.MAX_KEY_LENGTH);
        // writeEnum sends the ordinal, so reordering PartyMemberValue.Type constants changes how
        // existing values decode.
        b.writeEnum(value.type());
        b.writeUtf(value.encoded(), PartyMemberValue.MAX_TEXT_LENGTH);
      });
    });
    b.writeVarInt(delta.removed().size());
    delta.removed().forEach(b::writeUUID);
  }

  private static PartyMemberDataDelta read(FriendlyByteBuf b) {
    UUID partyId = b.readUUID();
    long tick = b.readLong();
    boolean full = b.readBoolean();
    Map<UUID, PartyMemberData> members = new LinkedHashMap<>();
    // The count is validated before any member is read, so a huge or negative prefix fails at once
    // instead of driving the loop.
    int count = count(b, Party.MAX_MEMBERS);
    for (int i = 0; i < count; i++) {
      UUID id = b.readUUID();
      List<PartyStatusEffect> effects = new ArrayList<>();
      int effectCount = count(b, PartyMemberData.MAX_EFFECTS);
      for (int j = 0; j < effectCount; j++) {
        effects.add(new PartyStatusEffect(
            b.readUtf(PartyMemberData.MAX_KEY_LENGTH), b.readVarInt(), b.readLong(),
            b.readBoolean(), b.readBoolean(), b.readBoolean(), b.readBoolean(), b.readBoolean(), b.readInt()));
      }
      PartyMemberVitals vitals = new PartyMemberVitals(
          b.readFloat(), b.readVarInt(), b.readVarInt(), b.readBoolean(), b.readVarInt(), b.readVarInt());
      Map<String, PartyMemberValue> values = new LinkedHashMap<>();
      int valueCount = count(b, PartyMemberData.MAX_VALUES);
      for (int j = 0; j < valueCount; j++) {
        String key = b.readUtf(PartyMemberData.MAX_KEY_LENGTH);
        PartyMemberValue value = new PartyMemberValue(
            b.readEnum(PartyMemberValue.Type.class), b.readUtf(PartyMemberValue.MAX_TEXT_LENGTH));
        // A repeated key throws instead of silently replacing the earlier value.
        if (values.put(key, value) != null) throw new IllegalArgumentException("Duplicate member value");
      }
      if (members.put(id, new PartyMemberData(effects, vitals, values)) != null) {
        throw new IllegalArgumentException("Duplicate member");
      }
    }
    Set<UUID> removed = new HashSet<>();
    int removedCount = count(b, Party.MAX_MEMBERS);
    for (int i = 0; i < removedCount; i++) {
      if (!removed.add(b.readUUID())) throw new IllegalArgumentException("Duplicate removal");
    }
    // The constructor also rejects ids that are both changed and removed, and a full delta with
    // removals. It throws IllegalArgumentException like the checks above.
    return new PartyMemberDataDelta(partyId, tick, full, members, removed);
  }

  /**
   * Reads one varint size and allows 0 to maximum inclusive. With a maximum of 4, a prefix of 5 or
   * -1 throws.
   */
  private static int count(FriendlyByteBuf b, int maximum) {
    int value = b.readVarInt();
    if (value < 0 || value > maximum) throw new IllegalArgumentException("Member data collection too large");
    return value;
  }
}
