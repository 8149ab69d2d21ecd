/*
 * Builds the client-side party menu from the snapshot held by PartyClientState, and sends the
 * player's choices to the server as PartyActionPayload messages through PartyNetwork. When the
 * player is in no party, it shows a lobby with two tabs: one for browsing and filtering world
 * parties, and one for creating a party with draft settings and a list of initial invites. When
 * the player is in a party, it shows the member list with role-management buttons and an invite
 * list. Widgets are never patched in place; every change calls rebuildWidgets, which clears them
 * and runs init again. Typed text, selections and scroll offsets therefore live in fields, and
 * captureDrafts must run before a rebuild or edits are lost. The render pass recomputes the same
 * filtered lists and clamped offsets as init, so drawn rows line up with the buttons init placed
 * at the same y positions.
 */
package dev.garnevel.client;

import dev.garnevel.network.OnlinePlayerSnapshot;
import dev.garnevel.network.PartyActionPayload;
import dev.garnevel.network.PartyListingSnapshot;
import dev.garnevel.network.PartyMemberSnapshot;
import dev.garnevel.network.PartyNetwork;
import dev.garnevel.network.PartySnapshotPayload;
import dev.garnevel.party.Party;
import dev.garnevel.party.PartyAccess;
import dev.garnevel.party.PartyCategory;
import dev.garnevel.party.PartyRole;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.PlayerSkin;

public final class PartyScreen extends ScaledPartyScreen {
	/**
	 * Size of the framed panel handed to ScaledPartyScreen. Every widget and drawing position is
	 * an offset from uiLeft()/uiTop() inside this box.
	 */
	private static final int WIDTH = 560;
	private static final int HEIGHT = 400;
	/**
	 * Visible row counts of the scrollable lists. Each row is 19 pixels tall and rows advance by
	 * 23, so eight party rows span 7*23+19 = 180 pixels below their start.
	 */
	private static final int PARTY_ROWS = 8;
	private static final int PLAYER_ROWS = 7;
	private static final int CREATE_PLAYER_ROWS = 7;
	private static final int MEMBER_ROWS = 7;

	private EditBox partyNameBox;
	private EditBox passwordBox;
	private EditBox inviteBox;
	private EditBox searchBox;
	private EditBox initialInviteBox;
	private Button partySettingsButton;
	private Button hudSettingsButton;
	/**
	 * Menu revision of PartyClientState that the current widgets were built from. tick compares it
	 * with the live revision and rebuilds only when they differ.
	 */
	private long observedRevision = -1L;
	/**
	 * Holds null while drafts are unset or have been invalidated. Otherwise it records whether the
	 * drafts were seeded for the in-party view (true) or the lobby (false), and initializeDrafts
	 * reseeds them only when this no longer matches.
	 */
	private Boolean draftMode;
	private String draftName = "";
	private String draftPassword = "";
	private PartyAccess draftAccess = PartyAccess.PUBLIC;
	/**
	 * Create-tab member limit. It is clamped to the server's maximumPartySize when the tab is
	 * built and cycled by cycleMemberLimit.
	 */
	private int draftMemberLimit = 5;
	private PartyCategory draftCategory = PartyCategory.OTHER;
	/**
	 * Name of the member picked in the member list. It is matched case-insensitively against
	 * snapshot members, and it is empty when nothing is selected.
	 */
	private String selectedMember = "";
	/**
	 * lobbySearch follows the text typed in the search box. appliedSearch only changes on Search
	 * or Clear, and only appliedSearch drives filteredParties.
	 */
	private String lobbySearch = "";
	private String appliedSearch = "";
	private String initialInviteName = "";
	private String inviteName = "";
	/**
	 * LinkedHashSet keeps insertion order, which trimInitialInviteSelection relies on to drop the
	 * newest picks first. The set itself is case-sensitive, so every duplicate check goes through
	 * equalsIgnoreCase streams instead of contains.
	 */
	private final Set<String> selectedInitialInvites = new LinkedHashSet<>();
	/**
	 * Index of the first visible row in each list. Every use passes it through clampOffset, so it
	 * stays between 0 and size minus rows.
	 */
	private int partyScroll;
	private int playerScroll;
	private int memberScroll;
	/**
	 * Counts ticks up to the periodic REQUEST_SYNC that tick sends.
	 */
	private int directoryRefreshTicks;
	private boolean onlyFreeSlots;
	/**
	 * A value of 0 means every category. A value of n means PartyCategory.values()[n - 1], so the
	 * index runs from 0 to values().length.
	 */
	private int categoryFilterIndex;
	private AccessFilter accessFilter = AccessFilter.ALL;
	private LobbyTab lobbyTab = LobbyTab.WORLD_PARTIES;

	public PartyScreen() {
		super(PartyUi.text("better_party.menu.title"), WIDTH, HEIGHT);
	}

	@Override
	protected void init() {
		// Recording the revision before building means the next tick will not rebuild again for
		// the same data.
		this.observedRevision = PartyClientState.menuRevision();
		PartySnapshotPayload snapshot = PartyClientState.snapshot();
		this.initializeDrafts(snapshot);
		// A rebuild discards the old widgets. Nulling these references lets captureDrafts,
		// keyPressed and updateNavigationButtonLabels see which boxes and buttons exist in the new
		// layout, instead of reading widgets that are no longer on screen.
		this.partyNameBox = null;
		this.passwordBox = null;
		this.inviteBox = null;
		this.searchBox = null;
		this.initialInviteBox = null;
		this.partySettingsButton = null;
		this.hudSettingsButton = null;

		int left = this.uiLeft();
		int top = this.uiTop();
		// Close button in the top-right corner, present in both the lobby and the party view.
		this.addRenderableWidget(
			Button.builder(PartyUi.text("better_party.common.close"), button -> this.onClose()).bounds(left + WIDTH - 34, top + 12, 20, 20).build()
		);

		// The snapshot decides the whole layout: the party view when inParty is true, otherwise
		// the lobby tabs.
		if (snapshot.inParty()) {
			this.initParty(left, top, snapshot);
		} else {
			this.initLobby(left, top, snapshot);
		}
	}

	private void initLobby(int left, int top, PartySnapshotPayload snapshot) {
		this.hudSettingsButton = this.addRenderableWidget(
			Button.builder(PartyUi.text("better_party.hud.button"), button -> this.minecraft.gui.setScreen(new PartyHudSettingsScreen(this)))
				.bounds(left + 390, top + 12, 130, 20)
				.build()
		);
		// Sets the marquee labels right away, so the new buttons do not show an unset message
		// until the next tick.
		this.updateNavigationButtonLabels();

		Button worldTab = this.addRenderableWidget(
			Button.builder(PartyUi.text("better_party.lobby.world_parties"), button -> this.switchLobbyTab(LobbyTab.WORLD_PARTIES))
				.bounds(left + 20, top + 51, 250, 22)
				.build()
		);
		Button createTab = this.addRenderableWidget(
			Button.builder(PartyUi.text("better_party.lobby.create_party"), button -> this.switchLobbyTab(LobbyTab.CREATE_PARTY))
				.bounds(left + 290, top + 51, 250, 22)
				.build()
		);
		// The button of the open tab is disabled, which marks it as current and keeps a click on
		// it from rebuilding for nothing.
		worldTab.active = this.lobbyTab != LobbyTab.WORLD_PARTIES;
		createTab.active = this.lobbyTab != LobbyTab.CREATE_PARTY;

		if (this.lobbyTab == LobbyTab.WORLD_PARTIES) {
			this.initWorldParties(left, top, snapshot);
		} else {
			this.initCreateParty(left, top, snapshot);
		}
	}

	private void initWorldParties(int left, int top, PartySnapshotPayload snapshot) {
		this.searchBox = this.addRenderableWidget(new EditBox(this.font, left + 20, top + 86, 330, 20, PartyUi.text("better_party.lobby.search_title")));
		this.searchBox.setMaxLength(32);
		this.searchBox.setHint(PartyUi.text("better_party.lobby.search_hint"));
		this.searchBox.setValue(this.lobbySearch);
		// The responder keeps lobbySearch equal to the box, so a rebuild restores the typed but
		// not yet applied text.
		this.searchBox.setResponder(value -> this.lobbySearch = value);
		this.addRenderableWidget(
			Button.builder(PartyUi.text("better_party.common.search"), button -> {
				// The trimmed box value becomes the active filter. The scroll resets because the
				// filtered list can change length.
				this.appliedSearch = this.searchBox.getValue().trim();
				this.partyScroll = 0;
				this.rebuildWidgets();
			}).bounds(left + 356, top + 86, 82, 20).build()
		);
		this.addRenderableWidget(
			Button.builder(PartyUi.text("better_party.common.clear"), button -> {
				this.lobbySearch = "";
				this.appliedSearch = "";
				this.partyScroll = 0;
				this.rebuildWidgets();
			}).bounds(left + 444, top + 86, 96, 20).build()
		);
		this.addRenderableWidget(
			Button.builder(this.freeSlotsFilterLabel(), button -> {
				this.onlyFreeSlots = !this.onlyFreeSlots;
				this.partyScroll = 0;
				this.rebuildWidgets();
			}).bounds(left + 20, top + 112, 166, 20).build()
		);
		this.addRenderableWidget(
			Button.builder(this.categoryFilterLabel(), button -> {
				// Cycles through "all" and then each category in turn. With three categories, for
				// example, the index runs 0, 1, 2, 3 and then back to 0.
				this.categoryFilterIndex = (this.categoryFilterIndex + 1) % (PartyCategory.values().length + 1);
				this.partyScroll = 0;
				this.rebuildWidgets();
			}).bounds(left + 192, top + 112, 166, 20).build()
		);
		this.addRenderableWidget(
			Button.builder(this.accessFilterLabel(), button -> {
				this.accessFilter = this.accessFilter.next();
				this.partyScroll = 0;
				this.rebuildWidgets();
			}).bounds(left + 364, top + 112, 176, 20).build()
		);

		List<PartyListingSnapshot> parties = this.filteredParties(snapshot);
		// The offset is clamped before slicing, because a previous offset can exceed the end after
		// filters shrink the list.
		this.partyScroll = clampOffset(this.partyScroll, parties.size(), PARTY_ROWS);
		// Rows start at top+170 and step by 23, matching renderWorldParties, so each join button
		// sits on its drawn row.
		int rowY = top + 170;
		for (PartyListingSnapshot party : visible(parties, this.partyScroll, PARTY_ROWS)) {
			// An invite-only party shows "accept" when the local player holds an invite; otherwise
			// it shows a private-party label.
			Component joinLabel = switch (party.access()) {
				case PUBLIC -> PartyUi.text("better_party.common.join");
				case PASSWORD -> PartyUi.text("better_party.common.password");
				case INVITE_ONLY -> PartyUi.text(party.invited() ? "better_party.common.accept" : "better_party.common.private_party");
			};
			Button join = this.addRenderableWidget(
				Button.builder(joinLabel, button -> this.joinParty(party))
					.bounds(left + 457, rowY, 78, 19)
					.build()
			);
			// Joining needs a free slot. For invite-only parties it also needs an invite. Password
			// parties stay clickable and ask for the password in the next screen.
			join.active = party.size() < party.capacity()
				&& (party.access() != PartyAccess.INVITE_ONLY || party.invited());
			rowY += 23;
		}
	}

	private void joinParty(PartyListingSnapshot party) {
		// Password parties open PartyPasswordScreen with the listing instead of sending anything
		// from here.
		if (party.access() == PartyAccess.PASSWORD) {
			this.minecraft.gui.setScreen(new PartyPasswordScreen(this, party));
			return;
		}
		// JOIN_PARTY carries the party id as text, with an empty string and 0 for the remaining
		// fields.
		send(new PartyActionPayload(
			PartyActionPayload.Action.JOIN_PARTY,
			party.partyId().toString(),
			"",
			0
		));
	}

	private void initCreateParty(int left, int top, PartySnapshotPayload snapshot) {
		// Keeps the draft within the server maximum. For example, a draft of 5 with a maximum of 4
		// becomes 4.
		this.draftMemberLimit = Math.min(this.draftMemberLimit, snapshot.maximumPartySize());
		this.partyNameBox = this.addRenderableWidget(new EditBox(this.font, left + 34, top + 116, 222, 20, PartyUi.text("better_party.common.party_name")));
		this.partyNameBox.setMaxLength(32);
		this.partyNameBox.setHint(PartyUi.text("better_party.create.name_hint"));
		this.partyNameBox.setValue(this.draftName);
		this.partyNameBox.setResponder(value -> this.draftName = value);
		this.addRenderableWidget(
			Button.builder(this.accessLabel(), button -> {
				// The typed name and password are captured first because the rebuild recreates the
				// boxes. Switching access also adds or removes the password box, which shifts the
				// layout.
				this.captureDrafts();
				this.draftAccess = this.draftAccess.next();
				this.rebuildWidgets();
			}).bounds(left + 34, top + 146, 146, 20).build()
		);
		this.addRenderableWidget(
			Button.builder(this.memberLimitLabel(), button -> {
				// Raising the limit can wrap it down to the minimum, so surplus initial invites
				// are dropped before the rebuild redraws the counter and the list.
				this.cycleMemberLimit(snapshot.maximumPartySize());
				this.trimInitialInviteSelection();
				button.setMessage(this.memberLimitLabel());
				this.rebuildWidgets();
			}).bounds(left + 186, top + 146, 70, 20).build()
		);
		// The password box exists only for PASSWORD access; for other access modes passwordBox
		// stays null from init.
		if (this.draftAccess == PartyAccess.PASSWORD) {
			this.passwordBox = this.passwordBox(left + 34, top + 176, 222, PartyUi.text("better_party.create.password_hint"));
			this.passwordBox.setValue(this.draftPassword);
			this.passwordBox.setResponder(value -> this.draftPassword = value);
		}
		// The category button moves down 30 pixels when the password box takes its place.
		int categoryY = this.draftAccess == PartyAccess.PASSWORD ? top + 206 : top + 176;
		this.addRenderableWidget(
			Button.builder(this.categoryLabel(), button -> {
				// Only this button's label depends on the category, so it updates its own message
				// instead of rebuilding the screen.
				this.draftCategory = this.draftCategory.next();
				button.setMessage(this.categoryLabel());
			}).bounds(left + 34, categoryY, 222, 20).build()
		);
		this.addRenderableWidget(
			Button.builder(PartyUi.text("better_party.lobby.create_party"), button -> {
				this.captureDrafts();
				// Enum values are sent as ordinals, so reordering the constants of PartyAccess or
				// PartyCategory changes what this message means. The invite list arrives as one
				// comma-joined string from initialInviteTargets.
				send(new PartyActionPayload(
					PartyActionPayload.Action.CREATE_PARTY,
					this.draftName.trim(),
					this.draftPassword,
					this.draftAccess.ordinal(),
					this.draftMemberLimit,
					this.draftCategory.ordinal(),
					this.initialInviteTargets()
				));
			}).bounds(left + 34, top + 278, 222, 22).build()
		);

		List<OnlinePlayerSnapshot> players = this.selectablePlayers(snapshot.onlinePlayers());
		// Trims again after the clamp above, which can lower the limit and so lower the number of
		// invites allowed.
		this.trimInitialInviteSelection();
		this.playerScroll = clampOffset(this.playerScroll, players.size(), CREATE_PLAYER_ROWS);
		int rowY = top + 116;
		for (OnlinePlayerSnapshot player : visible(players, this.playerScroll, CREATE_PLAYER_ROWS)) {
			// Selection is checked case-insensitively, matching how toggleInitialInvite and
			// queueInitialInvite store names.
			boolean selected = this.selectedInitialInvites.stream().anyMatch(name -> name.equalsIgnoreCase(player.name()));
			Component status = Component.literal((selected ? "✓ " : "") + player.name())
				.withStyle(selected ? ChatFormatting.GOLD : ChatFormatting.WHITE);
			// PartyUi.fit yields plain text, so the fitted label is styled again: gold with a
			// check mark when selected, white otherwise.
			this.addRenderableWidget(
				Button.builder(
					Component.literal(PartyUi.fit(this.font, status, 190)).withStyle(selected ? ChatFormatting.GOLD : ChatFormatting.WHITE),
					button -> {
						// Captures the typed fields before toggling, because the rebuild recreates
						// the name, password and invite boxes.
						this.captureDrafts();
						this.toggleInitialInvite(player.name());
						this.rebuildWidgets();
					}
				).bounds(left + 324, rowY, 198, 19).build()
			);
			rowY += 23;
		}

		// The manual invite name is not queued by typing alone. Enter in keyPressed queues it, and
		// create sends it through initialInviteTargets.
		this.initialInviteBox = this.addRenderableWidget(new EditBox(this.font, left + 304, top + 294, 218, 20, PartyUi.text("better_party.create.invite_player")));
		this.initialInviteBox.setMaxLength(16);
		this.initialInviteBox.setHint(PartyUi.text("better_party.create.invite_hint"));
		this.initialInviteBox.setValue(this.initialInviteName);
		this.initialInviteBox.setResponder(value -> this.initialInviteName = value);
	}

	private void initParty(int left, int top, PartySnapshotPayload snapshot) {
		// Permissions come from the local player's role in the snapshot. Officers can kick only
		// when the party allows it, and invites are further gated on a free slot.
		boolean leader = this.isLocalLeader(snapshot);
		boolean officerCanKick = this.isLocalOfficer(snapshot) && snapshot.officersCanKick();
		boolean mayInvite = this.canInvite(snapshot);
		boolean hasInviteSlot = availableInviteSlots(snapshot) > 0;

		this.partySettingsButton = this.addRenderableWidget(
			Button.builder(PartyUi.text("better_party.settings.button"), button -> this.minecraft.gui.setScreen(new PartySettingsScreen(this)))
				.bounds(left + 282, top + 49, 126, 22)
				.build()
		);
		this.hudSettingsButton = this.addRenderableWidget(
			Button.builder(PartyUi.text("better_party.hud.button"), button -> this.minecraft.gui.setScreen(new PartyHudSettingsScreen(this)))
				.bounds(left + 414, top + 49, 126, 22)
				.build()
		);
		this.updateNavigationButtonLabels();

		// The members are sorted by PartyHudSettings, and renderParty uses the same order, so
		// faces line up with these name buttons.
		List<PartyMemberSnapshot> members = this.displayedMembers(snapshot);
		this.memberScroll = clampOffset(this.memberScroll, members.size(), MEMBER_ROWS);
		int rowY = top + 120;
		for (PartyMemberSnapshot member : visible(members, this.memberScroll, MEMBER_ROWS)) {
			Component label = PartyUi.text(
				member.online() ? "better_party.party.member_label" : "better_party.party.member_label_offline",
				member.name(),
				PartyUi.role(member.role())
			);
			String memberName = member.name();
			Component buttonLabel = Component.literal(PartyUi.fit(this.font, label, 234)).withStyle(member.online() ? ChatFormatting.WHITE : ChatFormatting.DARK_GRAY);
			this.addRenderableWidget(
				Button.builder(buttonLabel, button -> {
					// Selecting only stores the name. The rebuild then recomputes which management
					// buttons are active for that member.
					this.selectedMember = memberName;
					this.rebuildWidgets();
				}).bounds(left + 52, rowY, 246, 19).build()
			);
			rowY += 23;
		}

		// The invite list and name box are built only for players allowed to invite; renderParty
		// shows a notice in their place otherwise.
		if (mayInvite) {
			List<OnlinePlayerSnapshot> players = this.selectablePlayers(snapshot.onlinePlayers());
			this.playerScroll = clampOffset(this.playerScroll, players.size(), PLAYER_ROWS);
			rowY = top + 120;
			for (OnlinePlayerSnapshot player : visible(players, this.playerScroll, PLAYER_ROWS)) {
				boolean invited = player.invited();
				Component label = invited
					? Component.literal("✓ " + player.name()).withStyle(ChatFormatting.GREEN)
					: PartyUi.text("better_party.player.invite", player.name());
				MutableComponent buttonLabel = Component.literal(PartyUi.fit(this.font, label, 162));
				if (invited) {
					buttonLabel = buttonLabel.withStyle(ChatFormatting.GREEN);
				}
				Button invitePlayer = this.addRenderableWidget(
					Button.builder(buttonLabel, button -> this.sendPartyInvite(player.name())).bounds(left + 350, rowY, 172, 19).build()
				);
				// A player who is already invited shows a green check, and their button stays
				// disabled, as do all invite buttons when no slot is free.
				invitePlayer.active = !invited && hasInviteSlot;
				rowY += 23;
			}
			this.inviteBox = this.addRenderableWidget(
				new EditBox(this.font, left + 328, top + 294, 194, 20, PartyUi.text("better_party.common.player_name"))
			);
			this.inviteBox.setMaxLength(16);
			this.inviteBox.setHint(PartyUi.text("better_party.party.invite_enter_hint"));
			this.inviteBox.setValue(this.inviteName);
			this.inviteBox.setResponder(value -> this.inviteName = value);
			this.inviteBox.active = hasInviteSlot;
		}

		// Resolves the selection against the live member list. It yields null when nothing is
		// selected or the chosen member is gone, which disables every action that needs a target.
		PartyMemberSnapshot selected = snapshot.members().stream()
			.filter(member -> member.name().equalsIgnoreCase(this.selectedMember))
			.findFirst()
			.orElse(null);
		if (leader || officerCanKick) {
			Button kick = this.addRenderableWidget(
				Button.builder(PartyUi.text("better_party.party.kick"), button -> this.minecraft.gui.setScreen(PartyConfirmationScreen.kick(this, this.selectedMember)))
					.bounds(left + 20, top + 327, 58, 20)
					.build()
			);
			// && binds tighter than ||. A leader may kick anyone who is not the leader; a
			// permitted officer may kick only plain members. For example, an officer selecting
			// another officer gets a disabled button.
			kick.active = selected != null && (leader && selected.role() != PartyRole.LEADER || officerCanKick && selected.role() == PartyRole.MEMBER);
		}
		if (leader) {
			Button promote = this.addRenderableWidget(
				Button.builder(PartyUi.text("better_party.party.promote"), button -> this.minecraft.gui.setScreen(PartyConfirmationScreen.promote(this, this.selectedMember)))
					.bounds(left + 84, top + 327, 88, 20)
					.build()
			);
			// Promote applies only to members and demote only to officers, so each button is
			// active for exactly one role.
			promote.active = selected != null && selected.role() == PartyRole.MEMBER;
			Button demote = this.addRenderableWidget(
				Button.builder(PartyUi.text("better_party.party.demote"), button -> this.minecraft.gui.setScreen(PartyConfirmationScreen.demote(this, this.selectedMember)))
					.bounds(left + 178, top + 327, 94, 20)
					.build()
			);
			demote.active = selected != null && selected.role() == PartyRole.OFFICER;
			Button transfer = this.addRenderableWidget(
				Button.builder(PartyUi.text("better_party.party.transfer_leadership"), button -> this.minecraft.gui.setScreen(PartyConfirmationScreen.transferLeadership(this, this.selectedMember)))
					.bounds(left + 278, top + 327, 96, 20)
					.build()
			);
			// Leadership goes only to an online non-leader whose name differs from the local
			// player's. The name check is skipped when there is no local player entity.
			transfer.active = selected != null && selected.online() && selected.role() != PartyRole.LEADER && (this.minecraft.player == null || !this.selectedMember.equalsIgnoreCase(this.minecraft.player.getName().getString()));
		}

		if (leader) {
			this.addRenderableWidget(Button.builder(PartyUi.text("better_party.party.disband"), button -> this.minecraft.gui.setScreen(PartyConfirmationScreen.disband(this)))
				.bounds(left + 380, top + 327, 76, 20)
				.build());
		}
		// Leave is offered to every role; like the other party actions, it goes through a
		// confirmation screen first.
		this.addRenderableWidget(Button.builder(PartyUi.text("better_party.party.leave"), button -> this.minecraft.gui.setScreen(PartyConfirmationScreen.leave(this)))
			.bounds(left + 462, top + 327, 78, 20)
			.build());
	}

	private void switchLobbyTab(LobbyTab nextTab) {
		// Clicking the open tab does nothing, which keeps drafts and scroll positions untouched.
		if (this.lobbyTab == nextTab) {
			return;
		}
		// Captures typed values before the rebuild replaces the boxes. Both list scrolls reset
		// because the new tab shows a different list.
		this.captureDrafts();
		this.lobbyTab = nextTab;
		this.partyScroll = 0;
		this.playerScroll = 0;
		this.rebuildWidgets();
	}

	/**
	 * All four filters must pass. The search is a case-insensitive substring match on the party
	 * name or the leader name, under Locale.ROOT. For example, "mine" matches a party named
	 * "MINERS". A blank search matches every party.
	 */
	private List<PartyListingSnapshot> filteredParties(PartySnapshotPayload snapshot) {
		String search = this.appliedSearch.toLowerCase(java.util.Locale.ROOT);
		return snapshot.availableParties().stream()
			.filter(party -> this.appliedSearch.isBlank()
				|| party.name().toLowerCase(java.util.Locale.ROOT).contains(search)
				|| party.leaderName().toLowerCase(java.util.Locale.ROOT).contains(search))
			.filter(party -> !this.onlyFreeSlots || party.size() < party.capacity())
			.filter(party -> this.categoryFilterIndex == 0 || party.category() == PartyCategory.values()[this.categoryFilterIndex - 1])
			.filter(party -> this.accessFilter.matches(party.access()))
			.toList();
	}

	@Override
	protected boolean mouseScrolledInPartyUi(double mouseX, double mouseY, double scrollX, double scrollY) {
		// Purely horizontal scrolling is left to the base class.
		if (scrollY == 0.0) {
			return super.mouseScrolledInPartyUi(mouseX, mouseY, scrollX, scrollY);
		}
		PartySnapshotPayload snapshot = PartyClientState.snapshot();
		int left = this.uiLeft();
		int top = this.uiTop();
		// Wheel-up (positive scrollY) moves one row toward the start of the list, and wheel-down
		// moves one row toward the end.
		int direction = scrollY > 0.0 ? -1 : 1;
		// Each branch checks the current view and a rectangle over one list. A match scrolls by
		// one row, rebuilds so the buttons follow, and consumes the event.
		if (!snapshot.inParty() && this.lobbyTab == LobbyTab.WORLD_PARTIES && inside(mouseX, mouseY, left + 20, top + 146, 520, 212)) {
			this.partyScroll = clampOffset(this.partyScroll + direction, this.filteredParties(snapshot).size(), PARTY_ROWS);
			this.rebuildWidgets();
			return true;
		}
		if (!snapshot.inParty() && this.lobbyTab == LobbyTab.CREATE_PARTY && inside(mouseX, mouseY, left + 290, top + 94, 250, 224)) {
			this.playerScroll = clampOffset(this.playerScroll + direction, this.selectablePlayers(snapshot.onlinePlayers()).size(), CREATE_PLAYER_ROWS);
			this.rebuildWidgets();
			return true;
		}
		if (snapshot.inParty() && inside(mouseX, mouseY, left + 20, top + 88, 290, 214)) {
			this.memberScroll = clampOffset(this.memberScroll + direction, this.displayedMembers(snapshot).size(), MEMBER_ROWS);
			this.rebuildWidgets();
			return true;
		}
		if (snapshot.inParty() && inside(mouseX, mouseY, left + 320, top + 88, 220, 226)) {
			this.playerScroll = clampOffset(this.playerScroll + direction, this.selectablePlayers(snapshot.onlinePlayers()).size(), PLAYER_ROWS);
			this.rebuildWidgets();
			return true;
		}
		return super.mouseScrolledInPartyUi(mouseX, mouseY, scrollX, scrollY);
	}

	@Override
	public void tick() {
		super.tick();
		this.updateNavigationButtonLabels();
		// At 20 client ticks per second, this asks the server for a fresh snapshot about every
		// five seconds while the screen is open.
		if (++this.directoryRefreshTicks >= 100) {
			this.directoryRefreshTicks = 0;
			send(PartyActionPayload.Action.REQUEST_SYNC, "");
		}

		long revision = PartyClientState.menuRevision();
		// Nothing below runs until PartyClientState reports a new revision.
		if (revision == this.observedRevision) {
			return;
		}
		// Save typed values before the widgets are rebuilt.
		this.captureDrafts();
		PartySnapshotPayload snapshot = PartyClientState.snapshot();
		// When the player joins or leaves a party, draftMode is cleared so that init, through
		// initializeDrafts, reseeds the drafts for the new view. Selections and scroll offsets
		// from the old view are also reset.
		if (this.draftMode == null || this.draftMode != snapshot.inParty()) {
			this.draftMode = null;
			this.selectedMember = "";
			this.partyScroll = 0;
			this.playerScroll = 0;
			this.memberScroll = 0;
		}
		this.observedRevision = revision;
		this.rebuildWidgets();
	}

	private void updateNavigationButtonLabels() {
		// One timestamp is shared so both marquee labels scroll in step.
		long time = System.currentTimeMillis();
		if (this.partySettingsButton != null) {
			// The text width is the button width minus 12 pixels, leaving room for the button's
			// edges.
			this.partySettingsButton.setMessage(PartyUi.marquee(this.font, PartyUi.text("better_party.settings.button"), this.partySettingsButton.getWidth() - 12, time));
		}
		if (this.hudSettingsButton != null) {
			this.hudSettingsButton.setMessage(PartyUi.marquee(this.font, PartyUi.text("better_party.hud.button"), this.hudSettingsButton.getWidth() - 12, time));
		}
	}

	private void initializeDrafts(PartySnapshotPayload snapshot) {
		// Drafts survive rebuilds in the same mode and are reseeded only when entering the other
		// mode or after tick cleared draftMode.
		if (this.draftMode != null && this.draftMode == snapshot.inParty()) {
			return;
		}
		this.draftMode = snapshot.inParty();
		// In a party, drafts start from the party's current settings. In the lobby they start from
		// defaults, with the member limit capped at min(5, server maximum).
		this.draftName = snapshot.inParty() ? snapshot.partyName() : this.defaultPartyName();
		this.draftAccess = snapshot.inParty() ? snapshot.access() : PartyAccess.PUBLIC;
		this.draftMemberLimit = snapshot.inParty() ? snapshot.memberLimit() : Math.min(5, snapshot.maximumPartySize());
		this.draftCategory = snapshot.inParty() ? snapshot.category() : PartyCategory.OTHER;
		// The password draft is always cleared. Initial invites are cleared only when entering the
		// lobby, since they are used only by the create tab.
		this.draftPassword = "";
		this.inviteName = "";
		if (!snapshot.inParty()) {
			this.initialInviteName = "";
			this.selectedInitialInvites.clear();
		}
	}

	/**
	 * Copies whichever boxes exist in the current layout into the draft fields. The null checks
	 * cover layouts that lack a box, such as the party view, which has no name box.
	 */
	private void captureDrafts() {
		if (this.partyNameBox != null) {
			this.draftName = this.partyNameBox.getValue();
		}
		if (this.passwordBox != null) {
			this.draftPassword = this.passwordBox.getValue();
		}
		if (this.searchBox != null) {
			this.lobbySearch = this.searchBox.getValue();
		}
		if (this.initialInviteBox != null) {
			this.initialInviteName = this.initialInviteBox.getValue();
		}
	}

	@Override
	protected void extractPartyRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		int left = this.uiLeft();
		int top = this.uiTop();
		PartySnapshotPayload snapshot = PartyClientState.snapshot();

		this.renderFrame(graphics, left, top);
		if (snapshot.inParty()) {
			this.renderParty(graphics, left, top, snapshot);
		} else {
			graphics.text(this.font, PartyUi.fit(this.font, PartyUi.text("better_party.lobby.subtitle"), 486), left + 20, top + 34, 0xFFD7DCE5, true);
			graphics.fill(left + 20, top + 76, left + 540, top + 78, 0xFF76592F);
			// Draws a gold bar under the open tab over the divider line, its x chosen to match the
			// tab buttons.
			int tabX = this.lobbyTab == LobbyTab.WORLD_PARTIES ? left + 20 : left + 290;
			graphics.fill(tabX, top + 75, tabX + 250, top + 78, 0xFFFFC95B);
			if (this.lobbyTab == LobbyTab.WORLD_PARTIES) {
				this.renderWorldParties(graphics, left, top, snapshot);
			} else {
				this.renderCreateParty(graphics, left, top, snapshot);
			}
		}

		this.extractPartyChildren(graphics, mouseX, mouseY, partialTick);
	}

	private void renderFrame(GuiGraphicsExtractor graphics, int left, int top) {
		PartyUi.frame(graphics, left, top, WIDTH, HEIGHT, 0xF218202D);
		graphics.text(this.font, PartyUi.text("better_party.menu.heading"), left + 20, top + 18, 0xFFFFD98A, true);
	}

	private void renderWorldParties(GuiGraphicsExtractor graphics, int left, int top, PartySnapshotPayload snapshot) {
		int tableTop = top + 146;
		int tableBottom = top + 358;
		panel(graphics, left + 20, tableTop, left + 540, tableBottom);
		graphics.fill(left + 20, tableTop, left + 540, tableTop + 21, 0xE52A313C);
		graphics.text(this.font, PartyUi.text("better_party.lobby.column_party"), left + 26, tableTop + 6, 0xFFD3B981, true);
		graphics.text(this.font, PartyUi.text("better_party.lobby.column_category"), left + 180, tableTop + 6, 0xFFD3B981, true);
		graphics.text(this.font, PartyUi.text("better_party.lobby.column_leader"), left + 264, tableTop + 6, 0xFFD3B981, true);
		graphics.text(this.font, PartyUi.text("better_party.lobby.column_members"), left + 356, tableTop + 6, 0xFFD3B981, true);
		graphics.text(this.font, PartyUi.text("better_party.lobby.column_access"), left + 404, tableTop + 6, 0xFFD3B981, true);

		// Repeats the filter and clamp from initWorldParties, so these rows match the join buttons
		// placed there.
		List<PartyListingSnapshot> parties = this.filteredParties(snapshot);
		this.partyScroll = clampOffset(this.partyScroll, parties.size(), PARTY_ROWS);
		List<PartyListingSnapshot> visible = visible(parties, this.partyScroll, PARTY_ROWS);
		int rowY = top + 170;
		int index = 0;
		for (PartyListingSnapshot party : visible) {
			// Alternates the row shade by position within the visible slice.
			graphics.fill(left + 21, rowY, left + 539, rowY + 19, index++ % 2 == 0 ? 0xB51A2029 : 0xB512171F);
			graphics.text(this.font, this.fit(party.name(), 146), left + 26, rowY + 5, 0xFFF0F2F5, true);
			graphics.text(this.font, PartyUi.fit(this.font, PartyUi.category(party.category()), 78), left + 180, rowY + 5, 0xFFD4D8DE, true);
			graphics.text(this.font, this.fit(party.leaderName(), 86), left + 264, rowY + 5, 0xFFD4D8DE, true);
			graphics.centeredText(this.font, party.size() + "/" + party.capacity(), left + 378, rowY + 5, 0xFFD4D8DE);
			// A held invite replaces the access label and is shown in green.
			Component access = party.invited()
				? PartyUi.text("better_party.access.invited")
				: PartyUi.access(party.access());
			graphics.text(this.font, PartyUi.fit(this.font, access, 48), left + 404, rowY + 5, party.invited() ? 0xFF75D98B : 0xFFB8C0CA, true);
			rowY += 23;
		}
		if (parties.isEmpty()) {
			// The "no results" text is used only when a search is applied. Other filters that
			// empty the list show the general empty message.
			Component empty = PartyUi.text(this.appliedSearch.isBlank() ? "better_party.lobby.empty" : "better_party.lobby.no_search_results");
			graphics.centeredText(this.font, PartyUi.fit(this.font, empty, 460), left + 280, top + 250, 0xFF8E98A7);
		}
		drawScrollbar(graphics, left + 533, top + 170, 181, parties.size(), PARTY_ROWS, this.partyScroll);
		graphics.text(this.font, PartyUi.text("better_party.lobby.scroll_hint"), left + 26, top + 374, 0xFF7F8996, true);
	}

	private void renderCreateParty(GuiGraphicsExtractor graphics, int left, int top, PartySnapshotPayload snapshot) {
		panel(graphics, left + 20, top + 94, left + 276, top + 318);
		panel(graphics, left + 290, top + 94, left + 540, top + 318);
		sectionTitle(graphics, PartyUi.text("better_party.create.heading"), left + 34, top + 100, left + 262);
		// The heading counts selected invites against maximumInitialInvites, which is the member
		// limit minus the creator.
		sectionTitle(graphics, PartyUi.text("better_party.create.online_players_selected", this.selectedInitialInvites.size(), this.maximumInitialInvites()), left + 304, top + 100, left + 526);
		graphics.text(this.font, PartyUi.fit(this.font, PartyUi.text("better_party.create.limit_hint"), 222), left + 34, top + 250, 0xFF7F8996, true);
		String accessHintKey = switch (this.draftAccess) {
			case PUBLIC -> "better_party.create.public_hint";
			case PASSWORD -> "better_party.create.password_access_hint";
			case INVITE_ONLY -> "better_party.create.invite_only_hint";
		};
		// The access hint moves down 30 pixels with the password box, the same shift as the
		// category button.
		int accessHintY = this.draftAccess == PartyAccess.PASSWORD ? top + 231 : top + 201;
		graphics.text(this.font, PartyUi.fit(this.font, PartyUi.text(accessHintKey), 222), left + 34, accessHintY, 0xFF9FAABA, true);

		List<OnlinePlayerSnapshot> players = this.selectablePlayers(snapshot.onlinePlayers());
		this.playerScroll = clampOffset(this.playerScroll, players.size(), CREATE_PLAYER_ROWS);
		List<OnlinePlayerSnapshot> visible = visible(players, this.playerScroll, CREATE_PLAYER_ROWS);
		int rowY = top + 116;
		for (OnlinePlayerSnapshot player : visible) {
			graphics.fill(left + 304, rowY, left + 322, rowY + 19, 0xFF080A0D);
			// Draws faces beside the player buttons built in initCreateParty, using the same
			// scroll offset and 23-pixel row step.
			PlayerFaceExtractor.extractRenderState(graphics, this.skin(player.playerId()), left + 305, rowY + 1, 17, player.inParty() ? 0xFF707070 : 0xFFFFFFFF);
			rowY += 23;
		}
		if (players.isEmpty()) {
			graphics.centeredText(this.font, PartyUi.fit(this.font, PartyUi.text("better_party.player.none_online"), 210), left + 415, top + 190, 0xFF8E98A7);
		}
		drawScrollbar(graphics, left + 528, top + 116, 158, players.size(), CREATE_PLAYER_ROWS, this.playerScroll);
		graphics.text(this.font, PartyUi.fit(this.font, PartyUi.text("better_party.create.invite_by_name"), 222), left + 304, top + 278, 0xFFD3B981, true);
	}

	private void renderParty(GuiGraphicsExtractor graphics, int left, int top, PartySnapshotPayload snapshot) {
		graphics.text(this.font, PartyUi.fit(this.font, PartyUi.text(
			"better_party.party.summary",
			snapshot.partyName(),
			snapshot.members().size(),
			snapshot.memberLimit(),
			PartyUi.access(snapshot.access()),
			PartyUi.category(snapshot.category())
		), 275), left + 20, top + 34, 0xFFD7DCE5, true);
		panel(graphics, left + 20, top + 88, left + 310, top + 316);
		panel(graphics, left + 320, top + 88, left + 540, top + 316);
		sectionTitle(graphics, PartyUi.text("better_party.party.members"), left + 34, top + 98, left + 296);
		sectionTitle(graphics, PartyUi.text("better_party.party.invite_players"), left + 334, top + 98, left + 526);

		List<PartyMemberSnapshot> members = this.displayedMembers(snapshot);
		this.memberScroll = clampOffset(this.memberScroll, members.size(), MEMBER_ROWS);
		int rowY = top + 120;
		for (PartyMemberSnapshot member : visible(members, this.memberScroll, MEMBER_ROWS)) {
			int faceX = left + 28;
			int faceY = rowY + 1;
			int faceSize = 17;
			// A frame in the member's assigned colour surrounds the face. Offline members get a
			// dimmed face tint.
			graphics.fill(faceX - 2, faceY - 2, faceX + faceSize + 2, faceY + faceSize + 2, PartyMemberColors.color(member.colorIndex()));
			PlayerFaceExtractor.extractRenderState(graphics, this.skin(member.playerId()), faceX, faceY, faceSize, member.online() ? 0xFFFFFFFF : 0xFF707070);
			rowY += 23;
		}
		drawScrollbar(graphics, left + 300, top + 120, 167, members.size(), MEMBER_ROWS, this.memberScroll);

		if (this.canInvite(snapshot)) {
			List<OnlinePlayerSnapshot> players = this.selectablePlayers(snapshot.onlinePlayers());
			this.playerScroll = clampOffset(this.playerScroll, players.size(), PLAYER_ROWS);
			int inviteRowY = top + 120;
			for (OnlinePlayerSnapshot player : visible(players, this.playerScroll, PLAYER_ROWS)) {
				graphics.fill(left + 328, inviteRowY, left + 346, inviteRowY + 19, 0xFF080A0D);
				PlayerFaceExtractor.extractRenderState(graphics, this.skin(player.playerId()), left + 329, inviteRowY + 1, 17, 0xFFFFFFFF);
				inviteRowY += 23;
			}
			if (players.isEmpty()) {
				graphics.centeredText(this.font, PartyUi.fit(this.font, PartyUi.text("better_party.player.none_online"), 190), left + 430, top + 190, 0xFF8E98A7);
			}
			drawScrollbar(graphics, left + 528, top + 120, 167, players.size(), PLAYER_ROWS, this.playerScroll);
		} else {
			graphics.centeredText(this.font, PartyUi.fit(this.font, PartyUi.text("better_party.party.no_invite_permission"), 190), left + 430, top + 190, 0xFF8E98A7);
		}
		// The selection line appears only for players who can kick, using the same condition as
		// initParty.
		if (this.isLocalLeader(snapshot) || this.isLocalOfficer(snapshot) && snapshot.officersCanKick()) {
			Component selection = this.selectedMember.isBlank()
				? PartyUi.text("better_party.party.select_member")
				: PartyUi.text("better_party.party.selected_member", this.selectedMember);
			graphics.text(this.font, PartyUi.fit(this.font, selection, 270), left + 28, top + 298, 0xFFB9C3D2, true);
		}
	}

	private PlayerSkin skin(java.util.UUID playerId) {
		// Falls back to the default skin for the UUID when there is no connection or the player
		// has no entry in the connection's player info.
		PlayerInfo info = this.minecraft.getConnection() == null ? null : this.minecraft.getConnection().getPlayerInfo(playerId);
		return info == null ? DefaultPlayerSkin.get(playerId) : info.getSkin();
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		// 257 and 335 are the GLFW codes for Enter and keypad Enter.
		boolean enter = event.key() == 257 || event.key() == 335;
		// Enter in the initial-invite box queues the name and clears the box only if it was
		// queued. The key is consumed even when the box is empty or the list is full.
		if (enter && this.initialInviteBox != null && this.initialInviteBox.isFocused()) {
			String target = this.initialInviteBox.getValue().trim();
			if (!target.isEmpty() && this.queueInitialInvite(target)) {
				this.initialInviteName = "";
				this.rebuildWidgets();
			}
			return true;
		}
		// Enter in the invite box sends an invite, and sendPartyInvite clears the box on success.
		if (enter && this.inviteBox != null && this.inviteBox.isFocused()) {
			String target = this.inviteBox.getValue().trim();
			if (!target.isEmpty()) {
				this.sendPartyInvite(target);
			}
			return true;
		}
		return super.keyPressed(event);
	}

	private EditBox passwordBox(int x, int y, int width, Component hint) {
		EditBox box = this.addRenderableWidget(new EditBox(this.font, x, y, width, 20, PartyUi.text("better_party.common.password")));
		box.setMaxLength(32);
		box.setHint(hint);
		// The formatter only changes the display to one bullet per character; getValue still
		// returns the typed password.
		box.addFormatter((text, offset) -> FormattedCharSequence.forward("•".repeat(text.length()), Style.EMPTY));
		return box;
	}

	private List<OnlinePlayerSnapshot> selectablePlayers(List<OnlinePlayerSnapshot> players) {
		// Excludes players already in a party and the local player. The self check is skipped when
		// there is no local player entity.
		return players.stream()
			.filter(player -> !player.inParty())
			.filter(player -> this.minecraft.player == null || !player.playerId().equals(this.minecraft.player.getUUID()))
			.toList();
	}

	private boolean isLocalLeader(PartySnapshotPayload snapshot) {
		if (this.minecraft.player == null) {
			return false;
		}
		// Role checks find the local player in the member list by UUID, so they return false for a
		// player the snapshot does not list.
		return snapshot.members().stream().anyMatch(member -> member.playerId().equals(this.minecraft.player.getUUID()) && member.role() == PartyRole.LEADER);
	}

	private boolean isLocalOfficer(PartySnapshotPayload snapshot) {
		if (this.minecraft.player == null) {
			return false;
		}
		return snapshot.members().stream().anyMatch(member -> member.playerId().equals(this.minecraft.player.getUUID()) && member.role() == PartyRole.OFFICER);
	}

	private boolean canInvite(PartySnapshotPayload snapshot) {
		if (this.minecraft.player == null) {
			return false;
		}
		// Leaders can always invite. Officers can invite only when the party's officersCanInvite
		// flag is set.
		return snapshot.members().stream().anyMatch(member -> member.playerId().equals(this.minecraft.player.getUUID())
			&& (member.role() == PartyRole.LEADER || member.role() == PartyRole.OFFICER && snapshot.officersCanInvite()));
	}

	private int availableInviteSlots(PartySnapshotPayload snapshot) {
		// Slots equal the limit minus current members minus pending invites, never below zero. For
		// example, a limit of 5 with 3 members and 1 reserved leaves 1.
		return Math.max(0, snapshot.memberLimit() - snapshot.members().size() - snapshot.reservedInviteSlots());
	}

	private List<PartyMemberSnapshot> displayedMembers(PartySnapshotPayload snapshot) {
		return PartyHudSettings.sortedMembers(snapshot.members());
	}

	private Component accessLabel() {
		return PartyUi.text("better_party.common.access_value", PartyUi.access(this.draftAccess));
	}

	private Component memberLimitLabel() {
		return PartyUi.text("better_party.common.max_value", this.draftMemberLimit);
	}

	private Component categoryLabel() {
		return PartyUi.text("better_party.common.category_value", PartyUi.category(this.draftCategory));
	}

	private Component freeSlotsFilterLabel() {
		return PartyUi.text("better_party.filter.free_slots", PartyUi.onOff(this.onlyFreeSlots));
	}

	private Component categoryFilterLabel() {
		Component value = this.categoryFilterIndex == 0
			? PartyUi.text("better_party.filter.all")
			: PartyUi.category(PartyCategory.values()[this.categoryFilterIndex - 1]);
		return PartyUi.text("better_party.filter.category", value);
	}

	private Component accessFilterLabel() {
		return PartyUi.text("better_party.filter.access", PartyUi.text(this.accessFilter.translationKey));
	}

	private void cycleMemberLimit(int maximumPartySize) {
		// Steps the limit up by one and wraps to Party.MIN_MEMBERS once it would pass the server
		// maximum.
		this.draftMemberLimit++;
		if (this.draftMemberLimit > maximumPartySize) {
			this.draftMemberLimit = Party.MIN_MEMBERS;
		}
	}

	private int maximumInitialInvites() {
		// The creator takes one slot, so a limit of 5 allows 4 initial invites. The result is
		// never below 1.
		return Math.max(1, this.draftMemberLimit - 1);
	}

	private void toggleInitialInvite(String playerName) {
		// Removes an existing case-insensitive match. Otherwise it tries to queue the name, which
		// does nothing when the list is already full.
		String selected = this.selectedInitialInvites.stream()
			.filter(name -> name.equalsIgnoreCase(playerName))
			.findFirst()
			.orElse(null);
		if (selected != null) {
			this.selectedInitialInvites.remove(selected);
			return;
		}
		this.queueInitialInvite(playerName);
	}

	private boolean queueInitialInvite(String playerName) {
		// Returns true when the name is already queued or was just added, and false only when the
		// list is full.
		if (this.selectedInitialInvites.stream().anyMatch(name -> name.equalsIgnoreCase(playerName))) {
			return true;
		}
		if (this.selectedInitialInvites.size() >= this.maximumInitialInvites()) {
			return false;
		}
		this.selectedInitialInvites.add(playerName);
		return true;
	}

	private void sendPartyInvite(String playerName) {
		String target = playerName.trim();
		PartySnapshotPayload snapshot = PartyClientState.snapshot();
		// Quietly ignores blank names, missing permission, a full party and players who already
		// hold an invite.
		if (target.isEmpty() || !this.canInvite(snapshot) || availableInviteSlots(snapshot) <= 0
			|| snapshot.onlinePlayers().stream().anyMatch(player -> player.invited() && player.name().equalsIgnoreCase(target))) {
			return;
		}
		// A player still on invite cooldown opens a notice screen with the remaining seconds
		// instead of sending.
		OnlinePlayerSnapshot blockedPlayer = snapshot.onlinePlayers().stream()
			.filter(player -> player.name().equalsIgnoreCase(target))
			.filter(player -> player.inviteCooldownSeconds() > 0)
			.findFirst()
			.orElse(null);
		if (blockedPlayer != null) {
			this.minecraft.gui.setScreen(PartyConfirmationScreen.inviteCooldown(
				this,
				blockedPlayer.name(),
				blockedPlayer.inviteCooldownSeconds()
			));
			return;
		}
		send(PartyActionPayload.Action.INVITE, target);
		if (this.inviteBox != null) {
			this.inviteBox.setValue("");
		}
	}

	private void trimInitialInviteSelection() {
		int maximum = this.maximumInitialInvites();
		// Repeatedly walks the set to its last entry and removes it, so the newest picks go first.
		// For example, [a, b, c] with a maximum of 2 loses c.
		while (this.selectedInitialInvites.size() > maximum) {
			String last = null;
			for (String name : this.selectedInitialInvites) {
				last = name;
			}
			this.selectedInitialInvites.remove(last);
		}
	}

	private String initialInviteTargets() {
		// Combines the picked names with the typed name, if there is room and it is not already
		// present. For example, picks [Alex] with " Sam " typed give "Alex,Sam".
		List<String> targets = new ArrayList<>(this.selectedInitialInvites);
		String manualTarget = this.initialInviteName.trim();
		if (!manualTarget.isEmpty() && targets.size() < this.maximumInitialInvites() && targets.stream().noneMatch(name -> name.equalsIgnoreCase(manualTarget))) {
			targets.add(manualTarget);
		}
		return String.join(",", targets);
	}

	private String defaultPartyName() {
		// The default name includes the player's name when a player entity exists; otherwise a
		// generic name is used.
		return this.minecraft.player == null
			? PartyUi.text("better_party.create.default_name").getString()
			: PartyUi.text("better_party.create.default_name_player", this.minecraft.player.getName()).getString();
	}

	private String fit(String text, int maxWidth) {
		// Text that fits is returned as is. Otherwise it is cut to the width minus the ellipsis
		// and an ellipsis is appended.
		if (this.font.width(text) <= maxWidth) {
			return text;
		}
		return this.font.plainSubstrByWidth(text, Math.max(0, maxWidth - this.font.width("…"))) + "…";
	}

	private void panel(GuiGraphicsExtractor graphics, int x1, int y1, int x2, int y2) {
		// Dark fill with a 2-pixel accent strip along the top edge.
		graphics.fill(x1, y1, x2, y2, 0xB90D121A);
		graphics.fill(x1, y1, x2, y1 + 2, 0xFF76592F);
	}

	private void sectionTitle(GuiGraphicsExtractor graphics, Component title, int x, int y, int right) {
		// The title is fitted to the span from x to right, and a thin rule sits 13 pixels below
		// it.
		graphics.text(this.font, PartyUi.fit(this.font, title, right - x), x, y, 0xFFD3B981, true);
		graphics.fill(x, y + 13, right, y + 14, 0xFF3D4652);
	}

	private static void drawScrollbar(GuiGraphicsExtractor graphics, int x, int y, int height, int itemCount, int visibleCount, int offset) {
		// No scrollbar when every item fits. This also keeps maxOffset above zero for the division
		// below.
		if (itemCount <= visibleCount) {
			return;
		}
		graphics.fill(x, y, x + 3, y + height, 0xFF303844);
		// The thumb is proportional but at least 18 pixels tall. For example, a height of 181, 8
		// visible rows and 16 items give a thumb of 90 and a maxOffset of 8, so offset 4 puts the
		// thumb 91*4/8 = 45 pixels down.
		int thumbHeight = Math.max(18, height * visibleCount / itemCount);
		int maxOffset = itemCount - visibleCount;
		int thumbY = y + (height - thumbHeight) * offset / maxOffset;
		graphics.fill(x, thumbY, x + 3, thumbY + thumbHeight, 0xFFFFC95B);
	}

	private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
		// The rectangle includes its left and top edges but not its right and bottom ones.
		return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
	}

	private static int clampOffset(int offset, int size, int visibleRows) {
		// Caps the offset at size minus rows and floors it at 0. For example, 10 items with 7 rows
		// allow offsets 0 to 3, and 4 items allow only 0.
		return Math.max(0, Math.min(offset, Math.max(0, size - visibleRows)));
	}

	private static <T> List<T> visible(List<T> items, int offset, int rows) {
		// The offset is clamped again, and the end is capped at the list size. The slice returned
		// is a subList view of the list.
		int start = clampOffset(offset, items.size(), rows);
		return items.subList(start, Math.min(start + rows, items.size()));
	}

	/**
	 * Shorthand for actions that carry one text value, such as REQUEST_SYNC and INVITE.
	 */
	private static void send(PartyActionPayload.Action action, String value) {
		send(new PartyActionPayload(action, value));
	}

	private static void send(PartyActionPayload payload) {
		PartyNetwork.sendToServer(payload);
	}

	private enum LobbyTab {
		WORLD_PARTIES,
		CREATE_PARTY
	}

	/**
	 * Lobby filter on party access. ALL passes every party, and each other constant passes only
	 * its matching PartyAccess.
	 */
	private enum AccessFilter {
		ALL("better_party.filter.all"),
		PUBLIC("better_party.access.public"),
		PASSWORD("better_party.access.password"),
		INVITE_ONLY("better_party.access.invite_only");

		private final String translationKey;

		AccessFilter(String translationKey) {
			this.translationKey = translationKey;
		}

		private AccessFilter next() {
			AccessFilter[] values = values();
			// Cycles in declaration order and wraps from the last constant back to ALL.
			return values[(ordinal() + 1) % values.length];
		}

		private boolean matches(PartyAccess access) {
			return switch (this) {
				case ALL -> true;
				case PUBLIC -> access == PartyAccess.PUBLIC;
				case PASSWORD -> access == PartyAccess.PASSWORD;
				case INVITE_ONLY -> access == PartyAccess.INVITE_ONLY;
			};
		}
	}
}
