// Stand-in for Minecraft's registry-aware packet buffer (no registries here: a plain FriendlyByteBuf).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    public RegistryFriendlyByteBuf(ByteBuf source) {
        super(source);
    }
}
