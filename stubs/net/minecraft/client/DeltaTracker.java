// Stand-in for Minecraft's frame timer handed to HUD layers: the partial tick of the frame.
package net.minecraft.client;

public record DeltaTracker(float partialTick) {
    /** The fraction of a tick since the last one (the stand-in has no pause, so the flag changes nothing). */
    public float getGameTimeDeltaPartialTick(boolean runsNormally) {
        return partialTick;
    }
}
