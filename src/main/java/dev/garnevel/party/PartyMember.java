/*
 * Immutable record of one party member, serialized by a Mojang codec; changes go through the
 * with-methods, each returning a copy with one field replaced.
 */
package dev.garnevel.party;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;

public record PartyMember(UUID playerId, String lastKnownName, PartyRole role, int colorIndex) {
    public static final int COLOR_COUNT = 10;
    /**
     * Marks a member with no colour yet; Party.addMember replaces it with a free index in
     * 0..COLOR_COUNT-1.
     */
    public static final int UNASSIGNED_COLOR = -1;

    public PartyMember(UUID playerId, String lastKnownName, PartyRole role) {
        this(playerId, lastKnownName, role, UNASSIGNED_COLOR);
    }

    /**
     * color_index may be absent and then decodes as UNASSIGNED_COLOR, so Party picks a colour when
     * the member is added on load.
     */
    public static final Codec<PartyMember> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        UUIDUtil.CODEC.fieldOf("player_id").forGetter(PartyMember::playerId),
        Codec.STRING.fieldOf("name").forGetter(PartyMember::lastKnownName),
        PartyRole.CODEC.fieldOf("role").forGetter(PartyMember::role),
        Codec.INT.optionalFieldOf("color_index", UNASSIGNED_COLOR).forGetter(PartyMember::colorIndex)
    ).apply(instance, PartyMember::new));

    public PartyMember withRole(PartyRole newRole) {
        return new PartyMember(playerId, lastKnownName, newRole, colorIndex);
    }

    public PartyMember withName(String newName) {
        return new PartyMember(playerId, newName, role, colorIndex);
    }

    public PartyMember withColorIndex(int newColorIndex) {
        return new PartyMember(playerId, lastKnownName, role, newColorIndex);
    }
}
