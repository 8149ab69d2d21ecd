/*
 * Mirrors parties onto vanilla scoreboard teams, one team per party, named from the party id. The
 * sync methods create or update each party's team so that its display name, friendly-fire flag and
 * member list match the party. The query methods report team conflicts, member mismatches and team
 * settings back to the caller. Teams are recognised by name alone, so partyIdFromTeamName inverts
 * teamName. Most operations do nothing or return empty when the bridge is disabled in config.
 */
package dev.garnevel.party;

import dev.garnevel.GarneVelConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

final class VanillaTeamBridge {
    static final String TEAM_PREFIX = "better_party_";

    private final Scoreboard scoreboard;

    VanillaTeamBridge(MinecraftServer server) {
        this(server.getScoreboard(), GarneVelConfig.persistentPartiesEnabled());
    }

    VanillaTeamBridge(Scoreboard scoreboard) {
        this(scoreboard, false);
    }

    /**
     * When persistence is off, every team whose name matches the owned pattern is deleted at
     * construction, so no party teams from earlier runs remain; the single-argument constructor
     * always takes this path.
     */
    VanillaTeamBridge(Scoreboard scoreboard, boolean persistentPartiesEnabled) {
        this.scoreboard = scoreboard;
        if (!persistentPartiesEnabled) {
            removeOwnedTeams();
        }
    }

    /**
     * Reports a conflict when the player is on any team other than the intended party's team,
     * including a team owned by another party; a null intended party makes any current team a
     * conflict.
     */
    Optional<Component> conflictFor(ServerPlayer player, Party intendedParty) {
        if (!GarneVelConfig.vanillaTeamBridgeEnabled()) {
            return Optional.empty();
        }

        PlayerTeam currentTeam = scoreboard().getPlayersTeam(player.getScoreboardName());
        if (currentTeam == null || (intendedParty != null && currentTeam.getName().equals(teamName(intendedParty.id())))) {
            return Optional.empty();
        }

        return Optional.of(Component.translatable("better_party.error.vanilla_team_conflict", currentTeam.getDisplayName()));
    }

    void syncParties(Collection<Party> parties) {
        if (!GarneVelConfig.vanillaTeamBridgeEnabled()) {
            return;
        }

        parties.forEach(this::syncParty);
    }

    /**
     * Members are looked up by last known name. A member with no team, or on a team not owned by
     * this bridge, gets an empty managedPartyId; a member on another party's team gets that
     * party's id.
     */
    List<MemberTeamMismatch> memberTeamMismatches(Party party) {
        if (!GarneVelConfig.vanillaTeamBridgeEnabled()) {
            return List.of();
        }

        String intendedTeamName = teamName(party.id());
        List<MemberTeamMismatch> mismatches = new ArrayList<>();
        for (PartyMember member : party.members()) {
            PlayerTeam currentTeam = scoreboard().getPlayersTeam(member.lastKnownName());
            if (currentTeam == null || !currentTeam.getName().equals(intendedTeamName)) {
                mismatches.add(new MemberTeamMismatch(member, currentTeam == null ? Optional.empty() : partyIdFromTeamName(currentTeam.getName())));
            }
        }
        return List.copyOf(mismatches);
    }

    Optional<TeamSettings> settingsOf(Party party) {
        if (!GarneVelConfig.vanillaTeamBridgeEnabled()) {
            return Optional.empty();
        }

        PlayerTeam team = scoreboard().getPlayerTeam(teamName(party.id()));
        return team == null
            ? Optional.empty()
            : Optional.of(new TeamSettings(team.getDisplayName().getString(), team.isAllowFriendlyFire()));
    }

    Optional<UUID> managedPartyIdOf(ServerPlayer player) {
        if (!GarneVelConfig.vanillaTeamBridgeEnabled()) {
            return Optional.empty();
        }

        PlayerTeam team = scoreboard().getPlayersTeam(player.getScoreboardName());
        return team == null ? Optional.empty() : partyIdFromTeamName(team.getName());
    }

    /**
     * Display name and friendly fire are written only when they differ from the party's values.
     * Members are added only if they have no team at all; afterwards, any name on the team that is
     * not a current member is removed.
     */
    void syncParty(Party party) {
        if (!GarneVelConfig.vanillaTeamBridgeEnabled()) {
            return;
        }

        PlayerTeam team = getOrCreateTeam(party);
        Component displayName = Component.literal(party.name());
        if (!team.getDisplayName().equals(displayName)) {
            team.setDisplayName(displayName);
        }
        if (team.isAllowFriendlyFire() != party.friendlyFire()) {
            team.setAllowFriendlyFire(party.friendlyFire());
        }

        Set<String> expectedMembers = new HashSet<>();
        for (PartyMember member : party.members()) {
            expectedMembers.add(member.lastKnownName());
            addMemberWithoutReplacingForeignTeam(team, member.lastKnownName());
        }

        // The player collection is copied because removing players from the team changes it during
        // iteration.
        for (String scoreboardName : new ArrayList<>(team.getPlayers())) {
            if (!expectedMembers.contains(scoreboardName)) {
                scoreboard().removePlayerFromTeam(scoreboardName, team);
            }
        }
    }

    /**
     * The player is removed only while actually on this party's team, so a membership on a foreign
     * team is left untouched.
     */
    void removeMember(Party party, String scoreboardName) {
        if (!GarneVelConfig.vanillaTeamBridgeEnabled()) {
            return;
        }

        PlayerTeam partyTeam = scoreboard().getPlayerTeam(teamName(party.id()));
        if (partyTeam != null && scoreboard().getPlayersTeam(scoreboardName) == partyTeam) {
            scoreboard().removePlayerFromTeam(scoreboardName, partyTeam);
        }
    }

    void restoreMember(Party party, String scoreboardName) {
        if (!GarneVelConfig.vanillaTeamBridgeEnabled()) {
            return;
        }

        // Adds the player without the foreign-team check that syncParty applies, creating the
        // party's team first if it is missing.
        scoreboard().addPlayerToTeam(scoreboardName, getOrCreateTeam(party));
    }

    /**
     * On a rename, the old scoreboard name is dropped from the team first; syncParty then adds the
     * current name and removes any other stale names.
     */
    void refreshMemberName(Party party, String previousName, String currentName) {
        if (!previousName.equals(currentName)) {
            removeMember(party, previousName);
        }
        syncParty(party);
    }

    void removeParty(Party party) {
        if (!GarneVelConfig.vanillaTeamBridgeEnabled()) {
            return;
        }

        PlayerTeam team = scoreboard().getPlayerTeam(teamName(party.id()));
        if (team != null) {
            scoreboard().removePlayerTeam(team);
        }
    }

    /**
     * Runs regardless of the config flag. It iterates over a copy because removing a team changes
     * the scoreboard's team collection.
     */
    void removeOwnedTeams() {
        for (PlayerTeam team : new ArrayList<>(scoreboard().getPlayerTeams())) {
            if (isOwnedTeamName(team.getName())) {
                scoreboard().removePlayerTeam(team);
            }
        }
    }

    private PlayerTeam getOrCreateTeam(Party party) {
        String name = teamName(party.id());
        PlayerTeam existing = scoreboard().getPlayerTeam(name);
        return existing != null ? existing : scoreboard().addPlayerTeam(name);
    }

    /**
     * A player already on another team stays there; the player is added only when teamless.
     */
    private void addMemberWithoutReplacingForeignTeam(PlayerTeam partyTeam, String scoreboardName) {
        PlayerTeam currentTeam = scoreboard().getPlayersTeam(scoreboardName);
        if (currentTeam == partyTeam) {
            return;
        }
        if (currentTeam == null) {
            scoreboard().addPlayerToTeam(scoreboardName, partyTeam);
        }
    }

    private Scoreboard scoreboard() {
        return this.scoreboard;
    }

    /**
     * For example, 123e4567-e89b-12d3-a456-426614174000 becomes
     * better_party_123e4567e89b12d3a456426614174000. UUID.toString yields lowercase hex, which
     * isOwnedTeamName requires.
     */
    static String teamName(UUID partyId) {
        return TEAM_PREFIX + partyId.toString().replace("-", "");
    }

    static boolean isOwnedTeamName(String teamName) {
        // The 13-character prefix plus 32 hex digits gives exactly 45 characters.
        if (!teamName.startsWith(TEAM_PREFIX) || teamName.length() != TEAM_PREFIX.length() + 32) {
            return false;
        }
        // The suffix must be a dashless lowercase-hex UUID.
        for (int index = TEAM_PREFIX.length(); index < teamName.length(); index++) {
            char character = teamName.charAt(index);
            if ((character < '0' || character > '9') && (character < 'a' || character > 'f')) {
                return false;
            }
        }
        return true;
    }

    static Optional<UUID> partyIdFromTeamName(String teamName) {
        if (!isOwnedTeamName(teamName)) {
            return Optional.empty();
        }
        String value = teamName.substring(TEAM_PREFIX.length());
        // Reinserts dashes in the 8-4-4-4-12 layout, so the 32-digit suffix parses back into the
        // original UUID.
        return Optional.of(UUID.fromString(
            value.substring(0, 8) + "-"
                + value.substring(8, 12) + "-"
                + value.substring(12, 16) + "-"
                + value.substring(16, 20) + "-"
                + value.substring(20)
        ));
    }

    /**
     * Snapshot of a party team's display text and friendly-fire flag as read from the scoreboard.
     */
    record TeamSettings(String displayName, boolean friendlyFire) {
    }

    /**
     * A member whose current team is not their party's team, with the party id of the team they
     * are on if that team is owned.
     */
    record MemberTeamMismatch(PartyMember member, Optional<UUID> managedPartyId) {
    }
}
