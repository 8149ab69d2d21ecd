package dev.garnevel.api.v1.model;

import java.util.Objects;

/**
 * A party-member position within a dimension.
 */
public record PartyPosition(String dimensionId, double x, double y, double z) {
    public PartyPosition {
        // Only the dimension is checked; coordinates accept any double, including NaN.
        Objects.requireNonNull(dimensionId, "dimensionId");
    }
}
