/*
 * Defines the drawing surface that addon HUD code paints through. Implementers supply the
 * primitive operations: fill, text, texture, player head, item, the transform stack and the clip
 * stack. The default helpers outline, bar, the short texture overload and statusEffectIcon are
 * built only from those primitives. close is redeclared without a checked exception, so
 * try-with-resources needs no catch.
 */
package dev.garnevel.api.v1.client;

import dev.garnevel.api.v1.model.PartyMemberData;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** Small backend-neutral canvas used by addon HUD renderers. */
public interface PartyHudCanvas extends AutoCloseable {
    void fill(int x, int y, int width, int height, int argbColor);
    void text(Component text, int x, int y, int argbColor, boolean shadow);
    int textWidth(Component text);
    int lineHeight();
    /** Draws a resource-pack resource such as {@code minecraft:textures/food/apple.png}. */
    void texture(String resourceLocation, int x, int y, int width, int height, int u, int v,
                 int regionWidth, int regionHeight, int textureWidth, int textureHeight);
    /**
     * Draws the whole image: u and v are 0 and the region is the full texture. For example, a
     * 16x16 texture drawn at width and height 32 stretches the full image to twice its size.
     */
    default void texture(String resourceLocation, int x, int y, int width, int height,
            int textureWidth, int textureHeight) {
        texture(resourceLocation, x, y, width, height, 0, 0,
                textureWidth, textureHeight, textureWidth, textureHeight);
    }
    void playerHead(UUID playerId, int x, int y, int size);
    /** Draws a vanilla mob-effect icon such as {@code minecraft:speed}. */
    default void statusEffectIcon(String effectKey, int x, int y, int size) {
        PartyMemberData.requireKey(effectKey);
        int namespaceEnd = effectKey.indexOf(':');
        // For example, minecraft:speed becomes minecraft:textures/mob_effect/speed.png. That image
        // is sampled as an 18x18 texture and drawn as a size by size square.
        texture(effectKey.substring(0, namespaceEnd) + ":textures/mob_effect/"
                + effectKey.substring(namespaceEnd + 1) + ".png", x, y, size, size, 18, 18);
    }
    /** Draws an item stack at the given position. */
    void item(ItemStack stack, int x, int y);
    void push();
    void pop();
    void translate(float x, float y);
    void scale(float x, float y);
    void rotate(float angleRadians);
    void pushClip(int x, int y, int width, int height);
    void popClip();
    /** Returns the underlying graphics object as the requested type. */
    <T> T nativeGraphics(Class<T> graphicsType);

    default void outline(int x, int y, int width, int height, int argbColor) {
        // A zero or negative size draws nothing, and no fill call is made.
        if (width <= 0 || height <= 0) return;
        // Four one-pixel strips are drawn: top, bottom, left and right. The corner pixels are
        // covered twice.
        fill(x, y, width, 1, argbColor);
        fill(x, y + height - 1, width, 1, argbColor);
        fill(x, y, 1, height, argbColor);
        fill(x + width - 1, y, 1, height, argbColor);
    }

    default void bar(int x, int y, int width, int height, float value, float maximum,
                     int backgroundArgb, int foregroundArgb) {
        // The ratio is clamped to 0..1. A NaN or infinite input, or a maximum of zero or less,
        // gives 0. For example, value 30 with maximum 40 on width 50 gives 0.75, and
        // Math.round(37.5) is 38 pixels.
        float ratio = Float.isFinite(value) && Float.isFinite(maximum) && maximum > 0f
                ? Math.max(0f, Math.min(1f, value / maximum))
                : 0f;
        // The background is filled first, so the foreground strip paints over its left part.
        fill(x, y, width, height, backgroundArgb);
        fill(x, y, Math.round(width * ratio), height, foregroundArgb);
    }

    @Override void close();
}
