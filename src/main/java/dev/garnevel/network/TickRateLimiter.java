/*
 * Allows each player one action per delay window measured in server ticks. It stores the next
 * permitted tick per UUID in a map guarded by the instance lock.
 */
package dev.garnevel.network;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Tracks per-player exclusive availability at a configured server tick period.
 */
final class TickRateLimiter {

    private final Map<UUID, Long> nextAllowedTicks = new HashMap<>();

    synchronized boolean tryAcquire(UUID playerId, long currentTick, int delayTicks) {
        if (delayTicks < 0) {
            throw new IllegalArgumentException("delayTicks must not be negative");
        }
        // A player with no entry defaults to tick 0. For example, a success at tick 100 with delay
        // 20 blocks every call until tick 120.
        long nextAllowedTick = this.nextAllowedTicks.getOrDefault(playerId, 0L);
        if (currentTick < nextAllowedTick) {
            return false;
        }
        this.nextAllowedTicks.put(playerId, currentTick + delayTicks);
        return true;
    }

    /**
     * Dropping the entry lets the player's next call succeed immediately.
     */
    synchronized void clear(UUID playerId) {
        this.nextAllowedTicks.remove(playerId);
    }
}
