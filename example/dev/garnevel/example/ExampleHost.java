/*
 * Drives the mod without a real game: the constructor clears a fixed list of event buses, builds
 * the client and the mod, and starts a server in the run folder, after which run takes one text
 * command at a time. run splits the line on single spaces, perform dispatches on its first word,
 * and each message goes through print, which both collects it for run's return value and hands it
 * to the out consumer. A RuntimeException from a command becomes a line starting with "! " instead
 * of ending the host. restart replaces the server, while the client and the name chosen as the
 * local player stay for the host's whole life.
 */
package dev.garnevel.example;

import dev.garnevel.GarneVel;
import dev.garnevel.GarneVelConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.client.event.AddGuiOverlayLayersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerXpEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * The example host: plays the game's part for the mod (the server and the local client in one JVM,
 * as in singleplayer) and reads one verb a line from standard input. See the README for the verbs.
 */
public final class ExampleHost {
    /**
     * Amount passed to hurt by the hit command; the damage printed is measured from health before
     * and after, so it can differ from this value.
     */
    private static final float HIT_DAMAGE = 2.0F;

    private final Path runFolder;
    private final Minecraft minecraft;
    /**
     * Holds only the current command's lines: run clears it first and returns a copy, while out
     * receives every line ever printed.
     */
    private final List<String> printed = new ArrayList<>();
    private final Consumer<String> out;
    /**
     * Not final because restart swaps in a new server on the same world folder.
     */
    private MinecraftServer server;
    /**
     * Name of the first player who joined; only that player's login connects the local client, and
     * the value survives restarts.
     */
    private String localName;

    public ExampleHost(Path runFolder, Consumer<String> out) {
        this.runFolder = runFolder;
        this.out = out;
        // A new host starts with no listeners left from an earlier one in the same JVM.
        List.of(RegisterCommandsEvent.BUS, ServerStoppedEvent.BUS, ServerStoppingEvent.BUS,
                PlayerEvent.PlayerLoggedInEvent.BUS, PlayerEvent.PlayerLoggedOutEvent.BUS,
                TickEvent.ServerTickEvent.Post.BUS, LivingHurtEvent.BUS, PlayerXpEvent.PickupXp.BUS,
                RegisterKeyMappingsEvent.BUS, TickEvent.ClientTickEvent.Post.BUS, ScreenEvent.Init.Post.BUS,
                AddGuiOverlayLayersEvent.BUS, RenderLivingEvent.Pre.BUS).forEach(bus -> bus.clear());
        this.minecraft = Minecraft.create(runFolder);
        // The mod is built after the buses are cleared, so any listeners it adds on them are not
        // wiped; it gets runFolder/config as its config folder.
        new GarneVel(new FMLJavaModLoadingContext(GarneVel.MOD_ID, configFolder()));
        minecraft.postClientSetupEvents();
        // The server comes last, after client setup, and startServer also loads the common config
        // before creating it.
        startServer();
    }

    public static void main(String[] args) throws IOException {
        // The run folder is the first argument, or "run" when none is given; every printed line
        // goes straight to standard output.
        ExampleHost host = new ExampleHost(Path.of(args.length > 0 ? args[0] : "run"), System.out::println);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            // Blank lines and lines starting with # are skipped and the rest are stripped, so "
            // tick 5 " runs as "tick 5".
            if (!line.isBlank() && !line.startsWith("#")) {
                host.run(line.strip());
            }
        }
        // Reached at end of input, which stops the current server.
        host.server.stop();
    }

    public MinecraftServer server() {
        return server;
    }

    /** Runs one verb and returns what it printed. */
    public List<String> run(String line) {
        // Cleared first so the returned list holds only this command's output.
        printed.clear();
        try {
            // Splitting on one space means doubled spaces give empty words, so "tick  5" fails on
            // parsing ""; a missing argument raises an index exception that the catch below
            // reports.
            perform(line.split(" "), line);
        } catch (RuntimeException exception) {
            // A bad number or an offline player becomes one line such as "! hit Bob Eve:
            // java.lang.IllegalArgumentException: Bob is not online", and the next command still
            // runs.
            print("! " + line + ": " + exception);
        }
        // A copy, so the caller's list is unaffected when printed is cleared on the next run.
        return List.copyOf(printed);
    }

    private void perform(String[] words, String line) {
        String verb = words[0];
        switch (verb) {
            case "join" -> join(words[1]);
            case "quit" -> server.logout(player(words[1]));
            // Without a count one step runs; "tick 20" runs twenty server ticks and twenty client
            // ticks.
            case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
            case "move" -> move(words);
            case "hit" -> hit(player(words[1]), player(words[2]));
            case "orb" -> orb(player(words[1]), Integer.parseInt(words[2]));
            // With only a player name the entry leaves its team; with a team name too it joins
            // that team.
            case "team" -> team(words[1], words.length > 2 ? words[2] : null);
            case "teams" -> teams();
            case "block" -> blockAt(words);
            case "restart" -> restart();
            case "key" -> {
                // One tick runs right after the click, so whatever reacts to it during a tick has
                // done so before run returns.
                minecraft.keyMapping("key.better_party.party").click();
                tick(1);
            }
            case "screen" -> printScreen();
            // "click " is six characters, so the query is the rest of the line with its spaces
            // kept: "click HUD settings" looks up "HUD settings".
            case "click" -> print(minecraft.click(widget(line.substring(6))) ? "clicked" : "click missed");
            case "type" -> {
                // The widget named by the second word is clicked first so the typed text goes to
                // it.
                minecraft.click(widget(words[1]));
                // The text starts after the first space from index 5 on: in "type name Hello
                // world" that space is at 9, so "Hello world" is typed.
                minecraft.typeText(line.substring(line.indexOf(' ', 5) + 1));
            }
            // The optional second number is 0 when absent.
            case "press" -> minecraft.pressKey(Integer.parseInt(words[1]), words.length > 2 ? Integer.parseInt(words[2]) : 0);
            case "scroll" -> minecraft.scroll(Double.parseDouble(words[1]));
            case "drag" -> minecraft.drag(Double.parseDouble(words[1]), Double.parseDouble(words[2]),
                    Double.parseDouble(words[3]), Double.parseDouble(words[4]));
            case "inventory" -> minecraft.gui.setScreen(new InventoryScreen(minecraft.player));
            case "hud" -> hud();
            default -> {
                // A line like "Alice /party" runs the command as Alice with "/party" and
                // everything after it; the player must be online or player() throws.
                if (words.length > 1 && words[1].startsWith("/")) {
                    server.getCommands().performPrefixedCommand(new CommandSourceStack(server, player(verb)),
                            line.substring(verb.length() + 1));
                } else {
                    print("? unknown verb: " + line);
                }
            }
        }
    }

    private void startServer() {
        // The common config is read again at each start, as Forge picks up an edited file.
        GarneVelConfig.SPEC.load(configFolder().resolve("better_party-common.toml"));
        server = new MinecraftServer(runFolder.resolve("world"));
        // Chat is printed as the player's name in brackets and then the message text, e.g.
        // "[Alice] [Party] ...".
        server.setChatListener((player, message) -> print("[" + player.getName().getString() + "] " + message.getString()));
        server.start();
    }

    private void restart() {
        // The old server stops before a new one opens the same world folder; the client and
        // localName are kept.
        server.stop();
        startServer();
        print("server restarted");
    }

    private void join(String name) {
        // Only the first join ever sets localName; later players exist on the server only.
        if (localName == null) {
            localName = name;
        }
        // The local client is connected before the login event, so what the mod sends then reaches it.
        server.login(name, player -> {
            if (name.equals(localName)) {
                minecraft.connect(server, player.getUUID());
            }
        });
        print(name + " joined");
    }

    private void tick(int count) {
        // Each step ticks the server and then the client, so n steps give n ticks of each.
        for (int index = 0; index < count; index++) {
            server.tick();
            minecraft.tick();
        }
    }

    private void move(String[] words) {
        ServerPlayer player = player(words[1]);
        // An optional sixth word names the dimension; otherwise the player's current dimension
        // path is reused, so only the coordinates change.
        String dimension = words.length > 5 ? words[5] : player.level().dimension().identifier().getPath();
        player.teleportTo(server.level(dimension), Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                Double.parseDouble(words[4]));
        // The client's world is resynced so it reflects the teleport.
        minecraft.syncWorld();
    }

    private void hit(ServerPlayer attacker, ServerPlayer victim) {
        // Health is read first so the printed damage is what was really lost: 20.0 before and 18.0
        // after prints "took 2.0 damage, health 18.0".
        float before = victim.getHealth();
        if (victim.hurt(new DamageSource(attacker), HIT_DAMAGE)) {
            print(victim.getName().getString() + " took " + (before - victim.getHealth()) + " damage, health " + victim.getHealth());
        } else {
            // hurt returned false, which is reported as a cancelled hit.
            print("hit on " + victim.getName().getString() + " cancelled");
        }
    }

    private void orb(ServerPlayer collector, int value) {
        // The orb is created at the collector's position and made to touch them directly, with no
        // tick in between.
        new ExperienceOrb(collector.level(), collector.getX(), collector.getY(), collector.getZ(), value).playerTouch(collector);
        // Every online player is listed afterwards, so a change to anyone besides the collector
        // shows up too.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            print(player.getName().getString() + " xp " + player.totalExperience + " (level " + player.experienceLevel + ")");
        }
    }

    private void team(String name, String teamName) {
        Scoreboard scoreboard = server.getScoreboard();
        if (teamName == null) {
            // The name is a scoreboard entry and need not belong to an online player.
            scoreboard.removePlayerFromTeam(name);
            return;
        }
        PlayerTeam team = scoreboard.getPlayerTeam(teamName);
        // The team is created on first use, so "team Alice red" works with no earlier setup.
        scoreboard.addPlayerToTeam(name, team != null ? team : scoreboard.addPlayerTeam(teamName));
    }

    private void teams() {
        for (PlayerTeam team : server.getScoreboard().getPlayerTeams()) {
            // Prints e.g. "team red (red): Alice, Bob", the members joined by commas.
            print("team " + team.getName() + " (" + team.getDisplayName().getString() + "): " + String.join(", ", team.getPlayers()));
        }
    }

    private void blockAt(String[] words) {
        Player local = minecraft.player;
        // Blocks go into the level of the local client's player, found on the server by UUID; with
        // no local player, or none online under that id, the overworld is used.
        ServerPlayer owner = local == null ? null : server.getPlayerList().getPlayer(local.getUUID());
        (owner != null ? owner.level() : server.overworld())
                .addBlock(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
        minecraft.syncWorld();
    }

    private void printScreen() {
        Screen screen = minecraft.gui.screen();
        if (screen == null) {
            print("no screen");
            return;
        }
        print("screen " + screen.getClass().getSimpleName());
        List<AbstractWidget> widgets = minecraft.widgets();
        for (int index = 0; index < widgets.size(); index++) {
            AbstractWidget widget = widgets.get(index);
            // Widgets are numbered in the order minecraft.widgets() returns them, e.g. "#0 Invite
            // (inactive)" or "#1 Name = \"Amy\"" for an edit box.
            print(String.format(Locale.ROOT, "#%d %s%s%s", index, widget.getMessage().getString(),
                    widget.active ? "" : " (inactive)",
                    widget instanceof EditBox box ? " = \"" + box.getValue() + "\"" : ""));
        }
        // Then each text from rendering the screen, indented by two spaces.
        minecraft.renderScreen().texts().forEach(text -> print("  " + text));
    }

    private void hud() {
        // Only the mod's two layers are rendered; each recorded draw is printed indented.
        GuiGraphicsExtractor graphics = minecraft.renderHud(
                Identifier.fromNamespaceAndPath(GarneVel.MOD_ID, "party_hud"),
                Identifier.fromNamespaceAndPath(GarneVel.MOD_ID, "member_locator"));
        graphics.drawn().forEach(drawn -> print("  " + drawn));
        for (AvatarRenderState state : minecraft.gameRenderer.renderPlayers()) {
            // Only players with a non-zero outline colour are printed, in eight hex digits:
            // 0xFF3366FF prints "#FF3366FF".
            if (state.outlineColor != 0) {
                print(String.format(Locale.ROOT, "outline %s #%08X", ((Player) minecraft.level.getEntity(state.id)).getName().getString(), state.outlineColor));
            }
        }
    }

    private AbstractWidget widget(String query) {
        AbstractWidget widget = minecraft.findWidget(query);
        // A missing widget becomes an IllegalArgumentException, which run reports as a "! " line.
        if (widget == null) {
            throw new IllegalArgumentException("no widget " + query);
        }
        return widget;
    }

    private ServerPlayer player(String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        // An offline name throws here, which run reports as a "! " line.
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private Path configFolder() {
        // Shared by the constructor and startServer so the mod and the config load use the same
        // folder.
        return runFolder.resolve("config");
    }

    private void print(String line) {
        // Kept for run's return value and forwarded at once to out.
        printed.add(line);
        out.accept(line);
    }
}
