/*
 * Static client-side facade that add-ons call to read the cached party snapshot, member data and
 * add-on settings. It also registers HUD styles, layers, elements, member HUD extensions and
 * settings pages, and sends setting change requests to the server. Reads delegate to
 * PartyClientState, PartyMemberDataClient and the two HUD registries. Registrations live in
 * insertion-ordered maps guarded by the class lock, or in copy-on-write listener lists.
 * handleSnapshotApplied is the inbound path: it realigns member data, then fires per-key setting
 * events, then one party event, catching and logging each listener failure so the remaining
 * listeners still run.
 */
package dev.garnevel.api.v1.client;

import dev.garnevel.GarneVel;
import dev.garnevel.api.v1.Subscription;
import dev.garnevel.api.v1.model.PartyAccess;
import dev.garnevel.api.v1.model.PartyCategory;
import dev.garnevel.api.v1.model.PartyDirectoryEntry;
import dev.garnevel.api.v1.model.PartyMemberData;
import dev.garnevel.api.v1.model.PartyMemberDataSnapshot;
import dev.garnevel.api.v1.model.PartyMemberRole;
import dev.garnevel.api.v1.model.PartyMemberView;
import dev.garnevel.api.v1.model.PartyView;
import dev.garnevel.api.v1.settings.AddonSettingDefinition;
import dev.garnevel.api.v1.settings.AddonSettingScope;
import dev.garnevel.api.v1.settings.AddonSettingWritePolicy;
import dev.garnevel.api.v1.settings.GarneVelAddonSettings;
import dev.garnevel.client.BuiltinPartyHudElements;
import dev.garnevel.client.DefaultPartyHudCanvas;
import dev.garnevel.client.PartyApiViews;
import dev.garnevel.client.PartyClientState;
import dev.garnevel.client.PartyHudElementRegistry;
import dev.garnevel.client.PartyHudPositionScreen;
import dev.garnevel.client.PartyHudRegistry;
import dev.garnevel.client.PartyHudSettings;
import dev.garnevel.client.PartyMemberDataClient;
import dev.garnevel.client.PartyNetworkClient;
import dev.garnevel.network.PartyActionPayload;
import dev.garnevel.network.PartySnapshotPayload;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class GarneVelClientApi {

    /**
     * Element registry seeded with the built-in elements; lookup, render, tooltip and retry calls
     * for elements all go through this one instance.
     */
    private static final PartyHudElementRegistry HUD_ELEMENTS = BuiltinPartyHudElements.createRegistry();
    /**
     * Upper bound on the combined number of rows memberHudRows returns across all extensions, not
     * per extension.
     */
    private static final int MAX_MEMBER_HUD_ROWS = 9;

    public static Optional<PartyMemberDataSnapshot> memberDataSnapshot() {
        return PartyMemberDataClient.snapshot();
    }

    public static Optional<PartyMemberData> memberData(UUID playerId) {
        Objects.requireNonNull(playerId);
        // Empty both when no member-data snapshot exists yet and when the snapshot has no entry
        // for this player.
        return memberDataSnapshot().flatMap(snapshot -> snapshot.member(playerId));
    }

    public static long estimatedServerTick() {
        return PartyMemberDataClient.estimatedServerTick();
    }

    public static Subscription addMemberChangeListener(PartyMemberClientChangeListener listener) {
        return PartyMemberDataClient.listen(listener);
    }

    public static Subscription registerHudElement(PartyHudElement element) {
        return HUD_ELEMENTS.register(element);
    }

    public static List<PartyHudElement> hudElements() {
        return HUD_ELEMENTS.elements();
    }

    public static Optional<PartyHudElement> hudElement(String id) {
        return HUD_ELEMENTS.element(id);
    }

    public static boolean renderHudElement(String id, PartyHudElementContext context,
            Supplier<PartyHudCanvas> canvasFactory) {
        return HUD_ELEMENTS.render(id, context, canvasFactory);
    }

    public static List<Component> hudElementTooltip(String id, PartyHudElementContext context, double mouseX,
            double mouseY) {
        return HUD_ELEMENTS.tooltip(id, context, mouseX, mouseY);
    }
    /**
     * Lowercase namespace, a colon, then a path that may contain slashes; "myaddon:hud/extra"
     * matches, while "hud" (no colon) or "MyAddon:hud" (uppercase) is rejected.
     */
    private static final Pattern ADDON_ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9/._-]+");
    /**
     * LinkedHashMap keeps registration order, so settings pages are listed and extensions are
     * asked for rows in the order they were registered; both maps are only touched under the class
     * lock.
     */
    private static final Map<String, AddonSettingsPage> SETTINGS_PAGES = new LinkedHashMap<>();
    private static final Map<String, PartyMemberHudExtension> MEMBER_HUD_EXTENSIONS = new LinkedHashMap<>();
    /**
     * Extension ids whose failure has already been logged; guarded by the class lock, and entries
     * are never removed, so each id is logged at most once.
     */
    private static final Set<String> REPORTED_MEMBER_HUD_FAILURES = new TreeSet<>();
    /**
     * Copy-on-write lists let listeners be added or removed from any thread, even during dispatch;
     * each dispatch loop iterates a snapshot of the list.
     */
    private static final CopyOnWriteArrayList<PartyClientChangeListener> LISTENERS = new CopyOnWriteArrayList<>();
    private static final CopyOnWriteArrayList<AddonSettingClientChangeListener> SETTING_LISTENERS = new CopyOnWriteArrayList<>();

    /**
     * This id is accepted by selectHudStyle even when nothing is registered under it, and
     * effectiveHudStyleId returns it whenever the selected style is not active.
     */
    public static final String DEFAULT_HUD_STYLE = "better_party:default";
    private static final PartyHudRegistry HUD_REGISTRY = new PartyHudRegistry();

    public static void registerHudStyle(String id, Component name, PartyHudRenderer renderer) {
        // A null editor factory means createHudEditor opens the built-in position screen for this
        // style.
        registerHudStyle(id, name, renderer, null);
    }

    public static void registerHudStyle(String id, Component name, PartyHudRenderer renderer,
            SettingsScreenFactory editorFactory) {
        HUD_REGISTRY.register(new PartyHudStyle(id, name, renderer, Optional.ofNullable(editorFactory)));
    }

    public static List<PartyHudStyle> hudStyles() {
        return HUD_REGISTRY.styles();
    }

    public static String selectedHudStyleId() {
        return PartyHudSettings.hudStyleId();
    }

    public static String effectiveHudStyleId() {
        // Falls back to the default id when the registry reports no active style for the stored
        // selection.
        return HUD_REGISTRY.activeStyle(selectedHudStyleId()).map(PartyHudStyle::id).orElse(DEFAULT_HUD_STYLE);
    }

    public static void selectHudStyle(String id) {
        PartyHudRegistry.requireId(id);
        // Any registered id, or the default id, may be selected; other well-formed ids are
        // rejected before anything is saved.
        if (!DEFAULT_HUD_STYLE.equals(id) && HUD_REGISTRY.style(id).isEmpty()) {
            throw new IllegalArgumentException("Unknown HUD style: " + id);
        }
        // Calls retryFailures on the style registry before the new selection is saved.
        HUD_REGISTRY.retryFailures();
        PartyHudSettings.setHudStyleId(id);
    }

    public static Subscription registerHudLayer(String id, PartyHudLayer phase, int order,
            PartyHudRenderer renderer) {
        return HUD_REGISTRY.registerLayer(id, phase, order, renderer);
    }

    public static void retryHudRenderers() {
        HUD_REGISTRY.retryFailures();
        HUD_ELEMENTS.retryFailures();
    }

    /**
     * Number of suspensions that have not been closed; the HUD counts as suspended while this is
     * above zero.
     */
    private static final AtomicInteger HUD_SUSPENSIONS = new AtomicInteger();

    public static Subscription suspendHud() {
        HUD_SUSPENSIONS.incrementAndGet();
        // Each returned Subscription owns its own flag, so closing it twice decrements only once.
        // Example: two suspensions open, one closed twice, gives a count of 1, so the HUD stays
        // suspended.
        AtomicBoolean closed = new AtomicBoolean();
        return () -> {
            if (closed.compareAndSet(false, true)) {
                HUD_SUSPENSIONS.decrementAndGet();
            }
        };
    }

    public static boolean isHudSuspended() {
        return HUD_SUSPENSIONS.get() > 0;
    }

    public static Screen createHudEditor(Screen parent) {
        // Uses the editor factory only when the selected style is currently active and supplied
        // one.
        Optional<SettingsScreenFactory> factory = HUD_REGISTRY.activeStyle(selectedHudStyleId())
                .flatMap(PartyHudStyle::editorFactory);
        if (factory.isPresent()) {
            try {
                // A null screen raises NullPointerException, which the catch below also handles,
                // so a null result and a throwing factory both end on the position screen.
                return Objects.requireNonNull(factory.orElseThrow().create(parent), "HUD editor");
            } catch (RuntimeException exception) {
                GarneVel.LOGGER.error("Could not open add-on HUD editor {}", selectedHudStyleId(), exception);
            }
        }
        return new PartyHudPositionScreen(parent);
    }

    public static void renderHud(PartyHudRenderContext context, Supplier<PartyHudCanvas> canvasFactory,
            Runnable fallback) {
        HUD_REGISTRY.render(selectedHudStyleId(), Objects.requireNonNull(context),
                Objects.requireNonNull(canvasFactory), Objects.requireNonNull(fallback));
    }

    public static PartyHudBounds hudBounds(PartyHudRenderContext context,
            Supplier<PartyHudBounds> fallback) {
        return HUD_REGISTRY.bounds(selectedHudStyleId(), Objects.requireNonNull(context),
                Objects.requireNonNull(fallback));
    }

    public static PartyHudCanvas createHudCanvas(Object graphics) {
        return DefaultPartyHudCanvas.create(graphics);
    }

    private GarneVelClientApi() {
    }

    public static Optional<PartyView> currentParty() {
        return PartyApiViews.party(PartyClientState.snapshot());
    }

    public static Optional<PartyMemberView> localMember() {
        // No local player exists before a world is joined, so there is no member to look up.
        if (Minecraft.getInstance().player == null) {
            return Optional.empty();
        }
        UUID playerId = Minecraft.getInstance().player.getUUID();
        return currentParty().flatMap(party -> party.member(playerId));
    }

    public static boolean isPartyLeader() {
        // False when not in a party, as well as for officers and members.
        return localMember().map(member -> member.role() == PartyMemberRole.LEADER).orElse(false);
    }

    public static boolean canManagePartyAddonSettings() {
        // Uses the PARTY_MANAGERS policy, which is the most permissive one checked below;
        // AddonSettingsPage.canEdit relies on this overload.
        return canManagePartyAddonSettings(AddonSettingWritePolicy.PARTY_MANAGERS);
    }

    public static boolean canManagePartyAddonSetting(AddonSettingDefinition<?> setting) {
        requireScope(setting, AddonSettingScope.PARTY);
        return canManagePartyAddonSettings(setting.writePolicy());
    }

    /**
     * A leader may always write. An officer may write only under the PARTY_MANAGERS policy, and
     * only if the party lets officers invite or remove. Example: officer, officersCanInvite true,
     * policy PARTY_MANAGERS gives true; the same officer under any other policy gives false.
     * Everyone else, or anyone without a party, gets false.
     */
    private static boolean canManagePartyAddonSettings(AddonSettingWritePolicy writePolicy) {
        Optional<PartyView> party = currentParty();
        Optional<PartyMemberView> member = localMember();
        if (party.isEmpty() || member.isEmpty()) {
            return false;
        }
        if (member.orElseThrow().role() == PartyMemberRole.LEADER) {
            return true;
        }
        return writePolicy == AddonSettingWritePolicy.PARTY_MANAGERS
                && member.orElseThrow().role() == PartyMemberRole.OFFICER
                && (party.orElseThrow().officersCanInvite() || party.orElseThrow().officersCanRemove());
    }

    public static boolean arePartyMembers(UUID firstPlayerId, UUID secondPlayerId) {
        Objects.requireNonNull(firstPlayerId, "firstPlayerId");
        Objects.requireNonNull(secondPlayerId, "secondPlayerId");
        // False when there is no cached party; passing the same id twice only checks that one
        // player is a member.
        return currentParty()
                .map(party -> party.member(firstPlayerId).isPresent()
                        && party.member(secondPlayerId).isPresent())
                .orElse(false);
    }

    public static List<PartyDirectoryEntry> visibleParties() {
        // Network enums are mapped to API enums by constant name, so valueOf throws
        // IllegalArgumentException for a name the API enum lacks.
        return PartyClientState.snapshot().availableParties().stream()
                .map(party -> new PartyDirectoryEntry(party.partyId(), party.name(), party.leaderName(),
                        PartyAccess.valueOf(party.access().name()),
                        PartyCategory.valueOf(party.category().name()), party.size(), party.capacity(),
                        party.invited(), party.inviterName()))
                .toList();
    }

    public static List<PartyMemberView> locatableMembers() {
        // Only online members with a known position are kept; with no party the result is empty.
        return currentParty().stream()
                .flatMap(party -> party.members().stream())
                .filter(member -> member.online() && member.position().isPresent())
                .toList();
    }

    public static Subscription addPartyChangeListener(PartyClientChangeListener listener) {
        Objects.requireNonNull(listener, "listener");
        LISTENERS.add(listener);
        // The returned Subscription removes one occurrence of this listener; adding the same
        // listener twice registers it twice.
        return () -> LISTENERS.remove(listener);
    }

    public static <T> T personalSetting(AddonSettingDefinition<T> setting) {
        requireScope(setting, AddonSettingScope.PERSONAL);
        // An absent override falls back to the encoded default, and both then go through
        // decodeOrDefault, so an undecodable stored value yields the typed default instead of
        // throwing.
        return decodeOrDefault(setting, PartyClientState.snapshot().personalAddonSettings()
                .getOrDefault(setting.key(), setting.encodedDefaultValue()));
    }

    public static <T> T partySetting(AddonSettingDefinition<T> setting) {
        requireScope(setting, AddonSettingScope.PARTY);
        return decodeOrDefault(setting, PartyClientState.snapshot().partyAddonSettings()
                .getOrDefault(setting.key(), setting.encodedDefaultValue()));
    }

    public static Map<String, String> personalSettingOverrides() {
        return PartyClientState.snapshot().personalAddonSettings();
    }

    public static Map<String, String> partySettingOverrides() {
        return PartyClientState.snapshot().partyAddonSettings();
    }

    public static <T> void requestPersonalSetting(AddonSettingDefinition<T> setting, T value) {
        // Only sends a request; the local value changes when a later snapshot arrives through
        // handleSnapshotApplied.
        requestSetting(setting, value, AddonSettingScope.PERSONAL,
                PartyActionPayload.Action.SET_PERSONAL_ADDON_SETTING);
    }

    public static <T> void requestPartySetting(AddonSettingDefinition<T> setting, T value) {
        requestSetting(setting, value, AddonSettingScope.PARTY, PartyActionPayload.Action.SET_PARTY_ADDON_SETTING);
    }

    public static Subscription addAddonSettingChangeListener(AddonSettingClientChangeListener listener) {
        Objects.requireNonNull(listener, "listener");
        SETTING_LISTENERS.add(listener);
        return () -> SETTING_LISTENERS.remove(listener);
    }

    public static void registerPersonalSettings(String id, Component displayName, SettingsScreenFactory screenFactory) {
        registerSettings(id, displayName, screenFactory, AddonSettingsScope.PERSONAL);
    }

    public static void registerPartyLeaderSettings(String id, Component displayName,
            SettingsScreenFactory screenFactory) {
        registerSettings(id, displayName, screenFactory, AddonSettingsScope.PARTY_LEADER);
    }

    /**
     * All four arguments must be non-null and the id namespaced. putIfAbsent keeps the first page
     * and makes a duplicate id throw. The lock is shared with every reader of SETTINGS_PAGES.
     */
    private static synchronized void registerSettings(String id, Component displayName,
            SettingsScreenFactory screenFactory, AddonSettingsScope scope) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(displayName, "displayName");
        Objects.requireNonNull(screenFactory, "screenFactory");
        Objects.requireNonNull(scope, "scope");
        if (!ADDON_ID.matcher(id).matches()) {
            throw new IllegalArgumentException("Add-on settings ID must be namespaced: " + id);
        }
        AddonSettingsPage page = new AddonSettingsPage(id, displayName, screenFactory, scope);
        if (SETTINGS_PAGES.putIfAbsent(id, page) != null) {
            throw new IllegalArgumentException("Better Party add-on settings already registered: " + id);
        }
    }

    public static synchronized boolean hasAddonSettings() {
        return !SETTINGS_PAGES.isEmpty();
    }

    public static synchronized boolean hasAddonSettings(AddonSettingsScope scope) {
        Objects.requireNonNull(scope, "scope");
        return SETTINGS_PAGES.values().stream().anyMatch(page -> page.scope() == scope);
    }

    public static synchronized List<AddonSettingsPage> addonSettingsPages() {
        // Copied under the lock, so callers can iterate without holding it while registration
        // continues.
        return List.copyOf(SETTINGS_PAGES.values());
    }

    public static synchronized List<AddonSettingsPage> addonSettingsPages(AddonSettingsScope scope) {
        Objects.requireNonNull(scope, "scope");
        return SETTINGS_PAGES.values().stream()
                .filter(page -> page.scope() == scope)
                .toList();
    }

    /**
     * Same id rules as settings pages: namespaced format, and the first registration for an id
     * wins while a duplicate throws.
     */
    public static synchronized void registerMemberHudExtension(String id, PartyMemberHudExtension extension) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(extension, "extension");
        if (!ADDON_ID.matcher(id).matches()) {
            throw new IllegalArgumentException("Member HUD extension ID must be namespaced: " + id);
        }
        if (MEMBER_HUD_EXTENSIONS.putIfAbsent(id, extension) != null) {
            throw new IllegalArgumentException("Better Party member HUD extension already registered: " + id);
        }
    }

    public static List<PartyMemberHudRow> memberHudRows(UUID playerId) {
        Objects.requireNonNull(playerId, "playerId");
        // Empty list when the client is not in a party.
        return currentParty().map(party -> memberHudRows(party, playerId)).orElse(List.of());
    }

    public static List<PartyMemberHudRow> memberHudRows(PartyView party, UUID playerId) {
        Objects.requireNonNull(party, "party");
        Objects.requireNonNull(playerId, "playerId");
        PartyMemberView member = party.member(playerId).orElse(null);
        // A player outside the given party gets no rows, and no extension is asked.
        if (member == null) {
            return List.of();
        }
        List<Map.Entry<String, PartyMemberHudExtension>> extensions;
        // Entries are copied under the lock and extensions run after it is released, so extension
        // code never holds the class lock.
        synchronized (GarneVelClientApi.class) {
            extensions = List.copyOf(MEMBER_HUD_EXTENSIONS.entrySet());
        }
        ArrayList<PartyMemberHudRow> rows = new ArrayList<>();
        for (Map.Entry<String, PartyMemberHudExtension> entry : extensions) {
            try {
                List<PartyMemberHudRow> provided = Objects.requireNonNull(
                        entry.getValue().rows(party, member),
                        () -> "Member HUD extension returned null: " + entry.getKey());
                for (PartyMemberHudRow row : provided) {
                    rows.add(Objects.requireNonNull(row,
                            () -> "Member HUD extension returned a null row: " + entry.getKey()));
                    // Returns as soon as the cap is reached, even part-way through one extension's
                    // list, and later extensions are not called. Example: the first extension
                    // gives 6 rows and the second gives 5; only the second's first 3 are kept, for
                    // 9 in total.
                    if (rows.size() == MAX_MEMBER_HUD_ROWS) {
                        return List.copyOf(rows);
                    }
                }
            } catch (RuntimeException exception) {
                boolean firstFailure;
                synchronized (GarneVelClientApi.class) {
                    // add returns true only the first time an id is seen, which limits logging to
                    // one entry per extension.
                    firstFailure = REPORTED_MEMBER_HUD_FAILURES.add(entry.getKey());
                }
                if (firstFailure) {
                    GarneVel.LOGGER.error(
                            "Better Party member HUD extension {} failed; later failures will be suppressed",
                            entry.getKey(), exception);
                }
            }
        }
        return List.copyOf(rows);
    }

    public static void handleSnapshotApplied(PartySnapshotPayload previous, PartySnapshotPayload current) {
        // Member data is realigned to the new party before any listener runs, so listeners that
        // query memberData see the new state.
        PartyMemberDataClient.align(PartyApiViews.party(current));
        // Personal setting events fire before party setting events, and both fire before the party
        // event, even when the same snapshot also joined or left a party.
        publishSettingChanges(previous, current, AddonSettingScope.PERSONAL,
                previous.personalAddonSettings(), current.personalAddonSettings());
        publishSettingChanges(previous, current, AddonSettingScope.PARTY,
                previous.partyAddonSettings(), current.partyAddonSettings());

        Optional<PartyView> previousParty = PartyApiViews.party(previous);
        Optional<PartyView> currentParty = PartyApiViews.party(current);
        // Relies on PartyView equality; an identical party state produces no party event.
        if (previousParty.equals(currentParty)) {
            return;
        }
        // No party before gives JOINED, and no party after gives LEFT; anything else, including a
        // move to a different party, gives UPDATED. The case with no party on either side has
        // already returned as equal.
        PartyClientChangeType type = previousParty.isEmpty()
                ? PartyClientChangeType.JOINED
                : currentParty.isEmpty() ? PartyClientChangeType.LEFT : PartyClientChangeType.UPDATED;
        PartyClientChangeEvent event = new PartyClientChangeEvent(type, previousParty, currentParty);
        for (PartyClientChangeListener listener : LISTENERS) {
            try {
                listener.onPartyChanged(event);
            } catch (RuntimeException exception) {
                GarneVel.LOGGER.error("Better Party add-on client listener failed", exception);
            }
        }
    }

    private static <T> void requestSetting(AddonSettingDefinition<T> setting, T value, AddonSettingScope scope,
            PartyActionPayload.Action action) {
        // The caller's definition must match the scope, and so must the definition registered
        // under the same key; a mismatch in either throws before anything is sent.
        requireScope(setting, scope);
        AddonSettingDefinition<?> registered = GarneVelAddonSettings.definition(setting.key())
                .orElseThrow(() -> new IllegalStateException("Add-on setting is not registered: " + setting.key()));
        if (registered.scope() != scope) {
            throw new IllegalStateException("Registered setting scope differs for " + setting.key());
        }
        PartyNetworkClient.send(new PartyActionPayload(action, setting.key(), setting.encode(value), 0));
    }

    private static <T> void requireScope(AddonSettingDefinition<T> setting, AddonSettingScope scope) {
        Objects.requireNonNull(setting, "setting");
        if (setting.scope() != scope) {
            throw new IllegalArgumentException(
                    "Setting " + setting.key() + " belongs to " + setting.scope());
        }
    }

    private static <T> T decodeOrDefault(AddonSettingDefinition<T> setting, String encoded) {
        try {
            // Any runtime failure while decoding, whether the value is malformed or the decoder
            // throws, is logged by key only and replaced by the typed default.
            return setting.decode(encoded);
        } catch (RuntimeException exception) {
            GarneVel.LOGGER.warn("Ignoring invalid synchronized add-on setting {}", setting.key());
            return setting.defaultValue();
        }
    }

    private static void publishSettingChanges(PartySnapshotPayload previous, PartySnapshotPayload current,
            AddonSettingScope scope, Map<String, String> previousValues,
            Map<String, String> currentValues) {
        // Unchanged maps skip the per-key work entirely.
        if (previousValues.equals(currentValues)) {
            return;
        }
        // Sorted union of keys, so events for one snapshot fire in alphabetical key order and keys
        // that were removed are still visited.
        Set<String> keys = new TreeSet<>(previousValues.keySet());
        keys.addAll(currentValues.keySet());
        // Party-scoped events carry the current party id, or the previous one when the client just
        // left. Personal events carry none.
        Optional<UUID> partyId = scope == AddonSettingScope.PARTY
                ? Optional.ofNullable(current.inParty()
                        ? current.partyId()
                        : previous.inParty() ? previous.partyId() : null)
                : Optional.empty();
        for (String key : keys) {
            String defaultValue = GarneVelAddonSettings.definition(key)
                    .map(AddonSettingDefinition::encodedDefaultValue)
                    .orElse("");
            // An absent key compares as its encoded default. Example: an override of "5" removed
            // when the default is "5" fires no event, while an override of "7" removed fires one
            // from "7" to "5".
            String oldValue = previousValues.getOrDefault(key, defaultValue);
            String newValue = currentValues.getOrDefault(key, defaultValue);
            if (oldValue.equals(newValue)) {
                continue;
            }
            AddonSettingClientChangeEvent event = new AddonSettingClientChangeEvent(scope, partyId, key,
                    oldValue, newValue);
            for (AddonSettingClientChangeListener listener : SETTING_LISTENERS) {
                try {
                    listener.onAddonSettingChanged(event);
                } catch (RuntimeException exception) {
                    GarneVel.LOGGER.error("Better Party add-on setting client listener failed", exception);
                }
            }
        }
    }

    @FunctionalInterface
    public interface SettingsScreenFactory {
        Screen create(Screen parent);
    }

    public record AddonSettingsPage(String id, Component displayName, SettingsScreenFactory screenFactory,
            AddonSettingsScope scope) {

        public AddonSettingsPage {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(displayName, "displayName");
            Objects.requireNonNull(screenFactory, "screenFactory");
            Objects.requireNonNull(scope, "scope");
        }

        public boolean canOpen() {
            // Personal pages open anywhere. Party-leader pages need a cached party but not
            // leadership; editing is gated separately by canEdit.
            return scope == AddonSettingsScope.PERSONAL || GarneVelClientApi.currentParty().isPresent();
        }

        public boolean canEdit() {
            // Non-personal pages use the PARTY_MANAGERS policy, so officers with invite or remove
            // rights can edit them as well as the leader.
            return scope == AddonSettingsScope.PERSONAL || GarneVelClientApi.canManagePartyAddonSettings();
        }

        public Screen createScreen(Screen parent) {
            // A null screen from the factory throws NullPointerException naming this page's id.
            return Objects.requireNonNull(screenFactory.create(parent),
                    () -> "Add-on settings factory returned null: " + id);
        }
    }
}
