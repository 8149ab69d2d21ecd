// Stand-in for Minecraft's render pipeline constants: named pipelines a GUI blit can be drawn with.
package net.minecraft.client.renderer;

public final class RenderPipelines {
    public record Pipeline(String name) {
    }

    public static final Pipeline GUI_TEXTURED = new Pipeline("gui_textured");

    private RenderPipelines() {
    }
}
