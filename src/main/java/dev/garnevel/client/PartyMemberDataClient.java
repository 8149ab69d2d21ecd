/*
 * Static client entry point for party member data: it owns a single PartyMemberDataCache and
 * forwards its change events to registered listeners. Every public call first compares the game's
 * current connection object with the last one seen and clears the cache when it differs, so data
 * never carries over between servers.
 */
package dev.garnevel.client;

import dev.garnevel.GarneVel;
import dev.garnevel.api.v1.Subscription;
import dev.garnevel.api.v1.client.PartyMemberClientChangeListener;
import dev.garnevel.api.v1.model.PartyMemberChange;
import dev.garnevel.api.v1.model.PartyMemberDataSnapshot;
import dev.garnevel.api.v1.model.PartyView;
import dev.garnevel.network.PartyMemberDataPayload;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;

public final class PartyMemberDataClient {
    private static final CopyOnWriteArrayList<PartyMemberClientChangeListener> LISTENERS =
            new CopyOnWriteArrayList<>();
    /**
     * Compared by identity only, to detect a new connection.
     */
    private static Object connection;
    private static final PartyMemberDataCache CACHE = new PartyMemberDataCache(PartyMemberDataClient::publish);

    private PartyMemberDataClient() {
    }

    private static void checkConnection() {
        Object current = Minecraft.getInstance().getConnection();
        if (current != connection) {
            connection = current;
            CACHE.reset();
        }
    }

    public static Subscription listen(PartyMemberClientChangeListener listener) {
        LISTENERS.add(Objects.requireNonNull(listener));
        AtomicBoolean closed = new AtomicBoolean();
        // The returned subscription removes the listener at most once, even if closed repeatedly
        // or from several threads.
        return () -> {
            if (closed.compareAndSet(false, true)) {
                LISTENERS.remove(listener);
            }
        };
    }

    public static void align(Optional<PartyView> next) {
        checkConnection();
        CACHE.align(next);
    }

    public static void apply(PartyMemberDataPayload payload) {
        checkConnection();
        CACHE.apply(payload.delta(), clientTick());
    }

    public static Optional<PartyMemberDataSnapshot> snapshot() {
        checkConnection();
        return CACHE.snapshot();
    }

    public static long estimatedServerTick() {
        checkConnection();
        return CACHE.estimatedServerTick(clientTick());
    }

    private static long clientTick() {
        // Without a loaded level the tick is 0.
        return Minecraft.getInstance().level == null ? 0L : Minecraft.getInstance().level.getGameTime();
    }

    private static void publish(PartyMemberChange change) {
        for (PartyMemberClientChangeListener listener : LISTENERS) {
            try {
                listener.onMemberChanged(change);
            } catch (RuntimeException error) {
                GarneVel.LOGGER.error("Member client listener failed", error);
            }
        }
    }
}
