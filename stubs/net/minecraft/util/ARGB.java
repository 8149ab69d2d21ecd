// Stand-in for Minecraft's packed ARGB colour helpers.
package net.minecraft.util;

public final class ARGB {
    private ARGB() {
    }

    /** The same RGB with the alpha byte set to 0xFF. */
    public static int opaque(int color) {
        return color | 0xFF000000;
    }
}
