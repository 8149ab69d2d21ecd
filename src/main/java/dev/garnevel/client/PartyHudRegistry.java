/*
 * Keeps the client's registered party HUD styles and extra drawing layers, and drives one HUD
 * frame or layout query from them. render draws every BEFORE_HUD layer, then the selected style or
 * the caller's built-in HUD, then every AFTER_HUD layer; bounds chooses layout bounds the same
 * way. A renderer that throws is recorded in a shared failure set under a "style:" or "layer:" key
 * and is skipped until retryFailures clears that set. Registry maps are guarded by the instance
 * lock, but renderers themselves are called outside it.
 */
package dev.garnevel.client;

import dev.garnevel.GarneVel;
import dev.garnevel.api.v1.Subscription;
import dev.garnevel.api.v1.client.PartyHudBounds;
import dev.garnevel.api.v1.client.PartyHudCanvas;
import dev.garnevel.api.v1.client.PartyHudLayer;
import dev.garnevel.api.v1.client.PartyHudRenderContext;
import dev.garnevel.api.v1.client.PartyHudRenderer;
import dev.garnevel.api.v1.client.PartyHudStyle;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Supplier;
import java.util.regex.Pattern;

public final class PartyHudRegistry {
    public static final String DEFAULT_STYLE = "better_party:default";
    /**
     * IDs must be lowercase namespace:path, e.g. "mymod:hud/compact" matches while "Compact" or
     * "mymod:Hud" do not; a slash is allowed only after the colon.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9/._-]+");
    /**
     * Sorted by ID, so styles() returns them in ID order.
     */
    private final Map<String, PartyHudStyle> styles = new TreeMap<>();
    private final Map<String, Layer> layers = new HashMap<>();
    /**
     * Disabled renderer keys; the "style:" and "layer:" prefixes keep a style and a layer with the
     * same ID tracked separately.
     */
    private final Set<String> failures = new HashSet<>();

    public static String requireId(String id) {
        if (!ID.matcher(Objects.requireNonNull(id, "id")).matches()) {
            throw new IllegalArgumentException("HUD ID must be namespaced: " + id);
        }
        return id;
    }

    public synchronized void register(PartyHudStyle style) {
        requireId(style.id());
        // The default ID can never be registered, so selecting it always falls back to the
        // built-in HUD; putIfAbsent keeps the first style when IDs collide.
        if (DEFAULT_STYLE.equals(style.id()) || styles.putIfAbsent(style.id(), style) != null) {
            throw new IllegalArgumentException("HUD style already registered or reserved: " + style.id());
        }
    }

    public synchronized Subscription registerLayer(
            String id, PartyHudLayer phase, int order, PartyHudRenderer renderer) {
        requireId(id);
        Layer layer = new Layer(id, Objects.requireNonNull(phase), order, Objects.requireNonNull(renderer));
        if (layers.putIfAbsent(id, layer) != null) {
            throw new IllegalArgumentException("HUD layer already registered: " + id);
        }
        // The handle removes only this exact layer object, so a stale handle cannot unregister a
        // later layer registered again under the same ID.
        return () -> removeLayer(id, layer);
    }

    private synchronized void removeLayer(String id, Layer layer) {
        if (layers.get(id) == layer) {
            layers.remove(id);
            // Dropping the failure lets a layer registered later under this ID start enabled.
            this.failures.remove("layer:" + id);
        }
    }

    public synchronized List<PartyHudStyle> styles() {
        return List.copyOf(styles.values());
    }

    public synchronized Optional<PartyHudStyle> style(String id) {
        return Optional.ofNullable(styles.get(id));
    }

    public synchronized Optional<PartyHudStyle> activeStyle(String id) {
        // A disabled style reads as absent, which makes render and bounds fall back to the
        // built-in HUD.
        return failures.contains("style:" + id) ? Optional.empty() : style(id);
    }

    public synchronized void retryFailures() {
        failures.clear();
    }

    /**
     * Copies the matching layers under the lock, ordered by order then ID; e.g. orders 5, 0, 0
     * with IDs b, z, a run as a, z, b. The copy lets renderers run unlocked while the map changes.
     */
    private synchronized List<Layer> layers(PartyHudLayer phase) {
        return layers.values().stream()
                .filter(layer -> layer.phase() == phase)
                .sorted(Comparator.comparingInt(Layer::order).thenComparing(Layer::id))
                .toList();
    }

    public void render(
            String selectedId,
            PartyHudRenderContext context,
            Supplier<PartyHudCanvas> canvasFactory,
            Runnable builtIn) {
        renderLayers(PartyHudLayer.BEFORE_HUD, context, canvasFactory);
        Optional<PartyHudStyle> style = activeStyle(selectedId);
        // The built-in HUD runs when no style is active or the style's render throws; a style that
        // fails partway may already have drawn before the built-in HUD draws too.
        if (style.isEmpty() || !renderOne("style:" + selectedId, style.orElseThrow().renderer(), context, canvasFactory)) {
            builtIn.run();
        }
        renderLayers(PartyHudLayer.AFTER_HUD, context, canvasFactory);
    }

    public PartyHudBounds bounds(
            String selectedId, PartyHudRenderContext context, Supplier<PartyHudBounds> builtIn) {
        Optional<PartyHudStyle> style = activeStyle(selectedId);
        if (style.isPresent()) {
            try {
                // A null result becomes a NullPointerException here, so it disables the style just
                // like a thrown error.
                return Objects.requireNonNull(style.orElseThrow().renderer().bounds(context), "HUD bounds");
            } catch (RuntimeException exception) {
                reportFailure("style:" + selectedId, exception);
            }
        }
        return builtIn.get();
    }

    private void renderLayers(
            PartyHudLayer phase, PartyHudRenderContext context, Supplier<PartyHudCanvas> canvasFactory) {
        for (Layer layer : layers(phase)) {
            renderOne("layer:" + layer.id(), layer.renderer(), context, canvasFactory);
        }
    }

    private boolean renderOne(
            String key,
            PartyHudRenderer renderer,
            PartyHudRenderContext context,
            Supplier<PartyHudCanvas> canvasFactory) {
        synchronized (this) {
            // Only the check holds the lock; the renderer below runs unlocked.
            if (failures.contains(key)) {
                return false;
            }
        }
        // A null canvas from the factory also counts as a failure of this key; the canvas is
        // closed after each renderer, including when it throws.
        try (PartyHudCanvas canvas = Objects.requireNonNull(canvasFactory.get(), "HUD canvas")) {
            renderer.render(context, canvas);
            return true;
        } catch (RuntimeException exception) {
            reportFailure(key, exception);
            return false;
        }
    }

    // A failing renderer is disabled until retryFailures() is called; only the first failure is logged.
    private synchronized void reportFailure(String key, RuntimeException exception) {
        if (failures.add(key)) {
            GarneVel.LOGGER.error("Better Party HUD {} failed and was disabled until retry/restart", key, exception);
        }
    }

    private record Layer(String id, PartyHudLayer phase, int order, PartyHudRenderer renderer) {}
}
