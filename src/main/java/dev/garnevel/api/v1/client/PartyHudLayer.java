package dev.garnevel.api.v1.client;

/** Rendering layer relative to GarneVel's built-in HUD. */
public enum PartyHudLayer {
    /**
     * BEFORE_HUD renders before GarneVel's built-in HUD and AFTER_HUD after it.
     */
    BEFORE_HUD,
    AFTER_HUD
}
