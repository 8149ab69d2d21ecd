// Stand-in for Minecraft's scoreboard teams: team lookup by name and by member, membership changes, and a JSON save.
package net.minecraft.world.scores;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import net.minecraft.network.chat.Component;

public class Scoreboard {
    private final Map<String, PlayerTeam> teams = new LinkedHashMap<>();
    private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();

    public PlayerTeam getPlayerTeam(String teamName) {
        return teams.get(teamName);
    }

    public PlayerTeam getPlayersTeam(String playerName) {
        return teamsByPlayer.get(playerName);
    }

    public Collection<PlayerTeam> getPlayerTeams() {
        return teams.values();
    }

    public PlayerTeam addPlayerTeam(String teamName) {
        if (teams.containsKey(teamName)) {
            throw new IllegalArgumentException("A team named '" + teamName + "' already exists");
        }
        PlayerTeam team = new PlayerTeam(teamName);
        teams.put(teamName, team);
        return team;
    }

    public void removePlayerTeam(PlayerTeam team) {
        teams.remove(team.getName());
        for (String player : List.copyOf(team.getPlayers())) {
            teamsByPlayer.remove(player);
        }
        team.getPlayers().clear();
    }

    /** Moves the player onto the team, leaving any previous team first. */
    public boolean addPlayerToTeam(String playerName, PlayerTeam team) {
        PlayerTeam current = getPlayersTeam(playerName);
        if (current == team) {
            return false;
        }
        if (current != null) {
            removePlayerFromTeam(playerName, current);
        }
        teamsByPlayer.put(playerName, team);
        team.getPlayers().add(playerName);
        return true;
    }

    /** Takes the player off the given team; throws if they are not on it, as vanilla does. */
    public void removePlayerFromTeam(String playerName, PlayerTeam team) {
        if (getPlayersTeam(playerName) != team) {
            throw new IllegalStateException("Player is either on another team or not on any team. Cannot remove from team '" + team.getName() + "'.");
        }
        teamsByPlayer.remove(playerName);
        team.getPlayers().remove(playerName);
    }

    /** Takes the player off whatever team they are on; returns whether they had one. */
    public boolean removePlayerFromTeam(String playerName) {
        PlayerTeam current = getPlayersTeam(playerName);
        if (current == null) {
            return false;
        }
        removePlayerFromTeam(playerName, current);
        return true;
    }

    private record StoredTeam(String name, String displayName, boolean friendlyFire, List<String> players) {
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Writes every team (display name as plain text) to the file. */
    public void save(Path file) throws IOException {
        List<StoredTeam> stored = new ArrayList<>();
        for (PlayerTeam team : teams.values()) {
            stored.add(new StoredTeam(team.getName(), team.getDisplayName().getString(), team.isAllowFriendlyFire(), List.copyOf(team.getPlayers())));
        }
        Files.createDirectories(file.getParent());
        try (Writer writer = Files.newBufferedWriter(file)) {
            GSON.toJson(stored, writer);
        }
    }

    /** Reads the teams saved by save(); a missing file means no teams. */
    public void load(Path file) throws IOException {
        if (!Files.exists(file)) {
            return;
        }
        List<StoredTeam> stored;
        try (Reader reader = Files.newBufferedReader(file)) {
            stored = GSON.fromJson(reader, new TypeToken<List<StoredTeam>>() { }.getType());
        }
        for (StoredTeam entry : stored == null ? List.<StoredTeam>of() : stored) {
            PlayerTeam team = addPlayerTeam(entry.name());
            team.setDisplayName(Component.literal(entry.displayName()));
            team.setAllowFriendlyFire(entry.friendlyFire());
            entry.players().forEach(player -> addPlayerToTeam(player, team));
        }
    }
}
