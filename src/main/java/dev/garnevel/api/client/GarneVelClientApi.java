/*
 * Registers add-on settings pages under unique identifiers, keeps them in a static map, and
 * forwards each one to the v1 client API as a personal settings entry keyed by the identifier's
 * string form. Every method synchronizes on the class, so registrations and listings never
 * interleave. hasAddonSettings answers from the v1 API's state rather than from the local map.
 */
package dev.garnevel.api.client;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class GarneVelClientApi {
    /**
     * LinkedHashMap keeps registration order, which addonSettingsPages returns.
     */
    private static final Map<Identifier, AddonSettingsPage> ADDON_SETTINGS = new LinkedHashMap<>();

    private GarneVelClientApi() {
    }

    public static synchronized void registerAddonSettings(
            Identifier id,
            Component displayName,
            SettingsScreenFactory screenFactory
    ) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(displayName, "displayName");
        Objects.requireNonNull(screenFactory, "screenFactory");
        AddonSettingsPage page = new AddonSettingsPage(id, displayName, screenFactory);
        // Checked before forwarding, so a repeated id throws without reaching the v1 API.
        if (ADDON_SETTINGS.containsKey(id)) {
            throw new IllegalArgumentException("Better Party add-on settings already registered: " + id);
        }
        // screenFactory::create adapts this factory to the v1 factory parameter.
        dev.garnevel.api.v1.client.GarneVelClientApi.registerPersonalSettings(
                id.toString(),
                displayName,
                screenFactory::create
        );
        // Stored only after forwarding returns, so if the v1 call throws, this map is left
        // unchanged.
        ADDON_SETTINGS.put(id, page);
    }

    public static synchronized boolean hasAddonSettings() {
        return dev.garnevel.api.v1.client.GarneVelClientApi.hasAddonSettings();
    }

    public static synchronized List<AddonSettingsPage> addonSettingsPages() {
        // Unmodifiable snapshot: later registrations don't appear in an already returned list.
        return List.copyOf(ADDON_SETTINGS.values());
    }

    @FunctionalInterface
    public interface SettingsScreenFactory {
        Screen create(Screen parent);
    }

    public record AddonSettingsPage(Identifier id, Component displayName, SettingsScreenFactory screenFactory) {
        public AddonSettingsPage {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(displayName, "displayName");
            Objects.requireNonNull(screenFactory, "screenFactory");
        }

        public Screen createScreen(Screen parent) {
            // A factory that returns null fails here with the page id in the message.
            return Objects.requireNonNull(screenFactory.create(parent), () -> "Add-on settings factory returned null: " + id);
        }
    }
}
