/*
 * Wraps one GUI graphics object for a single HUD pass so that add-on code can draw through the
 * PartyHudCanvas interface. The constructor pushes a base pose matrix. push/pop and
 * pushClip/popClip count what callers open. close unwinds clips first, then poses, then the base
 * matrix, so transforms and scissors opened through the canvas do not outlive it. Each drawing,
 * measuring and transform method first calls checkOpen, so use after close throws
 * IllegalStateException.
 */
package dev.garnevel.client;

import dev.garnevel.api.v1.client.PartyHudCanvas;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/** Version-1 adapter exposing Mojang's immediate GUI graphics for one HUD pass. */
public final class DefaultPartyHudCanvas implements PartyHudCanvas {
    private final GuiGraphicsExtractor graphics;
    private final Minecraft minecraft;
    /**
     * Counts matrices pushed by push on top of the constructor's base matrix; pop refuses to go
     * below zero, so only close removes the base matrix.
     */
    private int poses;
    /**
     * Counts scissor regions opened by pushClip; popClip refuses to go below zero.
     */
    private int clips;
    private boolean closed;

    /**
     * Wraps the argument only when it is a GuiGraphicsExtractor; anything else, including null,
     * throws IllegalArgumentException.
     */
    public static PartyHudCanvas create(Object graphics) {
        if (graphics instanceof GuiGraphicsExtractor nativeGraphics) {
            return new DefaultPartyHudCanvas(nativeGraphics);
        }
        throw new IllegalArgumentException("Expected this Minecraft version's GUI graphics object");
    }

    public DefaultPartyHudCanvas(GuiGraphicsExtractor graphics) {
        this.graphics = Objects.requireNonNull(graphics);
        this.minecraft = Minecraft.getInstance();
        graphics.pose().pushMatrix();
    }

    private void checkOpen() {
        if (closed) throw new IllegalStateException("HUD canvas is already closed");
    }

    @Override public void fill(int x, int y, int width, int height, int argb) {
        checkOpen();
        // Width and height become opposite-corner coordinates, and an empty or negative size draws
        // nothing instead of throwing.
        if (width <= 0 || height <= 0) return;
        graphics.fill(x, y, x + width, y + height, argb);
    }

    @Override public void text(Component text, int x, int y, int argb, boolean shadow) {
        checkOpen();
        graphics.text(minecraft.font, Objects.requireNonNull(text), x, y, argb, shadow);
    }

    @Override public int textWidth(Component text) {
        checkOpen();
        return minecraft.font.width(Objects.requireNonNull(text));
    }

    @Override public int lineHeight() {
        checkOpen();
        return Objects.requireNonNull(minecraft.font).lineHeight;
    }

    @Override public void texture(
            String resource,
            int x,
            int y,
            int width,
            int height,
            int u,
            int v,
            int regionWidth,
            int regionHeight,
            int textureWidth,
            int textureHeight) {
        checkOpen();
        PartyHudRegistry.requireId(resource);
        // The region is checked before the empty-size return, so a bad region throws even when
        // nothing would be drawn. Sums are widened to long so a large u plus regionWidth cannot
        // wrap and pass the check; u 16 with regionWidth 16 fits a 32-wide texture, u 20 does not.
        if (textureWidth <= 0
                || textureHeight <= 0
                || regionWidth <= 0
                || regionHeight <= 0
                || u < 0
                || v < 0
                || (long) u + regionWidth > textureWidth
                || (long) v + regionHeight > textureHeight) {
            throw new IllegalArgumentException("Invalid HUD texture region");
        }
        if (width <= 0 || height <= 0) return;
        graphics.blit(
                RenderPipelines.GUI_TEXTURED,
                Identifier.parse(resource),
                x,
                y,
                u,
                v,
                width,
                height,
                regionWidth,
                regionHeight,
                textureWidth,
                textureHeight);
    }

    @Override public void playerHead(UUID playerId, int x, int y, int size) {
        checkOpen();
        Objects.requireNonNull(playerId);
        if (size <= 0) return;
        // Without a connection or without player info for the id, the default skin for that UUID
        // is drawn, so a head still appears for players the client does not know.
        PlayerInfo info = minecraft.getConnection() == null
                ? null : minecraft.getConnection().getPlayerInfo(playerId);
        PlayerFaceExtractor.extractRenderState(
                graphics,
                info == null ? DefaultPlayerSkin.get(playerId) : info.getSkin(),
                x,
                y,
                size,
                0xFFFFFFFF);
    }

    @Override public void item(ItemStack stack, int x, int y) {
        checkOpen();
        graphics.item(Objects.requireNonNull(stack), x, y);
    }

    @Override public void push() {
        checkOpen();
        graphics.pose().pushMatrix();
        poses++;
    }

    @Override public void pop() {
        checkOpen();
        if (poses == 0) throw new IllegalStateException("No HUD transform to pop");
        graphics.pose().popMatrix();
        poses--;
    }

    @Override public void translate(float x, float y) {
        checkOpen();
        requireFinite(x, y);
        graphics.pose().translate(x, y);
    }

    @Override public void scale(float x, float y) {
        checkOpen();
        requireFinite(x, y);
        // A zero factor would collapse everything drawn afterwards, so it is rejected.
        if (x == 0.0F || y == 0.0F) {
            throw new IllegalArgumentException("HUD scale cannot be zero");
        }
        graphics.pose().scale(x, y);
    }

    @Override public void rotate(float radians) {
        checkOpen();
        // The two-value finite check is reused with 0 as the unused second value.
        requireFinite(radians, 0.0F);
        graphics.pose().rotate(radians);
    }

    @Override public void pushClip(int x, int y, int width, int height) {
        checkOpen();
        // Zero width or height is accepted and gives an empty scissor area.
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Negative HUD clip dimensions");
        }
        graphics.enableScissor(x, y, x + width, y + height);
        clips++;
    }

    @Override public void popClip() {
        checkOpen();
        if (clips == 0) throw new IllegalStateException("No HUD clip to pop");
        graphics.disableScissor();
        clips--;
    }

    @Override public <T> T nativeGraphics(Class<T> graphicsType) {
        checkOpen();
        // Class.cast throws ClassCastException when the requested type does not match the wrapped
        // graphics object.
        return Objects.requireNonNull(graphicsType).cast(graphics);
    }

    /**
     * A second call does nothing. The loops run while closed is still false because popClip and
     * pop call checkOpen; setting the flag first would make them throw.
     */
    @Override public void close() {
        if (closed) return;
        while (clips > 0) popClip();
        while (poses > 0) pop();
        // Removes the base matrix pushed by the constructor.
        graphics.pose().popMatrix();
        closed = true;
    }

    private static void requireFinite(float x, float y) {
        if (!Float.isFinite(x) || !Float.isFinite(y)) {
            throw new IllegalArgumentException("HUD transform must be finite");
        }
    }
}
