// Stand-in for Forge's per-event bus: listeners in priority order; post reports whether one cancelled.
package net.minecraftforge.eventbus.api.bus;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

public final class EventBus<E> {
    private record Listener<E>(byte priority, Predicate<E> handler) {
    }

    private final List<Listener<E>> listeners = new ArrayList<>();

    public void addListener(Consumer<E> listener) {
        addListener((byte) 0, event -> {
            listener.accept(event);
            return false;
        });
    }

    public void addListener(Predicate<E> listener) {
        addListener((byte) 0, listener);
    }

    /** Higher priorities run first; a listener that returns true cancels the event. */
    public void addListener(byte priority, Predicate<E> listener) {
        listeners.add(new Listener<>(priority, listener));
        listeners.sort(Comparator.comparingInt((Listener<E> entry) -> entry.priority()).reversed());
    }

    /** Runs every listener until one cancels; returns whether the event was cancelled. */
    public boolean post(E event) {
        for (Listener<E> listener : List.copyOf(listeners)) {
            if (listener.handler().test(event)) {
                return true;
            }
        }
        return false;
    }

    /** Drops every listener, so a new host start registers afresh. */
    public void clear() {
        listeners.clear();
    }
}
