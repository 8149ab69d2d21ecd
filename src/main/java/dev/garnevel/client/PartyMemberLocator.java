/*
 * Shows where party members are when blocks hide them from the camera: either a marker on the HUD
 * or an outline on their rendered model. renderMarkers walks every player in the level and
 * projects each hidden member's head position onto the GUI, then draws a diamond dot in the
 * member's color or the member's face. outlineHiddenMember runs for each living entity before it
 * renders and colors the outline of a hidden member. Both first call active, then
 * hiddenPartyMember, which checks range, visibility and occlusion and matches the player's UUID
 * against an online member in the party snapshot. The intensity setting scales the alpha of every
 * color that is drawn.
 */
package dev.garnevel.client;

import dev.garnevel.network.PartyMemberSnapshot;
import dev.garnevel.network.PartySnapshotPayload;

import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.util.ARGB;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLivingEvent;

import org.joml.Matrix4f;
import org.joml.Vector4f;

public final class PartyMemberLocator {
    /**
     * Range in blocks for the DOT and HEAD modes; withinRange compares it squared against the
     * squared distance.
     */
    static final double DOT_MAX_DISTANCE = 128.0;
    /**
     * Range in blocks for the OUTLINE mode, half the marker range.
     */
    static final double OUTLINE_MAX_DISTANCE = 64.0;

    /**
     * ARGB border color behind both dots and faces; its alpha is scaled by withIntensity each time
     * it is drawn.
     */
    private static final int DOT_BORDER = 0xE6001118;

    private PartyMemberLocator() {
    }

    public static void renderMarkers(GuiGraphicsExtractor graphics, DeltaTracker ignored) {
        Minecraft minecraft = Minecraft.getInstance();
        PartySnapshotPayload snapshot = PartyClientState.snapshot();
        PartyHudSettings.MemberLocatorMode mode = PartyHudSettings.memberLocatorMode();
        // Only DOT and HEAD draw here; OUTLINE is handled by outlineHiddenMember and OFF draws
        // nothing.
        if ((mode != PartyHudSettings.MemberLocatorMode.DOT && mode != PartyHudSettings.MemberLocatorMode.HEAD)
                || !active(minecraft, snapshot, mode)) {
            return;
        }

        Camera camera = minecraft.gameRenderer.mainCamera();
        Vec3 cameraPosition = camera.position();
        // View rotation and projection only, with no translation, which is why project subtracts
        // the camera position before transforming.
        Matrix4f viewProjection = camera.getViewRotationProjectionMatrix(new Matrix4f());
        for (Player player : minecraft.level.players()) {
            PartyMemberSnapshot member = hiddenPartyMember(minecraft, snapshot, player, mode);
            if (member == null) {
                continue;
            }

            // The marker floats a quarter block above the eyes, so it sits over the head rather
            // than on the face.
            Vec3 markerPosition = player.getEyePosition().add(0.0, 0.25, 0.0);
            ScreenPoint point = project(markerPosition, cameraPosition, viewProjection,
                    graphics.guiWidth(), graphics.guiHeight());
            if (point == null) {
                continue;
            }
            // The member color is only used for a dot; a head shows the skin instead.
            int memberColor = PartyMemberColors.color(member.colorIndex());
            if (mode == PartyHudSettings.MemberLocatorMode.HEAD) {
                drawHead(graphics, minecraft, member, point.x(), point.y());
            } else {
                drawDot(graphics, point.x(), point.y(), withIntensity(memberColor));
            }
        }
    }

    public static void outlineHiddenMember(RenderLivingEvent.Pre<?, ?, ?> event) {
        Minecraft minecraft = Minecraft.getInstance();
        PartySnapshotPayload snapshot = PartyClientState.snapshot();
        // Only avatar render states whose id resolves to a client player in the current level go
        // on; every other living entity returns here untouched.
        if (!active(minecraft, snapshot, PartyHudSettings.MemberLocatorMode.OUTLINE)
                || minecraft.level == null || !(event.getState() instanceof AvatarRenderState avatarState)
                || !(minecraft.level.getEntity(avatarState.id) instanceof AbstractClientPlayer avatar)) {
            return;
        }

        PartyMemberSnapshot member = hiddenPartyMember(
                minecraft, snapshot, avatar, PartyHudSettings.MemberLocatorMode.OUTLINE);
        if (member == null) {
            return;
        }

        // Keep an outline color that was already set elsewhere.
        if (avatarState.outlineColor == 0) {
            // The color is made opaque before the intensity is applied, so at 40% the outline
            // alpha becomes 255 * 40 / 100 = 102.
            avatarState.outlineColor = withIntensity(
                    ARGB.opaque(PartyMemberColors.color(member.colorIndex())));
        }
    }

    private static boolean active(
            Minecraft minecraft, PartySnapshotPayload snapshot,
            PartyHudSettings.MemberLocatorMode expectedMode) {
        // Nothing is shown while the HUD is hidden, a screen is open, there is no player or level,
        // the player has no party, or the party snapshot has the locator disabled.
        return !minecraft.gui.hud.isHidden()
                && minecraft.player != null
                && minecraft.level != null
                && minecraft.gui.screen() == null
                && snapshot.inParty()
                && snapshot.memberLocatorEnabled()
                && PartyHudSettings.memberLocatorMode() == expectedMode;
    }

    /**
     * Returns the member's snapshot entry, or null when the player should get no marker. Range is
     * tested before occlusion, so the three ray casts only run for players in range. An offline
     * entry, or a player in no entry, also gives null.
     */
    private static PartyMemberSnapshot hiddenPartyMember(
            Minecraft minecraft, PartySnapshotPayload snapshot, Player target,
            PartyHudSettings.MemberLocatorMode mode) {
        // Skip the local player, removed or invisible players, players out of range and anyone not fully occluded.
        if (minecraft.player == null || target == minecraft.player
                || target.isRemoved() || target.isInvisibleTo(minecraft.player)
                || !withinRange(
                        minecraft.gameRenderer.mainCamera().position(), target.position(), mode)
                || !isFullyOccluded(minecraft, target)) {
            return null;
        }
        UUID targetId = target.getUUID();
        return snapshot.members().stream()
                .filter(member -> member.online() && member.playerId().equals(targetId))
                .findFirst()
                .orElse(null);
    }

    static boolean withinRange(
            Vec3 observer, Vec3 target, PartyHudSettings.MemberLocatorMode mode) {
        // OFF gives 0, so in that mode only a target at exactly the observer's position passes.
        double maximum = switch (mode) {
            case DOT, HEAD -> DOT_MAX_DISTANCE;
            case OUTLINE -> OUTLINE_MAX_DISTANCE;
            case OFF -> 0.0;
        };
        // With DOT, a target 100 blocks away gives 10000 <= 16384 and passes; with OUTLINE it
        // fails against 4096.
        return observer.distanceToSqr(target) <= maximum * maximum;
    }

    static int withIntensity(int color) {
        return applyIntensity(color, PartyHudSettings.memberLocatorIntensityPercentage());
    }

    static int applyIntensity(int color, int percentage) {
        // Out-of-range percentages are clamped, so 150 acts as 100 and -5 as 0.
        int clampedPercentage = Math.max(0, Math.min(100, percentage));
        // The unsigned shift keeps an alpha of 0x80 or more from turning negative; integer
        // division rounds down, so alpha 255 at 50% becomes 127.
        int alpha = (color >>> 24) * clampedPercentage / 100;
        return (color & 0x00FFFFFF) | (alpha << 24);
    }

    // A player counts as hidden only when the eyes, the middle and the feet are all blocked from the camera.
    private static boolean isFullyOccluded(Minecraft minecraft, Player target) {
        // The camera position is used rather than the player's eyes, so in third person occlusion
        // follows what the camera sees.
        Vec3 cameraPosition = minecraft.gameRenderer.mainCamera().position();
        // For a 1.8-block-tall player the three sample points are at eye height, 0.9 and 0.2 above
        // the feet, because the lowest one is capped at 0.2.
        double targetHeight = target.getBbHeight();
        return isBlocked(minecraft, cameraPosition,
                new Vec3(target.getX(), target.getEyeY(), target.getZ()))
                && isBlocked(minecraft, cameraPosition,
                        new Vec3(target.getX(), target.getY() + targetHeight * 0.5, target.getZ()))
                && isBlocked(minecraft, cameraPosition,
                        new Vec3(target.getX(), target.getY() + Math.min(0.2, targetHeight * 0.2),
                                target.getZ()));
    }

    private static boolean isBlocked(Minecraft minecraft, Vec3 from, Vec3 to) {
        // Only block collision shapes stop the ray and fluids are ignored, so a player under water
        // but in clear line of sight still counts as visible.
        return minecraft.level.clip(new ClipContext(
                from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, minecraft.player))
                .getType() != HitResult.Type.MISS;
    }

    private static ScreenPoint project(
            Vec3 position, Vec3 cameraPosition, Matrix4f viewProjection, int screenWidth,
            int screenHeight) {
        // Translating by the camera position first matches the rotation-only matrix from
        // renderMarkers.
        Vector4f clip = new Vector4f(
                (float) (position.x() - cameraPosition.x()),
                (float) (position.y() - cameraPosition.y()),
                (float) (position.z() - cameraPosition.z()), 1.0F);
        viewProjection.transform(clip);
        // A small or negative w means the point is behind or almost at the camera; dividing by it
        // would mirror or blow up the coordinates.
        if (clip.w() <= 0.05F) {
            return null;
        }
        float normalizedX = clip.x() / clip.w();
        float normalizedY = clip.y() / clip.w();
        // Points off screen are dropped rather than clamped to the edge.
        if (Math.abs(normalizedX) > 1.0F || Math.abs(normalizedY) > 1.0F) {
            return null;
        }
        int x = Math.round((normalizedX * 0.5F + 0.5F) * screenWidth);
        // Y is flipped because GUI coordinates grow downwards; with a width of 480, normalized x
        // 0.5 maps to 0.75 * 480 = 360.
        int y = Math.round((0.5F - normalizedY * 0.5F) * screenHeight);
        return new ScreenPoint(x, y);
    }

    private static void drawDot(GuiGraphicsExtractor graphics, int centerX, int centerY, int color) {
        // The border diamond is drawn first, one pixel wider on each side, and the colored diamond
        // is painted over it; in the middle row the border spans 11 pixels and the color spans 7.
        for (int offsetY = -4; offsetY <= 4; offsetY++) {
            int halfWidth = 4 - Math.abs(offsetY);
            graphics.fill(centerX - halfWidth - 1, centerY + offsetY,
                    centerX + halfWidth + 2, centerY + offsetY + 1,
                    withIntensity(DOT_BORDER));
        }
        for (int offsetY = -3; offsetY <= 3; offsetY++) {
            int halfWidth = 3 - Math.abs(offsetY);
            graphics.fill(centerX - halfWidth, centerY + offsetY,
                    centerX + halfWidth + 1, centerY + offsetY + 1, color);
        }
    }

    private static void drawHead(
            GuiGraphicsExtractor graphics, Minecraft minecraft, PartyMemberSnapshot member,
            int centerX, int centerY) {
        // A 12-pixel face centered on the point, with a 1-pixel border fill behind it.
        int size = 12;
        int x = centerX - size / 2;
        int y = centerY - size / 2;
        graphics.fill(x - 1, y - 1, x + size + 1, y + size + 1,
                withIntensity(DOT_BORDER));
        PlayerFaceExtractor.extractRenderState(graphics, skin(minecraft, member),
                x, y, size, withIntensity(0xFFFFFFFF));
    }

    private static PlayerSkin skin(
            Minecraft minecraft, PartyMemberSnapshot member) {
        // Uses the skin from the connection's player list, falling back to the default skin for
        // the UUID when there is no connection or no entry.
        PlayerInfo info = minecraft.getConnection() == null ? null
                : minecraft.getConnection().getPlayerInfo(member.playerId());
        return info == null ? DefaultPlayerSkin.get(member.playerId()) : info.getSkin();
    }

    /**
     * Pixel position in GUI coordinates as returned by project.
     */
    private record ScreenPoint(int x, int y) {
    }
}
