// Stand-in for Minecraft's per-frame render state of a player model: the entity id and its outline colour (0 = no outline).
package net.minecraft.client.renderer.entity.state;

public class AvatarRenderState {
    public int id;
    public int outlineColor;
}
