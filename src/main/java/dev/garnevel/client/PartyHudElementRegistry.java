/*
 * Keeps HUD elements in a map sorted by id and renders them or builds their tooltips for a given
 * context. register returns a Subscription whose first close removes that exact instance. render
 * and tooltip fetch the element through usable, merge the layout's option overrides over the
 * element's declared defaults in resolve, and then call the element's renderer or tooltip
 * provider. A RuntimeException from those calls adds the id to the shared failed set, and both
 * paths then skip it until retryFailures clears the set or the element is removed. The state
 * methods are synchronized, while render and tooltip run element code outside the lock.
 */
package dev.garnevel.client;

import dev.garnevel.GarneVel;
import dev.garnevel.api.v1.Subscription;
import dev.garnevel.api.v1.client.PartyHudCanvas;
import dev.garnevel.api.v1.client.PartyHudElement;
import dev.garnevel.api.v1.client.PartyHudElementContext;
import dev.garnevel.api.v1.client.PartyHudElementLayout;
import dev.garnevel.api.v1.client.PartyHudElementOption;
import dev.garnevel.api.v1.model.PartyMemberValue;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/** Holds registered HUD elements, renders them and builds their tooltips, disabling elements that fail. */
public final class PartyHudElementRegistry {
    /**
     * TreeMap keeps ids sorted, so elements() lists elements in id order rather than in
     * registration order.
     */
    private final Map<String, PartyHudElement> elements = new TreeMap<>();
    /**
     * Ids of elements that threw; usable hides them until retryFailures or removal clears the
     * mark.
     */
    private final Set<String> failed = new HashSet<>();

    /** Registers an element; a duplicate identifier throws. */
    public synchronized Subscription register(PartyHudElement element) {
        Objects.requireNonNull(element);
        // putIfAbsent checks and inserts in one step under the lock, so the first registration of
        // an id wins and a duplicate leaves the map unchanged.
        if (elements.putIfAbsent(element.id(), element) != null) {
            throw new IllegalArgumentException("Duplicate HUD element: " + element.id());
        }
        // The flag makes closing idempotent: only the first close calls remove, even when several
        // threads close at once.
        var closed = new AtomicBoolean();
        return () -> {
            if (closed.compareAndSet(false, true)) remove(element);
        };
    }

    private synchronized void remove(PartyHudElement element) {
        // Identity check: if a different element now holds this id, a late close leaves it and its
        // failure mark alone.
        if (elements.get(element.id()) == element) {
            elements.remove(element.id());
            failed.remove(element.id());
        }
    }

    public synchronized List<PartyHudElement> elements() {
        // Returns a snapshot, so callers can iterate without the lock while registrations change.
        return List.copyOf(elements.values());
    }

    public synchronized Optional<PartyHudElement> element(String id) {
        return Optional.ofNullable(elements.get(id));
    }

    public synchronized void retryFailures() {
        failed.clear();
    }

    private synchronized PartyHudElement usable(String id) {
        // Returns null for both unknown and disabled ids, so callers treat both as nothing to
        // draw.
        return failed.contains(id) ? null : elements.get(id);
    }

    /**
     * Builds a context whose options are the element's defaults overridden by the layout's values,
     * for example defaults {a: 1} and layout {a: 5} give {a: 5}; an undeclared key or a value
     * whose type differs from the default throws.
     */
    private PartyHudElementContext resolve(PartyHudElement element, PartyHudElementContext context) {
        if (element.scope() == PartyHudElement.Scope.MEMBER && context.member().isEmpty()) {
            throw new IllegalArgumentException("Member HUD element needs a member");
        }
        Map<String, PartyMemberValue> options = new LinkedHashMap<>();
        // Declaration order is kept, and an override takes the slot of the default it replaces.
        for (PartyHudElementOption option : element.options()) options.put(option.key(), option.defaultValue());
        context.layout().options().forEach((key, value) -> {
            PartyMemberValue defaultValue = options.get(key);
            if (defaultValue == null || defaultValue.type() != value.type()) {
                throw new IllegalArgumentException("Unknown option or wrong type: " + key);
            }
            options.put(key, value);
        });
        var layout = context.layout();
        return new PartyHudElementContext(
                context.hud(),
                context.member(),
                context.memberData(),
                context.serverTick(),
                new PartyHudElementLayout(layout.x(), layout.y(), layout.width(), layout.height(),
                        layout.scale(), layout.visible(), options));
    }

    /** Returns whether an element was actually rendered. */
    public boolean render(String id, PartyHudElementContext context, Supplier<PartyHudCanvas> factory) {
        PartyHudElement element = usable(id);
        if (element == null || !context.layout().visible()) return false;
        // resolve runs before the try, so its IllegalArgumentException reaches the caller instead
        // of disabling the element.
        PartyHudElementContext resolved = resolve(element, context);
        // The canvas is closed whether the renderer returns or throws; a null from the factory
        // throws inside the try and so also disables the element.
        try (PartyHudCanvas canvas = Objects.requireNonNull(factory.get())) {
            var layout = resolved.layout();
            // Translate and scale come before the clip, and the clip starts at the element's own
            // origin with the layout's width and height.
            canvas.translate(layout.x(), layout.y());
            canvas.scale(layout.scale(), layout.scale());
            canvas.pushClip(0, 0, layout.width(), layout.height());
            element.renderer().render(resolved, canvas);
            return true;
        } catch (RuntimeException error) {
            fail(id, error);
            return false;
        }
    }

    /** The element receives mouse coordinates relative to its layout origin and scale. */
    public List<Component> tooltip(String id, PartyHudElementContext context, double mouseX, double mouseY) {
        PartyHudElement element = usable(id);
        var layout = context.layout();
        // The hit test uses the raw mouse position against the layout bounds, before converting to
        // element space.
        if (element == null || !layout.visible() || !layout.bounds().contains(mouseX, mouseY)) return List.of();
        PartyHudElementContext resolved = resolve(element, context);
        try {
            // Example: layout x 100, scale 2 and mouseX 130 give local x 15; each returned line is
            // copied before it goes back to the caller.
            return element.tooltip().lines(resolved,
                            (mouseX - layout.x()) / layout.scale(),
                            (mouseY - layout.y()) / layout.scale())
                    .stream().<Component>map(line -> line.copy()).toList();
        } catch (RuntimeException error) {
            fail(id, error);
            return List.of();
        }
    }

    private synchronized void fail(String id, RuntimeException error) {
        // Set.add is true only for a new id, so each failure is logged once until the mark is
        // cleared.
        if (failed.add(id)) GarneVel.LOGGER.error("HUD element {} failed and has been disabled", id, error);
    }
}
