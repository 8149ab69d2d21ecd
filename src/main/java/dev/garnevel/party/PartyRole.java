package dev.garnevel.party;

import com.mojang.serialization.Codec;

import net.minecraft.ChatFormatting;

/**
 * Declaration order decides rank: LEADER outranks OFFICER, which outranks MEMBER.
 */
public enum PartyRole {
    LEADER(ChatFormatting.GOLD),
    OFFICER(ChatFormatting.AQUA),
    MEMBER(ChatFormatting.GRAY);

    /** Stored by enum name. */
    public static final Codec<PartyRole> CODEC = Codec.STRING.xmap(PartyRole::valueOf, PartyRole::name);

    private final ChatFormatting color;

    PartyRole(ChatFormatting color) {
        this.color = color;
    }

    public ChatFormatting color() {
        return color;
    }
}
