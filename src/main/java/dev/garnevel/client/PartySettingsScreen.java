/*
 * Lets the party leader edit the party's name, access mode, password, member limit, category and
 * rule toggles, then sends them all to the server in one update action. Each control writes into a
 * draft field rather than into the party. init builds the widgets from those drafts after clamping
 * them to the server limits in the current snapshot. tick watches PartyClientState's menu revision
 * and reloads drafts only for non-leaders or after a save, so a leader's unsaved edits survive
 * unrelated updates. Players who are not the leader see the same controls, disabled.
 */
package dev.garnevel.client;

import dev.garnevel.api.v1.client.AddonSettingsScope;
import dev.garnevel.api.v1.client.GarneVelClientApi;
import dev.garnevel.network.PartyActionPayload;
import dev.garnevel.network.PartyNetwork;
import dev.garnevel.network.PartySnapshotPayload;
import dev.garnevel.party.Party;
import dev.garnevel.party.PartyAccess;
import dev.garnevel.party.PartyCategory;
import dev.garnevel.party.PartyRole;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public final class PartySettingsScreen extends ScaledPartyScreen {
    private static final int WIDTH = 430;
    private static final int BASE_HEIGHT = 450;
    /**
     * Taller panel used when the addon settings button and its section heading are shown; it is 50
     * pixels higher than the base layout.
     */
    private static final int ADDON_HEIGHT = 500;

    /**
     * Pairs a button with a label supplier, so the label can be rebuilt from the current drafts on
     * every tick and scrolled when it is too wide.
     */
    private record MarqueeButton(Button button, Supplier<Component> label) {}

    private final Screen parent;
    private final boolean addonSettingsAvailable;
    /**
     * Kept equal to the height passed to the superclass, so the frame drawn in
     * extractPartyRenderState matches the scaled layout.
     */
    private final int designHeight;
    private final List<MarqueeButton> marqueeButtons = new ArrayList<>();
    private EditBox nameBox;
    private EditBox passwordBox;
    private Button saveButton;
    /**
     * False until the first init; after that, a leader's later rebuilds keep the drafts instead of
     * reloading them from the snapshot.
     */
    private boolean initialized;
    private boolean hasUnsavedChanges;
    /**
     * Set when Save is sent, so the next revision change is treated as the server's answer;
     * markDirty clears it if the leader edits again before that answer arrives.
     */
    private boolean savePending;
    /**
     * Last menu revision seen; tick compares it with PartyClientState.menuRevision() to detect a
     * new snapshot.
     */
    private long observedRevision = -1L;
    private String draftName = "";
    /**
     * Never loaded from the snapshot, so it starts empty and holds only what the leader has typed
     * on this screen.
     */
    private String draftPassword = "";
    private PartyAccess draftAccess = PartyAccess.PUBLIC;
    private PartyCategory draftCategory = PartyCategory.OTHER;
    private int draftMemberLimit = Party.DEFAULT_MEMBER_LIMIT;
    private boolean draftPubliclyListed = true;
    private boolean draftOfficersCanInvite = true;
    private boolean draftOfficersCanKick = true;
    private boolean draftFriendlyFire;
    private boolean draftShareExperience = true;
    private boolean draftMemberLocatorEnabled;
    private int draftXpShareRadius = Party.DEFAULT_XP_SHARE_RADIUS;

    public PartySettingsScreen(Screen parent) {
        this(parent, GarneVelClientApi.hasAddonSettings(AddonSettingsScope.PARTY_LEADER));
    }

    private PartySettingsScreen(Screen parent, boolean addonSettingsAvailable) {
        super(
                PartyUi.text("better_party.settings.title"),
                WIDTH,
                addonSettingsAvailable ? ADDON_HEIGHT : BASE_HEIGHT
        );
        this.parent = parent;
        this.addonSettingsAvailable = addonSettingsAvailable;
        this.designHeight = addonSettingsAvailable ? ADDON_HEIGHT : BASE_HEIGHT;
    }

    @Override
    protected void init() {
        PartySnapshotPayload snapshot = PartyClientState.snapshot();
        // Without a party there is nothing to edit, so the screen hands control straight back to
        // its parent.
        if (!snapshot.inParty()) {
            minecraft.gui.setScreen(parent);
            return;
        }

        boolean leader = isLocalLeader(snapshot);
        observedRevision = PartyClientState.menuRevision();
        // Drafts come from the snapshot on the first init and on every init for non-leaders. A
        // leader's rebuilds, such as the one after cycling the access mode, keep the edits in
        // progress.
        if (!initialized || !leader) {
            initialized = true;
            loadSnapshotDrafts(snapshot);
        }

        // Clamps the radius into the range from MIN_XP_SHARE_RADIUS to the server maximum, with
        // the minimum winning if the two conflict; for example, a draft of 64 with a server
        // maximum of 48 becomes 48.
        draftXpShareRadius = Math.max(
                Party.MIN_XP_SHARE_RADIUS,
                Math.min(draftXpShareRadius, snapshot.xpSharingMaxRadius())
        );
        // The limit is only capped downward here; raising it to the member count is left to
        // cycleMemberLimit.
        draftMemberLimit = Math.min(draftMemberLimit, snapshot.maximumPartySize());
        if (!snapshot.xpSharingAllowed()) {
            draftShareExperience = false;
        }
        if (!snapshot.friendlyFireProtectionAllowed()) {
            // When the server disallows friendly-fire protection, friendly fire is forced on so
            // the draft agrees with the locked button.
            draftFriendlyFire = true;
        }
        if (!snapshot.memberLocatorAllowed()) {
            draftMemberLocatorEnabled = false;
        }

        // Cleared so captureDrafts and rendering never read widgets from the previous build; the
        // password box is recreated only in PASSWORD mode.
        passwordBox = null;
        saveButton = null;
        marqueeButtons.clear();
        int left = uiLeft();
        int top = uiTop();
        // The close button is not tracked, so its label is never replaced by marquee text.
        addRenderableWidget(Button.builder(PartyUi.text("better_party.common.close"), button -> onClose()).bounds(left + WIDTH - 34, top + 12, 20, 20).build());

        nameBox = addRenderableWidget(new EditBox(font, left + 34, top + 78, 362, 20, PartyUi.text("better_party.common.party_name")));
        nameBox.setMaxLength(32);
        nameBox.setValue(draftName);
        nameBox.setEditable(leader);
        // The responder compares against the draft so that a value which has not changed does not
        // mark the screen dirty.
        nameBox.setResponder(value -> {
            if (!value.equals(draftName)) {
                draftName = value;
                markDirty();
            }
        });

        // Cycling access can add or remove the password box, so the whole screen is rebuilt.
        // captureDrafts runs first so that typed name and password text is not lost when the boxes
        // are recreated.
        Button access = track(addRenderableWidget(Button.builder(accessLabel(), button -> {
            captureDrafts();
            draftAccess = draftAccess.next();
            markDirty();
            rebuildWidgets();
        }).bounds(left + 34, top + 106, 232, 20).build()), this::accessLabel);
        access.active = leader;

        Button memberLimit = track(addRenderableWidget(Button.builder(memberLimitLabel(), button -> {
            // The current member count is passed so the cycled limit never drops below the number
            // of members already in the party.
            cycleMemberLimit(snapshot.members().size(), snapshot.maximumPartySize());
            markDirty();
            button.setMessage(memberLimitLabel());
        }).bounds(left + 276, top + 106, 120, 20).build()), this::memberLimitLabel);
        // Disabled when the party already exceeds the server maximum, because cycleMemberLimit
        // could then never reach a value at or above the member count.
        memberLimit.active = leader && snapshot.members().size() <= snapshot.maximumPartySize();

        if (draftAccess == PartyAccess.PASSWORD) {
            passwordBox = addRenderableWidget(new EditBox(font, left + 34, top + 134, 362, 20, PartyUi.text("better_party.common.password")));
            passwordBox.setMaxLength(32);
            passwordBox.setHint(PartyUi.text("better_party.settings.password_hint"));
            passwordBox.setValue(draftPassword);
            passwordBox.setEditable(leader);
            passwordBox.setResponder(value -> {
                if (!value.equals(draftPassword)) {
                    draftPassword = value;
                    markDirty();
                }
            });
            // Only the display is masked, one bullet per character; getValue still returns the
            // real text.
            passwordBox.addFormatter((value, startIndex) -> FormattedCharSequence.forward("•".repeat(value.length()), Style.EMPTY));
        }

        Button category = track(addRenderableWidget(Button.builder(categoryLabel(), button -> {
            draftCategory = draftCategory.next();
            markDirty();
            button.setMessage(categoryLabel());
        }).bounds(left + 34, top + 191, 174, 20).build()), this::categoryLabel);

        Button listed = track(addRenderableWidget(Button.builder(listedLabel(), button -> {
            draftPubliclyListed = !draftPubliclyListed;
            markDirty();
            button.setMessage(listedLabel());
        }).bounds(left + 222, top + 191, 174, 20).build()), this::listedLabel);

        Button officerInvite = track(addRenderableWidget(Button.builder(officerInviteLabel(), button -> {
            draftOfficersCanInvite = !draftOfficersCanInvite;
            markDirty();
            button.setMessage(officerInviteLabel());
        }).bounds(left + 34, top + 237, 174, 20).build()), this::officerInviteLabel);

        Button officerKick = track(addRenderableWidget(Button.builder(officerKickLabel(), button -> {
            draftOfficersCanKick = !draftOfficersCanKick;
            markDirty();
            button.setMessage(officerKickLabel());
        }).bounds(left + 222, top + 237, 174, 20).build()), this::officerKickLabel);

        Button pvp = track(addRenderableWidget(Button.builder(pvpLabel(), button -> {
            draftFriendlyFire = !draftFriendlyFire;
            markDirty();
            button.setMessage(pvpLabel());
        }).bounds(left + 34, top + 285, 174, 20).build()), this::pvpLabel);
        Button xp = track(addRenderableWidget(Button.builder(xpLabel(), button -> {
            draftShareExperience = !draftShareExperience;
            markDirty();
            button.setMessage(xpLabel());
        }).bounds(left + 222, top + 285, 174, 20).build()), this::xpLabel);
        Button memberLocator = track(addRenderableWidget(Button.builder(memberLocatorLabel(), button -> {
            draftMemberLocatorEnabled = !draftMemberLocatorEnabled;
            markDirty();
            button.setMessage(memberLocatorLabel());
        }).bounds(left + 34, top + 310, 362, 20).build()), this::memberLocatorLabel);

        category.active = leader;
        listed.active = leader;
        officerInvite.active = leader;
        officerKick.active = leader;
        // Toggles that the server restricts stay disabled even for the leader.
        pvp.active = leader && snapshot.friendlyFireProtectionAllowed();
        xp.active = leader && snapshot.xpSharingAllowed();
        memberLocator.active = leader && snapshot.memberLocatorAllowed();

        Button xpRadius = track(addRenderableWidget(Button.builder(xpRadiusLabel(), button -> {
            // Steps the radius by MIN_XP_SHARE_RADIUS and wraps back to that minimum once it
            // passes the server maximum; with a step s and a maximum of 3s the sequence is s, 2s,
            // 3s, s.
            draftXpShareRadius += Party.MIN_XP_SHARE_RADIUS;
            if (draftXpShareRadius > snapshot.xpSharingMaxRadius()) {
                draftXpShareRadius = Party.MIN_XP_SHARE_RADIUS;
            }
            markDirty();
            button.setMessage(xpRadiusLabel());
        }).bounds(left + 34, top + 335, 362, 20).build()), this::xpRadiusLabel);
        // Disabled when the maximum does not exceed the minimum, since the cycle would then have
        // only one value.
        xpRadius.active = leader && snapshot.xpSharingAllowed()
                && snapshot.xpSharingMaxRadius() > Party.MIN_XP_SHARE_RADIUS;

        if (addonSettingsAvailable) {
            Button addonSettings = track(addRenderableWidget(Button.builder(
                    PartyUi.text("better_party.settings.addon_settings"),
                    button -> minecraft.gui.setScreen(PartyAddonSettingsScreen.open(
                            this,
                            AddonSettingsScope.PARTY_LEADER
                    ))
            ).bounds(left + 34, top + 382, 362, 20).build()), () -> PartyUi.text("better_party.settings.addon_settings"));
            addonSettings.active = true;
        }

        saveButton = track(addRenderableWidget(Button.builder(PartyUi.text("better_party.settings.save"), button -> {
            // Reads the text boxes again so the payload carries what is currently typed, even if
            // no responder has fired.
            captureDrafts();
            savePending = true;
            // The name is trimmed, but the password is sent exactly as typed. Access and category
            // travel as enum ordinals, which ties the message to the declaration order of those
            // enums.
            PartyNetwork.sendToServer(new PartyActionPayload(
                    PartyActionPayload.Action.UPDATE_DETAILS,
                    draftName.trim(),
                    draftPassword,
                    draftAccess.ordinal(),
                    draftMemberLimit,
                    draftCategory.ordinal(),
                    settingsData()
            ));
        }).bounds(left + 34, top + (addonSettingsAvailable ? 434 : 392), 362, 20).build()), () -> PartyUi.text("better_party.settings.save"));
        saveButton.active = leader;
        track(addRenderableWidget(Button.builder(PartyUi.text("better_party.settings.back"), button -> onClose()).bounds(left + 130, top + (addonSettingsAvailable ? 468 : 420), 170, 20).build()), () -> PartyUi.text("better_party.settings.back"));
        // Applies marquee labels right away, so the first frame does not show wide labels
        // unscrolled.
        updateMarqueeButtons();
    }

    @Override
    public void tick() {
        super.tick();
        // Runs on every tick, so scrolling labels advance even when no new snapshot arrives.
        updateMarqueeButtons();
        long revision = PartyClientState.menuRevision();
        if (revision == observedRevision) {
            return;
        }
        // Captures typed text before rebuildWidgets replaces the edit boxes.
        captureDrafts();
        observedRevision = revision;

        PartySnapshotPayload snapshot = PartyClientState.snapshot();
        if (!snapshot.inParty()) {
            // After leaving the party this opens the main party screen rather than returning to
            // the parent.
            minecraft.gui.setScreen(new PartyScreen());
            return;
        }
        // A leader with edits in progress keeps the drafts. After a save, the snapshot reflects
        // what the server accepted, so the drafts are reloaded from it.
        if (!isLocalLeader(snapshot) || savePending) {
            loadSnapshotDrafts(snapshot);
        }
        if (savePending) {
            savePending = false;
            hasUnsavedChanges = false;
        }
        // The rebuild re-applies the new snapshot's limits, permissions and leader status to every
        // control.
        rebuildWidgets();
    }

    /**
     * Leaves draftPassword untouched, so the password box keeps whatever the leader typed. The
     * member locator loads as enabled only if the server also allows it.
     */
    private void loadSnapshotDrafts(PartySnapshotPayload snapshot) {
        draftName = snapshot.partyName();
        draftAccess = snapshot.access();
        draftCategory = snapshot.category();
        draftMemberLimit = snapshot.memberLimit();
        draftPubliclyListed = snapshot.publiclyListed();
        draftOfficersCanInvite = snapshot.officersCanInvite();
        draftOfficersCanKick = snapshot.officersCanKick();
        draftFriendlyFire = snapshot.friendlyFire();
        draftShareExperience = snapshot.shareExperience();
        draftMemberLocatorEnabled = snapshot.memberLocatorAllowed() && snapshot.memberLocatorEnabled();
        draftXpShareRadius = snapshot.xpShareRadius();
    }

    /**
     * The null checks are needed because the password box exists only in PASSWORD mode, and
     * neither box exists before the first init.
     */
    private void captureDrafts() {
        if (nameBox != null) {
            draftName = nameBox.getValue();
        }
        if (passwordBox != null) {
            draftPassword = passwordBox.getValue();
        }
    }

    @Override
    protected void extractPartyRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int left = uiLeft();
        int top = uiTop();
        PartySnapshotPayload snapshot = PartyClientState.snapshot();
        PartyUi.frame(graphics, left, top, WIDTH, designHeight, 0xF218202D);
        graphics.text(font, PartyUi.fit(font, PartyUi.text("better_party.settings.heading"), 362), left + 34, top + 22, 0xFFFFD98A, true);
        graphics.text(font, PartyUi.fit(font, PartyUi.text("better_party.settings.managing", snapshot.partyName()), 362), left + 34, top + 43, 0xFFD7DCE5, true);
        graphics.fill(left + 24, top + 55, left + WIDTH - 24, top + 57, 0xFF76592F);
        graphics.text(font, PartyUi.text("better_party.settings.party_name"), left + 34, top + 64, 0xFF8E98A7, true);
        String accessHintKey = switch (draftAccess) {
            case INVITE_ONLY -> "better_party.settings.invite_only_hint";
            case PASSWORD -> "better_party.settings.password_access_hint";
            case PUBLIC -> "better_party.settings.public_hint";
        };
        // The access hint moves below the password box when that box is shown.
        int accessHintY = draftAccess == PartyAccess.PASSWORD ? top + 158 : top + 132;
        graphics.text(font, PartyUi.fit(font, PartyUi.text(accessHintKey), 362), left + 34, accessHintY, 0xFF9FAABA, true);
        graphics.text(font, PartyUi.text("better_party.settings.visibility_category"), left + 34, top + 176, 0xFFD3B981, true);
        graphics.text(font, PartyUi.text("better_party.settings.permissions"), left + 34, top + 222, 0xFFD3B981, true);
        graphics.text(font, PartyUi.text("better_party.settings.game_rules"), left + 34, top + 270, 0xFFD3B981, true);
        if (addonSettingsAvailable) {
            graphics.text(font, PartyUi.text("better_party.settings.section_addons"), left + 34, top + 366, 0xFFD3B981, true);
        }
        Component footer = PartyUi.text(isLocalLeader(snapshot)
                ? "better_party.settings.instant_hint"
                : "better_party.settings.leader_only_hint");
        graphics.centeredText(font, PartyUi.fit(font, footer, 362), left + WIDTH / 2, top + (addonSettingsAvailable ? 416 : 374), 0xFF7F8996);
        extractPartyChildren(graphics, mouseX, mouseY, partialTick);
        // While edits are unsaved, paints a red fill over the active save button after the
        // children are drawn, then redraws its label on top.
        if (hasUnsavedChanges && saveButton != null && saveButton.active) {
            graphics.fill(saveButton.getX() + 2, saveButton.getY() + 2, saveButton.getX() + saveButton.getWidth() - 2, saveButton.getY() + saveButton.getHeight() - 2, 0xFFD13B3B);
            graphics.centeredText(font, saveButton.getMessage(), saveButton.getX() + saveButton.getWidth() / 2, saveButton.getY() + 6, 0xFFFFFFFF);
        }
    }

    /**
     * Registers the button for marquee updates and returns it, so a widget can be created and
     * tracked in one expression.
     */
    private Button track(Button button, Supplier<Component> label) {
        marqueeButtons.add(new MarqueeButton(button, label));
        return button;
    }

    private void updateMarqueeButtons() {
        // One timestamp is shared by all buttons, so their labels scroll in step.
        long time = System.currentTimeMillis();
        for (MarqueeButton entry : marqueeButtons) {
            entry.button().setMessage(
                    PartyUi.marquee(font, entry.label().get(), entry.button().getWidth() - 12, time)
            );
        }
    }

    private void markDirty() {
        // Edits made before the first init, or by non-leaders, are ignored. Clearing savePending
        // ensures that a revision arriving after fresh edits does not overwrite them.
        if (initialized && isLocalLeader(PartyClientState.snapshot())) {
            hasUnsavedChanges = true;
            savePending = false;
        }
    }

    private boolean isLocalLeader(PartySnapshotPayload snapshot) {
        // Returns false when there is no local player, which makes every control read-only.
        return minecraft.player != null && snapshot.members().stream()
                .anyMatch(member -> member.playerId().equals(minecraft.player.getUUID()) && member.role() == PartyRole.LEADER);
    }

    private Component accessLabel() {
        return PartyUi.text("better_party.common.access_value", PartyUi.access(draftAccess));
    }

    private Component memberLimitLabel() {
        return PartyUi.text("better_party.settings.player_limit", draftMemberLimit);
    }

    private Component categoryLabel() {
        return PartyUi.text("better_party.common.category_value", PartyUi.category(draftCategory));
    }

    private Component listedLabel() {
        return PartyUi.text("better_party.settings.listed", PartyUi.onOff(draftPubliclyListed));
    }

    private Component officerInviteLabel() {
        return PartyUi.text("better_party.settings.officer_invite", PartyUi.onOff(draftOfficersCanInvite));
    }

    private Component officerKickLabel() {
        return PartyUi.text("better_party.settings.officer_kick", PartyUi.onOff(draftOfficersCanKick));
    }

    private Component pvpLabel() {
        if (!PartyClientState.snapshot().friendlyFireProtectionAllowed()) {
            return PartyUi.text("better_party.settings.pvp_required_by_server");
        }
        return PartyUi.text("better_party.settings.pvp", PartyUi.onOff(draftFriendlyFire));
    }

    private Component xpLabel() {
        if (!PartyClientState.snapshot().xpSharingAllowed()) {
            return PartyUi.text("better_party.settings.xp_server_disabled_button");
        }
        return PartyUi.text(
                "better_party.settings.xp",
                PartyUi.text(draftShareExperience
                        ? "better_party.settings.xp_shared"
                        : "better_party.settings.xp_own")
        );
    }

    private Component xpRadiusLabel() {
        if (!PartyClientState.snapshot().xpSharingAllowed()) {
            return PartyUi.text("better_party.settings.xp_disabled_by_server");
        }
        // The minimum radius has its own label; any other radius shows the radius divided by 16
        // (at least 1) together with the raw value, so 40 shows 2 and 40.
        if (draftXpShareRadius == Party.MIN_XP_SHARE_RADIUS) {
            return PartyUi.text("better_party.settings.xp_radius_one");
        }
        return PartyUi.text(
                "better_party.settings.xp_radius_server",
                Math.max(1, draftXpShareRadius / 16),
                draftXpShareRadius
        );
    }

    private Component memberLocatorLabel() {
        if (!PartyClientState.snapshot().memberLocatorAllowed()) {
            return PartyUi.text("better_party.settings.member_locator_server_disabled_button");
        }
        return PartyUi.text(
                "better_party.settings.member_locator",
                PartyUi.onOff(draftMemberLocatorEnabled)
        );
    }

    /**
     * Packs the flags and the radius as comma-separated fields in a fixed order, with invite
     * expiry always set to the default. For example, listed on, invite on, kick off, friendly fire
     * off, sharing on, radius R and locator off give 1,1,0,<expiry>,0,1,R,0.
     */
    private String settingsData() {
        return String.join(
                ",",
                draftPubliclyListed ? "1" : "0",
                draftOfficersCanInvite ? "1" : "0",
                draftOfficersCanKick ? "1" : "0",
                Integer.toString(Party.DEFAULT_INVITE_EXPIRY_SECONDS),
                draftFriendlyFire ? "1" : "0",
                draftShareExperience ? "1" : "0",
                Integer.toString(draftXpShareRadius),
                draftMemberLocatorEnabled ? "1" : "0"
        );
    }

    /**
     * Increments the limit and wraps to MIN_MEMBERS past the maximum, repeating until the limit is
     * at least the larger of MIN_MEMBERS and the member count. With five members and the limit at
     * the maximum, the next value wraps to MIN_MEMBERS and then climbs to five.
     */
    private void cycleMemberLimit(int currentSize, int maximumPartySize) {
        int minimum = Math.max(Party.MIN_MEMBERS, currentSize);
        do {
            draftMemberLimit++;
            if (draftMemberLimit > maximumPartySize) {
                draftMemberLimit = Party.MIN_MEMBERS;
            }
        } while (draftMemberLimit < minimum);
    }

    @Override
    public void onClose() {
        // Both the close and back buttons go through here and return to the screen that opened
        // this one.
        minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running while the screen is open.
        return false;
    }
}
