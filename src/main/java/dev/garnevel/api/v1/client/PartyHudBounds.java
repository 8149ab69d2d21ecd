/*
 * Screen rectangle for a HUD with a hit test that includes the top and left edges but excludes the
 * bottom and right, plus helpers that move an origin so the rectangle stays on screen; zero-size
 * axes are left alone.
 */
package dev.garnevel.api.v1.client;

public record PartyHudBounds(int x, int y, int width, int height) {

    public PartyHudBounds {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("HUD bounds must have non-negative dimensions");
        }
    }

    public boolean contains(double mouseX, double mouseY) {
        return mouseX >= x
                && mouseY >= y
                && mouseX < (double) x + width
                && mouseY < (double) y + height;
    }

    public int clampOriginX(int originX, int screenWidth) {
        return width == 0 ? originX : clampOrigin(originX, x, width, screenWidth);
    }

    public int clampOriginY(int originY, int screenHeight) {
        return height == 0 ? originY : clampOrigin(originY, y, height, screenHeight);
    }

    /**
     * Clamps start into [0, viewport - size] and shifts origin by the same amount. Example: start
     * 300, size 100, viewport 350 gives 250, so origin 310 becomes 260.
     */
    private static int clampOrigin(int origin, int start, int size, int viewport) {
        long clampedStart = Math.max(0L, Math.min(start, Math.max(0L, (long) viewport - size)));
        return (int) Math.max(0L, Math.min(Integer.MAX_VALUE,
                origin + clampedStart - start));
    }
}
