package dev.garnevel.api.v1.client;

/** Renders a whole party HUD. */
@FunctionalInterface
public interface PartyHudRenderer {
    void render(PartyHudRenderContext context, PartyHudCanvas canvas);

    /** Screen-space bounds of the HUD. Defaults to an empty box at the current origin. */
    default PartyHudBounds bounds(PartyHudRenderContext context) {
        // Override this to report the real extent. The default is a zero-size box at the origin.
        return new PartyHudBounds(context.originX(), context.originY(), 0, 0);
    }
}
