/*
 * Draws the party HUD panel, with a card for each member showing face, name, health with
 * absorption, armor, hunger and add-on rows, in either a stacked list or a grid of up to five
 * columns. The live path (render) and the position-screen preview (renderPreview) both pass their
 * member list to PartyHudRuntime.render. Its callback then runs renderSnapshot, which picks the
 * horizontal or vertical layout. previewBounds computes the panel's on-screen rectangle without
 * drawing. It repeats the layout math of renderSnapshot and renderVertical, so the two must change
 * together or the preview hit box will stop matching the drawn panel.
 */
package dev.garnevel.client;

import dev.garnevel.api.v1.client.GarneVelClientApi;
import dev.garnevel.api.v1.client.PartyHudBounds;
import dev.garnevel.api.v1.client.PartyMemberHudRow;
import dev.garnevel.api.v1.model.PartyView;
import dev.garnevel.network.PartyMemberSnapshot;
import dev.garnevel.network.PartySnapshotPayload;
import dev.garnevel.party.PartyRole;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.PlayerSkin;

public final class PartyHud {
	/**
	 * ARGB colours; the high byte is alpha, so the panel and cards are slightly translucent while
	 * the edge is opaque.
	 */
	private static final int PANEL = 0xD9151820;
	private static final int PANEL_EDGE = 0xFFE0A94B;
	private static final int CARD = 0xDE211B1B;
	private static final int BAR_BACK = 0xE72A1718;
	private static final int OFFLINE = 0xFF777B84;
	/**
	 * Inner width of the horizontal panel in unscaled units; the card itself spans WIDTH - 6
	 * starting at x = 4.
	 */
	private static final int WIDTH = 208;
	private static final int CARD_GAP = 6;
	private static final int VERTICAL_CARD_WIDTH = 72;
	/**
	 * Space kept free on the right of a vertical card's name for the 12-pixel-wide crown plus
	 * padding; used only when no face is drawn.
	 */
	private static final int CROWN_NAME_RESERVATION = 18;
	/**
	 * Vertical step between add-on rows; card heights are grown by this amount for each row, so
	 * drawing and sizing must use the same value.
	 */
	private static final int ADDON_ROW_HEIGHT = 11;
	/**
	 * Upper bounds for an add-on bar's width; renderAddonRows further caps the bar at roughly half
	 * the row.
	 */
	private static final int HORIZONTAL_ADDON_BAR_WIDTH = 76;
	private static final int VERTICAL_ADDON_BAR_WIDTH = 31;

	private PartyHud() {
	}

	/**
	 * Draws nothing when the HUD is hidden, there is no local player, the player is in no party,
	 * the API has suspended the HUD, or the position screen is open. The sorted member order
	 * decided here is the order the cards are stacked in.
	 */
	public static void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
		Minecraft minecraft = Minecraft.getInstance();
		PartySnapshotPayload party = PartyClientState.snapshot();
		if (minecraft.gui.hud.isHidden()
				|| minecraft.player == null
				|| !party.inParty()
				|| GarneVelClientApi.isHudSuspended()
				|| minecraft.gui.screen() instanceof PartyHudPositionScreen) {
			return;
		}
		List<PartyMemberSnapshot> members = PartyHudSettings.sortedMembers(party.members());
		// The runtime supplies the add-on rows per member through the context, so the built-in
		// cards are sized to include them; the preview path passes true for the same flag, live
		// rendering false.
		PartyHudRuntime.render(graphics, party, members, deltaTracker.getGameTimeDeltaPartialTick(false), false,
				context -> renderSnapshot(graphics, minecraft, party, members, context.addonRows()));
	}

	/**
	 * Uses the settings' preview member list instead of the sorted live one, but otherwise draws
	 * exactly as the live HUD does.
	 */
	static void renderPreview(GuiGraphicsExtractor graphics, Minecraft minecraft,
			PartySnapshotPayload party, float partialTick) {
		List<PartyMemberSnapshot> members = PartyHudSettings.previewMembers(party.members());
		PartyHudRuntime.render(graphics, party, members, partialTick, true,
				context -> renderSnapshot(graphics, minecraft, party, members, context.addonRows()));
	}

	/**
	 * Reads the display toggles once so every card of one frame uses the same settings; the
	 * vertical layout branches off entirely.
	 */
	private static void renderSnapshot(GuiGraphicsExtractor graphics, Minecraft minecraft,
			PartySnapshotPayload party, List<PartyMemberSnapshot> displayedMembers,
			Map<UUID, List<PartyMemberHudRow>> addonRows) {
		boolean showFaces = PartyHudSettings.showFaces();
		boolean showLegend = PartyHudSettings.showLegend();
		boolean showHunger = PartyHudSettings.showHunger();
		boolean showLevel = PartyHudSettings.showLevel();
		if (PartyHudSettings.hudLayout() == PartyHudSettings.HudLayout.VERTICAL) {
			renderVertical(graphics, minecraft, party, displayedMembers,
					showFaces, showLegend, showHunger, showLevel, addonRows);
			return;
		}
		int memberCount = displayedMembers.size();
		// The armor row is shown for every card as soon as any member has armor, so bars line up
		// across cards.
		boolean showArmorRow = displayedMembers.stream().anyMatch(member -> member.armor() > 0);
		int smallBarHeight = smallBarHeight(memberCount);
		int baseCardHeight = cardHeight(memberCount, showHunger, showArmorRow, smallBarHeight);
		int x = 4;
		int firstRowY = showLegend ? 30 : 17;
		// Total card stack height is each card's base height plus its own add-on rows, plus one
		// gap between neighbours. Example: 3 members, armor shown, no hunger, no add-ons gives
		// base 40, so 3*40 + 2*6 = 132, and bottom = 17 + 132 + 4 = 153.
		int cardsHeight = displayedMembers.stream()
				.mapToInt(member -> cardHeightWithAddonRows(baseCardHeight,
						addonRows.getOrDefault(member.playerId(), List.of()).size())).sum()
				+ Math.max(0, memberCount - 1) * CARD_GAP;
		int bottom = firstRowY + cardsHeight + 4;
		// Only height limits the scale here; with a 240-unit-tall GUI, 236/153 is about 1.54, so a
		// configured scale of 1.0 stays 1.0. The 0.1 floor keeps the scale positive even on a tiny
		// screen.
		float availableScale = (graphics.guiHeight() - 4F) / bottom;
		float scale = Math.max(0.1F, Math.min(PartyHudSettings.scale(), availableScale));
		int renderedWidth = Math.round((x + WIDTH) * scale);
		int renderedHeight = Math.round(bottom * scale);
		// Clamps the stored position so the scaled panel stays on screen; if the panel is larger
		// than the screen it is pinned to 0.
		int positionX = Mth.clamp(PartyHudSettings.positionX(), 0,
				Math.max(0, graphics.guiWidth() - renderedWidth));
		int positionY = Mth.clamp(PartyHudSettings.positionY(), 0,
				Math.max(0, graphics.guiHeight() - renderedHeight));

		// Translate then scale, so everything drawn until popMatrix uses unscaled panel
		// coordinates with the panel's top-left at 0,0.
		graphics.pose().pushMatrix();
		graphics.pose().translate(positionX, positionY);
		graphics.pose().scale(scale, scale);
		graphics.fill(x - 4, 0, x + WIDTH, bottom, PANEL);
		outline(graphics, x - 4, 0, WIDTH + 4, bottom, PANEL_EDGE);

		// Title is the upper-cased party name plus a count such as "3/8", cut to fit the width
		// left after padding.
		String title = party.partyName().toUpperCase(Locale.ROOT) + "  "
				+ memberCount + "/" + party.memberLimit();
		graphics.text(minecraft.font, minecraft.font.plainSubstrByWidth(title, WIDTH - 14),
				x + 2, 5, 0xFFFFE3A5, true);
		if (showLegend) {
			renderLegend(graphics, minecraft, x - 4, WIDTH + 4, 17,
					showArmorRow, showHunger);
		}
		// Each card is placed after the previous card's actual height, so a card with add-on rows
		// pushes the later ones down.
		int rowY = firstRowY;
		for (PartyMemberSnapshot member : displayedMembers) {
			List<PartyMemberHudRow> memberAddonRows = addonRows.getOrDefault(member.playerId(), List.of());
			int memberCardHeight = cardHeightWithAddonRows(baseCardHeight, memberAddonRows.size());
			renderMember(graphics, minecraft, member, x, rowY, memberCardHeight,
					baseCardHeight, showFaces, showHunger, showArmorRow, showLevel,
					smallBarHeight, memberAddonRows);
			rowY += memberCardHeight + CARD_GAP;
		}
		graphics.pose().popMatrix();
	}

	/**
	 * Asks the runtime for the panel bounds, passing the built-in calculation as the fallback it
	 * may use; the result is copied between the API and local bound records.
	 */
	static HudBounds previewBounds(Minecraft minecraft, PartySnapshotPayload party, int guiWidth, int guiHeight) {
		PartyHudBounds bounds = PartyHudRuntime.bounds(party,
				PartyHudSettings.previewMembers(party.members()), guiWidth, guiHeight, () -> {
					HudBounds builtIn = builtInPreviewBounds(minecraft, party, guiWidth, guiHeight);
					return new PartyHudBounds(builtIn.x(), builtIn.y(), builtIn.width(), builtIn.height());
				});
		return new HudBounds(bounds.x(), bounds.y(), bounds.width(), bounds.height());
	}

	/**
	 * Recomputes the panel rectangle with the same numbers as renderSnapshot and renderVertical,
	 * without drawing. Throws if PartyApiViews yields no view for the party, because of
	 * orElseThrow.
	 */
	private static HudBounds builtInPreviewBounds(Minecraft minecraft, PartySnapshotPayload party,
			int guiWidth, int guiHeight) {
		List<PartyMemberSnapshot> members = PartyHudSettings.previewMembers(party.members());
		boolean showLegend = PartyHudSettings.showLegend();
		boolean showHunger = PartyHudSettings.showHunger();
		boolean showArmorRow = members.stream().anyMatch(member -> member.armor() > 0);
		Map<UUID, List<PartyMemberHudRow>> addonRows = new HashMap<>();
		PartyView view = PartyApiViews.party(party).orElseThrow();
		// Add-on rows are fetched straight from the client API here, whereas drawing receives them
		// through the runtime context.
		members.forEach(member -> addonRows.put(member.playerId(),
				GarneVelClientApi.memberHudRows(view, member.playerId())));
		if (PartyHudSettings.hudLayout() == PartyHudSettings.HudLayout.VERTICAL) {
			int memberCount = members.size();
			// Up to five columns, at least one, even for an empty list; rows is the ceiling of
			// members / columns. Example: 7 members gives 5 columns and 2 rows.
			int columns = Math.max(1, Math.min(5, memberCount));
			int rows = Math.max(1, (memberCount + columns - 1) / columns);
			int faceArea = PartyHudSettings.showFaces() ? 35 : 4;
			int baseCardHeight = faceArea + 21 + (showArmorRow ? 8 : 0) + (showHunger ? 8 : 0);
			int[] rowHeights = verticalRowHeights(members, columns, baseCardHeight, addonRows);
			int cardsWidth = columns * VERTICAL_CARD_WIDTH + (columns - 1) * CARD_GAP;
			int panelWidth = 8 + cardsWidth;
			if (showLegend) {
				panelWidth = Math.max(panelWidth, legendContentWidth(minecraft, showArmorRow, showHunger) + 12);
			}
			int firstRowY = showLegend ? 32 : 18;
			int panelHeight = firstRowY + sum(rowHeights) + (rows - 1) * CARD_GAP + 4;
			float availableScale = Math.min((guiWidth - 4F) / panelWidth, (guiHeight - 4F) / panelHeight);
			float scale = Math.max(0.1F, Math.min(PartyHudSettings.scale(), availableScale));
			int renderedWidth = Math.round(panelWidth * scale);
			int renderedHeight = Math.round(panelHeight * scale);
			int x = Mth.clamp(PartyHudSettings.positionX(), 0, Math.max(0, guiWidth - renderedWidth));
			int y = Mth.clamp(PartyHudSettings.positionY(), 0, Math.max(0, guiHeight - renderedHeight));
			return new HudBounds(x, y, renderedWidth, renderedHeight);
		}

		int memberCount = members.size();
		int smallBarHeight = smallBarHeight(memberCount);
		int baseCardHeight = cardHeight(memberCount, showHunger, showArmorRow, smallBarHeight);
		int firstRowY = showLegend ? 30 : 17;
		int cardsHeight = members.stream()
				.mapToInt(member -> cardHeightWithAddonRows(baseCardHeight,
						addonRows.getOrDefault(member.playerId(), List.of()).size())).sum()
				+ Math.max(0, memberCount - 1) * CARD_GAP;
		int bottom = firstRowY + cardsHeight + 4;
		float availableScale = (guiHeight - 4F) / bottom;
		float scale = Math.max(0.1F, Math.min(PartyHudSettings.scale(), availableScale));
		// WIDTH + 4 equals the x + WIDTH used when drawing, since the horizontal panel starts at x
		// = 4 and is filled from x - 4.
		int renderedWidth = Math.round((WIDTH + 4) * scale);
		int renderedHeight = Math.round(bottom * scale);
		int x = Mth.clamp(PartyHudSettings.positionX(), 0, Math.max(0, guiWidth - renderedWidth));
		int y = Mth.clamp(PartyHudSettings.positionY(), 0, Math.max(0, guiHeight - renderedHeight));
		return new HudBounds(x, y, renderedWidth, renderedHeight);
	}

	/**
	 * Grid layout: cards fill left to right, top to bottom, and each grid row takes the height of
	 * its tallest card. Unlike the list layout, the scale is limited by both width and height.
	 */
	private static void renderVertical(GuiGraphicsExtractor graphics, Minecraft minecraft,
			PartySnapshotPayload party, List<PartyMemberSnapshot> members, boolean showFaces,
			boolean showLegend, boolean showHunger, boolean showLevel,
			Map<UUID, List<PartyMemberHudRow>> addonRows) {
		int memberCount = members.size();
		int columns = Math.max(1, Math.min(5, memberCount));
		int rows = Math.max(1, (memberCount + columns - 1) / columns);
		boolean showArmorRow = members.stream().anyMatch(member -> member.armor() > 0);
		int faceArea = showFaces ? 35 : 4;
		// With faces, armor and hunger all on: 35 + 21 + 8 + 8 = 72 units before add-on rows.
		int baseCardHeight = faceArea + 21 + (showArmorRow ? 8 : 0) + (showHunger ? 8 : 0);
		int[] rowHeights = verticalRowHeights(members, columns, baseCardHeight, addonRows);
		// Example: 5 columns gives 5*72 + 4*6 = 384, and the panel is 392 wide with its 4-unit
		// margins.
		int cardsWidth = columns * VERTICAL_CARD_WIDTH + (columns - 1) * CARD_GAP;
		int panelWidth = 8 + cardsWidth;
		if (showLegend) {
			// A legend wider than the cards widens the panel; the cards are then centred via
			// cardsStartX.
			panelWidth = Math.max(panelWidth, legendContentWidth(minecraft, showArmorRow, showHunger) + 12);
		}
		int firstRowY = showLegend ? 32 : 18;
		int panelHeight = firstRowY + sum(rowHeights) + (rows - 1) * CARD_GAP + 4;
		float availableScale = Math.min(
				(graphics.guiWidth() - 4F) / panelWidth,
				(graphics.guiHeight() - 4F) / panelHeight);
		float scale = Math.max(0.1F, Math.min(PartyHudSettings.scale(), availableScale));
		int renderedWidth = Math.round(panelWidth * scale);
		int renderedHeight = Math.round(panelHeight * scale);
		int positionX = Mth.clamp(PartyHudSettings.positionX(), 0,
				Math.max(0, graphics.guiWidth() - renderedWidth));
		int positionY = Mth.clamp(PartyHudSettings.positionY(), 0,
				Math.max(0, graphics.guiHeight() - renderedHeight));

		graphics.pose().pushMatrix();
		graphics.pose().translate(positionX, positionY);
		graphics.pose().scale(scale, scale);
		graphics.fill(0, 0, panelWidth, panelHeight, PANEL);
		outline(graphics, 0, 0, panelWidth, panelHeight, PANEL_EDGE);
		String title = party.partyName().toUpperCase(Locale.ROOT) + "  " + memberCount + "/" + party.memberLimit();
		graphics.text(minecraft.font, minecraft.font.plainSubstrByWidth(title, panelWidth - 12),
				6, 6, 0xFFFFE3A5, true);
		if (showLegend) {
			renderLegend(graphics, minecraft, 0, panelWidth, 19, showArmorRow, showHunger);
		}
		int cardsStartX = (panelWidth - cardsWidth) / 2;
		int[] rowOffsets = rowOffsets(rowHeights);
		// Index to grid cell: with 5 columns, index 6 lands in column 1, row 1. The y position
		// adds the heights of earlier rows and one gap per earlier row.
		for (int index = 0; index < members.size(); index++) {
			PartyMemberSnapshot member = members.get(index);
			int column = index % columns;
			int row = index / columns;
			int x = cardsStartX + column * (VERTICAL_CARD_WIDTH + CARD_GAP);
			int y = firstRowY + rowOffsets[row] + row * CARD_GAP;
			renderVerticalMember(graphics, minecraft, member, x, y, rowHeights[row], baseCardHeight,
					showFaces, showHunger, showArmorRow, showLevel, faceArea,
					addonRows.getOrDefault(member.playerId(), List.of()));
		}
		graphics.pose().popMatrix();
	}

	/**
	 * Sum of the legend texts' widths with a 10-unit gap between entries; used both to size the
	 * vertical panel and to centre the legend.
	 */
	private static int legendContentWidth(Minecraft minecraft, boolean showArmor, boolean showHunger) {
		List<LegendEntry> entries = legendEntries(showArmor, showHunger);
		int width = 0;
		for (int index = 0; index < entries.size(); index++) {
			if (index > 0) {
				width += 10;
			}
			width += minecraft.font.width(entries.get(index).text());
		}
		return width;
	}

	private static void renderLegend(GuiGraphicsExtractor graphics, Minecraft minecraft,
			int left, int width, int y, boolean showArmor, boolean showHunger) {
		List<LegendEntry> entries = legendEntries(showArmor, showHunger);
		// Centres the whole legend line within the span from left to left + width, then advances x
		// past each text and gap.
		int x = left + (width - legendContentWidth(minecraft, showArmor, showHunger)) / 2;
		for (int index = 0; index < entries.size(); index++) {
			if (index > 0) {
				x += 10;
			}
			LegendEntry entry = entries.get(index);
			graphics.text(minecraft.font, entry.text(), x, y, entry.color(), true);
			x += minecraft.font.width(entry.text());
		}
	}

	/**
	 * Health is always listed; armor and hunger only when their bars are shown. The texts are
	 * localised, then upper-cased with the root locale so the result does not depend on the system
	 * language.
	 */
	private static List<LegendEntry> legendEntries(boolean showArmor, boolean showHunger) {
		List<LegendEntry> entries = new ArrayList<>();
		entries.add(new LegendEntry(PartyUi.text("better_party.hud.health").getString().toUpperCase(Locale.ROOT),
				healthColor()));
		if (showArmor) {
			entries.add(new LegendEntry(PartyUi.text("better_party.hud.armor").getString().toUpperCase(Locale.ROOT),
					armorColor()));
		}
		if (showHunger) {
			entries.add(new LegendEntry(PartyUi.text("better_party.hud.hunger_short")
					.getString().toUpperCase(Locale.ROOT), hungerColor()));
		}
		return List.copyOf(entries);
	}

	/**
	 * One grid card: the face centred at the top, the name centred under it, then full-width bars
	 * and the add-on rows below.
	 */
	private static void renderVerticalMember(GuiGraphicsExtractor graphics, Minecraft minecraft,
			PartyMemberSnapshot member, int x, int y, int cardHeight, int baseCardHeight, boolean showFace,
			boolean showHunger, boolean showArmorRow, boolean showLevel, int faceArea,
			List<PartyMemberHudRow> addonRows) {
		int roleColor = roleColor(member.role());
		int memberColor = PartyMemberColors.color(member.colorIndex());
		graphics.fill(x, y, x + VERTICAL_CARD_WIDTH, y + cardHeight, CARD);
		// A 2-unit stripe on the card's left edge in the member's assigned colour.
		graphics.fill(x, y, x + 2, y + cardHeight, memberColor);

		if (showFace) {
			int faceSize = 28;
			int faceX = x + (VERTICAL_CARD_WIDTH - faceSize) / 2;
			int faceY = y + 4;
			graphics.fill(faceX - 1, faceY - 1, faceX + faceSize + 1, faceY + faceSize + 1, 0xFF080A0D);
			// Offline members get a grey tint on the face instead of white.
			PlayerFaceExtractor.extractRenderState(graphics, skin(minecraft, member), faceX, faceY,
					faceSize, member.online() ? 0xFFFFFFFF : 0xFF707070);
		}
		if (member.role() == PartyRole.LEADER) {
			drawCrown(graphics, x + VERTICAL_CARD_WIDTH - 16, y + 3);
		}

		// Online members show their name, prefixed by their level when enabled; offline members
		// get the offline text instead, and never the level.
		String name = member.online()
				? (showLevel
						? PartyUi.text("better_party.hud.member_level", member.experienceLevel(), member.name()).getString()
						: member.name())
				: PartyUi.text("better_party.hud.member_offline", member.name()).getString();
		int nameY = y + faceArea;
		int nameLeft = x + 4;
		int nameRight = x + VERTICAL_CARD_WIDTH - 4;
		// Without a face the crown sits beside the name, so keep room for it.
		if (member.role() == PartyRole.LEADER && !showFace) {
			nameRight = x + VERTICAL_CARD_WIDTH - CROWN_NAME_RESERVATION;
		}
		int nameWidth = Math.max(1, nameRight - nameLeft);
		int nameCenter = nameLeft + nameWidth / 2;
		graphics.centeredText(minecraft.font, minecraft.font.plainSubstrByWidth(name, nameWidth),
				nameCenter, nameY, member.online() ? roleColor : OFFLINE);

		int barX = x + 5;
		int barWidth = VERTICAL_CARD_WIDTH - 10;
		int healthY = nameY + 11;
		renderHealthBar(graphics, minecraft, member, barX, healthY, barWidth, 8);
		int nextY = healthY + 11;
		// The armor slot is reserved even when this member has no armor, so hunger bars stay level
		// across cards; armor and food are scaled against 20.
		if (showArmorRow) {
			if (member.armor() > 0) {
				renderBar(graphics, barX, nextY, barWidth, 5, member.armor() / 20F, armorColor());
			}
			nextY += 8;
		}
		if (showHunger) {
			renderBar(graphics, barX, nextY, barWidth, 5, member.food() / 20F, hungerColor());
		}
		// Add-on rows start at the base card height, below the fixed content, which is why the
		// card was grown by their count.
		renderAddonRows(graphics, minecraft, addonRows, x + 4,
				y + baseCardHeight, VERTICAL_CARD_WIDTH - 8, VERTICAL_ADDON_BAR_WIDTH);
	}

	/**
	 * One list card: an optional face on the left, the name and bars to its right, and add-on rows
	 * across the bottom.
	 */
	private static void renderMember(GuiGraphicsExtractor graphics, Minecraft minecraft,
			PartyMemberSnapshot member, int x, int y, int cardHeight, int baseCardHeight, boolean showFace,
			boolean showHunger, boolean showArmorRow, boolean showLevel, int smallBarHeight,
			List<PartyMemberHudRow> addonRows) {
		int roleColor = roleColor(member.role());
		int memberColor = PartyMemberColors.color(member.colorIndex());
		graphics.fill(x, y, x + WIDTH - 6, y + cardHeight, CARD);
		graphics.fill(x, y, x + 2, y + cardHeight, memberColor);

		int contentX = x + 6;
		if (showFace) {
			// The face shrinks on short cards, e.g. base height 32 gives 26; the content column
			// starts 6 units to its right.
			int faceSize = Math.min(32, baseCardHeight - 6);
			int faceX = x + 5;
			int faceY = y + 3;
			graphics.fill(faceX - 1, faceY - 1, faceX + faceSize + 1, faceY + faceSize + 1, 0xFF080A0D);
			PlayerFaceExtractor.extractRenderState(graphics, skin(minecraft, member), faceX, faceY,
					faceSize, member.online() ? 0xFFFFFFFF : 0xFF707070);
			contentX = faceX + faceSize + 6;
		}
		// Content ends 11 units before the panel's inner width, keeping a margin inside the card,
		// which ends at x + WIDTH - 6.
		int contentWidth = x + WIDTH - 11 - contentX;

		String name = member.online()
				? (showLevel
						? PartyUi.text("better_party.hud.member_level", member.experienceLevel(), member.name()).getString()
						: member.name())
				: PartyUi.text("better_party.hud.member_offline", member.name()).getString();
		// Leaders lose 16 units of name width because the crown is drawn at the card's top right.
		int nameWidth = member.role() == PartyRole.LEADER ? contentWidth - 16 : contentWidth;
		graphics.text(minecraft.font, minecraft.font.plainSubstrByWidth(name, nameWidth),
				contentX, y + 3, member.online() ? roleColor : OFFLINE, true);
		if (member.role() == PartyRole.LEADER) {
			drawCrown(graphics, x + WIDTH - 24, y + 3);
		}

		int healthY = y + 14;
		// Taller cards get a thicker health bar: base 40 gives 10, base 32 gives 8, base 26 gives
		// 7.
		int healthHeight = baseCardHeight >= 38 ? 10 : (baseCardHeight >= 30 ? 8 : 7);
		renderHealthBar(graphics, minecraft, member, contentX, healthY, contentWidth, healthHeight);

		int nextBarY = healthY + healthHeight + 3;
		if (showArmorRow) {
			if (member.armor() > 0) {
				renderBar(graphics, contentX, nextBarY, contentWidth, smallBarHeight, member.armor() / 20F, armorColor());
			}
			nextBarY += smallBarHeight + 3;
		}
		if (showHunger) {
			renderBar(graphics, contentX, nextBarY, contentWidth, smallBarHeight, member.food() / 20F, hungerColor());
		}
		renderAddonRows(graphics, minecraft, addonRows, x + 6,
				y + baseCardHeight, WIDTH - 17, HORIZONTAL_ADDON_BAR_WIDTH);
	}

	/**
	 * Each row is ADDON_ROW_HEIGHT tall with a 1-unit separator line on top. Rows without a bar
	 * show only their label across the full width.
	 */
	private static void renderAddonRows(GuiGraphicsExtractor graphics, Minecraft minecraft,
			List<PartyMemberHudRow> rows, int x, int y, int width, int barWidth) {
		for (int index = 0; index < rows.size(); index++) {
			PartyMemberHudRow row = rows.get(index);
			int rowY = y + index * ADDON_ROW_HEIGHT;
			graphics.fill(x, rowY, x + width, rowY + 1, 0x553D6454);
			if (!row.hasBar()) {
				graphics.text(minecraft.font, minecraft.font.plainSubstrByWidth(row.label().getString(), width),
						x, rowY + 2, 0xFFB9C3D2, true);
				continue;
			}
			// Label on the left, bar right-aligned taking at most half the row.
			int effectiveBarWidth = Math.min(barWidth, Math.max(20, width / 2));
			int barX = x + width - effectiveBarWidth;
			int labelWidth = Math.max(1, barX - x - 4);
			graphics.text(minecraft.font, minecraft.font.plainSubstrByWidth(row.label().getString(), labelWidth),
					x, rowY + 2, 0xFFD6D8DD, true);
			graphics.fill(barX, rowY + 2, barX + effectiveBarWidth, rowY + 9, BAR_BACK);
			graphics.fill(barX, rowY + 2,
					barX + Math.round(effectiveBarWidth * row.ratio()), rowY + 9, row.barColorArgb());
			// The bar shows its value and maximum rounded to whole numbers, such as "7/10",
			// centred over the bar.
			String value = Math.round(row.value()) + "/" + Math.round(row.maximum());
			graphics.centeredText(minecraft.font, value, barX + effectiveBarWidth / 2, rowY + 1, 0xFFFFFFFF);
		}
	}

	/**
	 * Rejects negative inputs with IllegalArgumentException; otherwise, e.g., base 40 with 2
	 * add-on rows gives 40 + 2*11 = 62.
	 */
	static int cardHeightWithAddonRows(int baseCardHeight, int addonRowCount) {
		if (baseCardHeight < 0 || addonRowCount < 0) {
			throw new IllegalArgumentException("HUD dimensions must not be negative");
		}
		return baseCardHeight + addonRowCount * ADDON_ROW_HEIGHT;
	}

	// Each grid row is as tall as its tallest card.
	static int[] verticalRowHeights(List<PartyMemberSnapshot> members, int columns, int baseCardHeight,
			Map<UUID, List<PartyMemberHudRow>> addonRows) {
		// Every row starts at the base height, so rows whose cards have no add-ons keep the base
		// size. columns must be positive, or the division throws. Example: 5 columns with member 6
		// having 2 add-on rows makes row 1 base + 22.
		int rowCount = Math.max(1, (members.size() + columns - 1) / columns);
		int[] heights = new int[rowCount];
		Arrays.fill(heights, baseCardHeight);
		for (int index = 0; index < members.size(); index++) {
			PartyMemberSnapshot member = members.get(index);
			int height = cardHeightWithAddonRows(baseCardHeight,
					addonRows.getOrDefault(member.playerId(), List.of()).size());
			heights[index / columns] = Math.max(heights[index / columns], height);
		}
		return heights;
	}

	/**
	 * Prefix sums of the row heights, with offsets[0] = 0; the gaps between rows are not included
	 * and are added by the caller.
	 */
	private static int[] rowOffsets(int[] rowHeights) {
		int[] offsets = new int[rowHeights.length];
		for (int index = 1; index < rowHeights.length; index++) {
			offsets[index] = offsets[index - 1] + rowHeights[index - 1];
		}
		return offsets;
	}

	private static int sum(int[] values) {
		return Arrays.stream(values).sum();
	}

	/**
	 * Cards shrink as the party grows: up to 5 members 32, 6 to 7 members 29, 8 or more 26, plus
	 * smallBarHeight + 3 for each of the armor and hunger rows. Example: 8 members with hunger
	 * only gives 26 + 6 = 32.
	 */
	private static int cardHeight(int memberCount, boolean showHunger, boolean showArmorRow, int smallBarHeight) {
		int baseHeight = memberCount <= 5 ? 32 : (memberCount <= 7 ? 29 : 26);
		int extraRows = (showHunger ? 1 : 0) + (showArmorRow ? 1 : 0);
		return baseHeight + extraRows * (smallBarHeight + 3);
	}

	/**
	 * Same member-count tiers as cardHeight: 5, 4 or 3 units.
	 */
	private static int smallBarHeight(int memberCount) {
		return memberCount <= 5 ? 5 : (memberCount <= 7 ? 4 : 3);
	}

	private static void renderHealthBar(GuiGraphicsExtractor graphics, Minecraft minecraft,
			PartyMemberSnapshot member, int x, int y, int width, int height) {
		graphics.fill(x, y, x + width, y + height, BAR_BACK);
		// Health and absorption share one bar scaled to their combined capacity.
		float totalCapacity = Math.max(1F, member.maxHealth() + member.absorption());
		int healthWidth = Math.round(width * Mth.clamp(member.health() / totalCapacity, 0F, 1F));
		int absorptionWidth = Math.round(width * Mth.clamp(member.absorption() / totalCapacity, 0F, 1F));
		graphics.fill(x, y, x + healthWidth, y + height, healthColor());
		if (absorptionWidth > 0) {
			// The absorption segment follows the health segment and is cut at the bar's right end
			// in case rounding pushes past it.
			graphics.fill(x + healthWidth, y,
					Math.min(x + width, x + healthWidth + absorptionWidth), y + height, absorptionColor());
		}
		if (member.online()) {
			// Text such as "15+4/20", vertically centred on a 9-unit line; the online check means
			// offline members show an unlabelled bar.
			String value = Math.round(member.health())
					+ (member.absorption() > 0F ? "+" + Math.round(member.absorption()) : "")
					+ "/" + Math.round(member.maxHealth());
			int textY = y + (height - 9) / 2;
			graphics.centeredText(minecraft.font, value, x + width / 2, textY, 0xFFFFFFFF);
		}
	}

	private static void renderBar(GuiGraphicsExtractor graphics, int x, int y, int width,
			int height, float ratio, int color) {
		graphics.fill(x, y, x + width, y + height, BAR_BACK);
		// The ratio is clamped to 0..1, so values above the maximum fill the bar and negative
		// values leave it empty.
		graphics.fill(x, y, x + Math.round(width * Mth.clamp(ratio, 0F, 1F)), y + height, color);
	}

	/**
	 * Uses the skin from the connection's player info for this UUID. It falls back to the
	 * UUID-based default skin when there is no connection or no entry for the player.
	 */
	private static PlayerSkin skin(Minecraft minecraft, PartyMemberSnapshot member) {
		PlayerInfo info = minecraft.getConnection() == null
				? null
				: minecraft.getConnection().getPlayerInfo(member.playerId());
		return info == null ? DefaultPlayerSkin.get(member.playerId()) : info.getSkin();
	}

	/**
	 * Switch expressions over enums without a default, so adding a colour mode or role will not
	 * compile until every switch here handles it. The non-standard modes use different hues than
	 * the standard palette.
	 */
	private static int roleColor(PartyRole role) {
		return switch (PartyHudSettings.colorMode()) {
			case STANDARD -> switch (role) {
				case LEADER -> 0xFFFFCC57;
				case OFFICER -> 0xFF62D8F5;
				case MEMBER -> 0xFFD6D8DD;
			};
			case RED_GREEN -> switch (role) {
				case LEADER -> 0xFFE69F00;
				case OFFICER -> 0xFF56B4E9;
				case MEMBER -> 0xFFF0F0F0;
			};
			case BLUE_YELLOW -> switch (role) {
				case LEADER -> 0xFFCC79A7;
				case OFFICER -> 0xFFD55E00;
				case MEMBER -> 0xFFF0F0F0;
			};
			case HIGH_CONTRAST -> switch (role) {
				case LEADER -> 0xFFFFFF00;
				case OFFICER -> 0xFF00FFFF;
				case MEMBER -> 0xFFFFFFFF;
			};
		};
	}

	private static int healthColor() {
		return switch (PartyHudSettings.colorMode()) {
			case STANDARD -> 0xFFE13B45;
			case RED_GREEN -> 0xFFCC79A7;
			case BLUE_YELLOW -> 0xFFD55E00;
			case HIGH_CONTRAST -> 0xFFFFFFFF;
		};
	}

	private static int absorptionColor() {
		return switch (PartyHudSettings.colorMode()) {
			case STANDARD -> 0xFFF0B23B;
			case RED_GREEN -> 0xFFE69F00;
			case BLUE_YELLOW -> 0xFFF0E442;
			case HIGH_CONTRAST -> 0xFFFFFF00;
		};
	}

	private static int armorColor() {
		return switch (PartyHudSettings.colorMode()) {
			case STANDARD -> 0xFF8FA9C4;
			case RED_GREEN -> 0xFF56B4E9;
			case BLUE_YELLOW -> 0xFFCC79A7;
			case HIGH_CONTRAST -> 0xFF00FFFF;
		};
	}

	private static int hungerColor() {
		return switch (PartyHudSettings.colorMode()) {
			case STANDARD -> 0xFFE59C2E;
			case RED_GREEN -> 0xFFF0E442;
			case BLUE_YELLOW -> 0xFF56B4E9;
			case HIGH_CONTRAST -> 0xFFFFA500;
		};
	}

	/**
	 * A 12-wide, 9-tall crown: three gold prongs with the middle one tallest, a gold band, and a
	 * darker line underneath.
	 */
	private static void drawCrown(GuiGraphicsExtractor graphics, int x, int y) {
		int gold = 0xFFFFC83D;
		int shadow = 0xFF8C5510;
		graphics.fill(x, y + 2, x + 2, y + 7, gold);
		graphics.fill(x + 5, y, x + 7, y + 7, gold);
		graphics.fill(x + 10, y + 2, x + 12, y + 7, gold);
		graphics.fill(x + 1, y + 5, x + 11, y + 8, gold);
		graphics.fill(x + 1, y + 8, x + 11, y + 9, shadow);
	}

	/**
	 * Draws a 1-unit border on the inside of the rectangle, so it covers the outermost pixels of
	 * the filled panel.
	 */
	private static void outline(GuiGraphicsExtractor graphics, int x, int y, int width,
			int height, int color) {
		graphics.fill(x, y, x + width, y + 1, color);
		graphics.fill(x, y + height - 1, x + width, y + height, color);
		graphics.fill(x, y, x + 1, y + height, color);
		graphics.fill(x + width - 1, y, x + width, y + height, color);
	}

	record HudBounds(int x, int y, int width, int height) {
		/**
		 * Half-open test: the left and top edges count as inside, the right and bottom edges do
		 * not.
		 */
		boolean contains(double mouseX, double mouseY) {
			return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
		}
	}

	private record LegendEntry(String text, int color) {
	}
}
