// Stand-in for Minecraft's GUI draw collector: records every text, fill, texture, sprite, face and item drawn, in GUI pixels after the pose.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class GuiGraphicsExtractor {
    public enum Kind { TEXT, FILL, TEXTURE, SPRITE, FACE, ITEM, TOOLTIP }

    /** One drawn thing: screen-space box (after the pose and rounding), ARGB colour and what it shows. */
    public record Drawn(Kind kind, int x, int y, int width, int height, int color, String what) {
        @Override
        public String toString() {
            return kind.name().toLowerCase() + " " + x + "," + y + " " + width + "x" + height
                    + String.format(" #%08X", color) + (what.isEmpty() ? "" : " " + what);
        }
    }

    private final int guiWidth;
    private final int guiHeight;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(32);
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final List<Drawn> drawn = new ArrayList<>();

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    /** Everything drawn so far, in order. */
    public List<Drawn> drawn() {
        return drawn;
    }

    /** Texts drawn so far, in order. */
    public List<String> texts() {
        return drawn.stream().filter(d -> d.kind() == Kind.TEXT).map(Drawn::what).toList();
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        record(Kind.FILL, Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1), color, "");
    }

    /**
     * The shadow flag is ignored and leaves no trace in the record, while Minecraft draws a darker
     * copy one pixel down and right behind the text.
     */
    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        record(Kind.TEXT, x, y, font.width(text), font.lineHeight, color, text);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        text(font, text.getString(), x, y, color, shadow);
    }

    public void centeredText(Font font, String text, int centerX, int y, int color) {
        text(font, text, centerX - font.width(text) / 2, y, color, true);
    }

    public void centeredText(Font font, Component text, int centerX, int y, int color) {
        centeredText(font, text.getString(), centerX, y, color);
    }

    public void blitSprite(RenderPipelines.Pipeline pipeline, Identifier sprite, int x, int y, int width, int height) {
        record(Kind.SPRITE, x, y, width, height, 0xFFFFFFFF, String.valueOf(sprite));
    }

    /** Draws the region (u, v, regionWidth x regionHeight) of a textureWidth x textureHeight texture into width x height. */
    public void blit(RenderPipelines.Pipeline pipeline, Identifier texture, int x, int y, float u, float v, int width,
            int height, int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        record(Kind.TEXTURE, x, y, width, height, 0xFFFFFFFF, texture + " [" + (int) u + "," + (int) v + " "
                + regionWidth + "x" + regionHeight + " of " + textureWidth + "x" + textureHeight + "]");
    }

    public void item(ItemStack stack, int x, int y) {
        record(Kind.ITEM, x, y, 16, 16, 0xFFFFFFFF, String.valueOf(stack));
    }

    /** A player's face from their skin, tinted with color (used by PlayerFaceExtractor). */
    public void face(PlayerSkin skin, int x, int y, int size, int color) {
        record(Kind.FACE, x, y, size, size, color, String.valueOf(skin.texture()));
    }

    /** A tooltip box shown next to the mouse. */
    public void tooltip(Font font, Component text, int mouseX, int mouseY) {
        // Always placed 12 right of and 12 above the mouse, unlike Minecraft, which moves a
        // tooltip that would run off the screen back inside it.
        record(Kind.TOOLTIP, mouseX + 12, mouseY - 12, font.width(text) + 6, font.lineHeight + 6, 0xF0100010,
                text.getString());
    }

    /** Everything outside this box (given in the current pose) is clipped until disableScissor. */
    public void enableScissor(int x1, int y1, int x2, int y2) {
        int[] box = screenBox(x1, y1, x2 - x1, y2 - y1);
        int[] outer = scissors.peek();
        if (outer != null) {
            int left = Math.max(box[0], outer[0]);
            int top = Math.max(box[1], outer[1]);
            box = new int[] {left, top, Math.max(0, Math.min(box[0] + box[2], outer[0] + outer[2]) - left),
                    Math.max(0, Math.min(box[1] + box[3], outer[1] + outer[3]) - top)};
        }
        scissors.push(box);
    }

    public void disableScissor() {
        if (scissors.isEmpty()) {
            throw new IllegalStateException("Scissor stack underflow");
        }
        scissors.pop();
    }

    /** Screen-space box of (x, y, width, height) under the current pose. */
    public int[] screenBox(float x, float y, float width, float height) {
        Vector2f a = pose.transformPosition(x, y, new Vector2f());
        Vector2f b = pose.transformPosition(x + width, y + height, new Vector2f());
        Vector2f c = pose.transformPosition(x + width, y, new Vector2f());
        Vector2f d = pose.transformPosition(x, y + height, new Vector2f());
        float minX = Math.min(Math.min(a.x, b.x), Math.min(c.x, d.x));
        float minY = Math.min(Math.min(a.y, b.y), Math.min(c.y, d.y));
        float maxX = Math.max(Math.max(a.x, b.x), Math.max(c.x, d.x));
        float maxY = Math.max(Math.max(a.y, b.y), Math.max(c.y, d.y));
        return new int[] {Math.round(minX), Math.round(minY), Math.round(maxX) - Math.round(minX),
                Math.round(maxY) - Math.round(minY)};
    }

    private void record(Kind kind, int x, int y, int width, int height, int color, String what) {
        int[] box = screenBox(x, y, width, height);
        int[] clip = scissors.peek();
        // Something partly inside the clip is kept with its whole box, while Minecraft draws only
        // the part inside the scissor.
        if (clip != null && (clip[2] == 0 || clip[3] == 0 || box[0] >= clip[0] + clip[2] || box[0] + box[2] <= clip[0]
                || box[1] >= clip[1] + clip[3] || box[1] + box[3] <= clip[1])) {
            return;
        }
        drawn.add(new Drawn(kind, box[0], box[1], box[2], box[3], color, what));
    }
}
