/*
 * Describes where and how large one element is drawn. The constructor checks the size and scale
 * ranges and freezes the options map. bounds derives the scaled screen box from these values.
 */
package dev.garnevel.api.v1.client;

import dev.garnevel.api.v1.model.PartyMemberValue;

import java.util.Map;

/** Renderer-independent placement of one element. */
public record PartyHudElementLayout(
        int x,
        int y,
        int width,
        int height,
        float scale,
        boolean visible,
        Map<String, PartyMemberValue> options
) {
    public PartyHudElementLayout {
        if (width < 0 || height < 0 || width > 16384
                || height > 16384
                || !Float.isFinite(scale) || scale <= 0f || scale > 64f)
            throw new IllegalArgumentException("Invalid HUD element layout");
        options = Map.copyOf(options);
    }

    /** Axis-aligned bounds of the declared content size after scaling, rounded up. */
    public PartyHudBounds bounds() {
        // For example, width 7 at scale 1.5 gives 10.5, which is ceiled to 11. The largest result,
        // 16384 times 64, still fits an int.
        return new PartyHudBounds(x, y, (int) Math.ceil(width * scale), (int) Math.ceil(height * scale));
    }
}
