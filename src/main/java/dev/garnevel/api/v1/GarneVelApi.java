package dev.garnevel.api.v1;

/**
 * Version information for Better Party's public API.
 */
public final class GarneVelApi {
    /** Major API version. */
    public static final int MAJOR_VERSION = 1;

    /** Human-readable major API version string. */
    public static final String VERSION = "1";

    private GarneVelApi() {
    }

    /**
     * Returns whether this API namespace understands a requested major API
     * version.
     */
    public static boolean supports(int majorVersion) {
        // Only an exact major match is supported; requests for 0 or 2 return false.
        return majorVersion == MAJOR_VERSION;
    }
}
