// Stand-in for Minecraft's client: local player, client level, GUI, font, camera, connection, task queue, key bindings and the client tick.
package net.minecraft.client;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.event.AddGuiOverlayLayersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.TickEvent;

public class Minecraft {
    private static Minecraft instance;

    public final File gameDirectory;
    public final Font font = new Font();
    public final Gui gui;
    public final GameRenderer gameRenderer;
    public LocalPlayer player;
    public ClientLevel level;
    private ClientPacketListener connection;
    private MinecraftServer server;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final List<KeyMapping> keyMappings = new ArrayList<>();
    private int guiWidth = 640;
    private int guiHeight = 360;
    private double mouseX = -1;
    private double mouseY = -1;

    private Minecraft(Path gameDirectory) {
        this.gameDirectory = gameDirectory.toFile();
        this.gui = new Gui(this);
        this.gameRenderer = new GameRenderer(this);
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    /** Runs the task on the client thread at the end of the next client tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    // ---- host side ----

    /** Host: the client, running in the given folder (config/ lives under it). */
    public static Minecraft create(Path gameDirectory) {
        instance = new Minecraft(gameDirectory);
        return instance;
    }

    /** Host: client start after the mods are constructed: key bindings, then HUD layers. */
    public void postClientSetupEvents() {
        RegisterKeyMappingsEvent.BUS.post(new RegisterKeyMappingsEvent(keyMappings::add));
        AddGuiOverlayLayersEvent.BUS.post(new AddGuiOverlayLayersEvent(gui.layers));
    }

    /** Host: joins the server as the given (already logged-in) player. */
    public void connect(MinecraftServer server, UUID playerId) {
        disconnect();
        this.server = server;
        this.connection = new ClientPacketListener();
        ServerPlayer self = server.getPlayerList().getPlayer(playerId);
        level = new ClientLevel(self.level().dimension());
        player = new LocalPlayer(level, self.getGameProfile());
        level.addClientPlayer(player);
        syncWorld();
    }

    /** Host: leaves the world; any screen is closed. */
    public void disconnect() {
        gui.setScreen(null);
        player = null;
        level = null;
        connection = null;
        server = null;
    }

    /** Host: brings the client level, player copies and player list in step with the server. */
    public void syncWorld() {
        if (server == null || player == null) {
            return;
        }
        ServerPlayer self = server.getPlayerList().getPlayer(player.getUUID());
        if (self == null) {
            disconnect();
            return;
        }
        if (!level.dimension().equals(self.level().dimension())) {
            level = new ClientLevel(self.level().dimension());
            player.teleportTo(level, self.getX(), self.getY(), self.getZ());
            level.addClientPlayer(player);
        }
        level.syncFrom(self.level(), server.getPlayerList().getPlayers());
        connection.updatePlayers(server.getPlayerList().getPlayers().stream().map(Player::getGameProfile).toList());
    }

    /** Host: one client tick: sync, ClientTickEvent.Post, the screen's tick, then queued tasks. */
    public void tick() {
        syncWorld();
        TickEvent.ClientTickEvent.Post.BUS.post(new TickEvent.ClientTickEvent.Post());
        if (gui.screen() != null) {
            gui.screen().tick();
        }
        for (int pending = tasks.size(); pending > 0; pending--) {
            Runnable task = tasks.poll();
            if (task == null) {
                break;
            }
            task.run();
        }
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    /** Host: new GUI size; an open screen is laid out again. */
    public void resize(int width, int height) {
        guiWidth = width;
        guiHeight = height;
        if (gui.screen() != null) {
            gui.screen().init(this, width, height);
        }
    }

    /** Host: the registered binding with that name, or null. */
    public KeyMapping keyMapping(String name) {
        return keyMappings.stream().filter(mapping -> mapping.getName().equals(name)).findFirst().orElse(null);
    }

    /** Host: a key press; goes to the open screen, otherwise clicks the bindings on that key. */
    public boolean pressKey(int key, int modifiers) {
        Screen screen = gui.screen();
        if (screen != null) {
            return screen.keyPressed(new KeyEvent(key, modifiers));
        }
        boolean bound = false;
        for (KeyMapping mapping : keyMappings) {
            if (mapping.getKey() == key) {
                mapping.click();
                bound = true;
            }
        }
        return bound;
    }

    /** Host: types the characters into the open screen (its focused widget). */
    public void typeText(String text) {
        for (char character : text.toCharArray()) {
            if (gui.screen() != null) {
                gui.screen().charTyped(character);
            }
        }
    }

    /** Host: draws the open screen with the mouse where it last was; null when no screen is open. */
    public GuiGraphicsExtractor renderScreen() {
        Screen screen = gui.screen();
        if (screen == null) {
            return null;
        }
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(guiWidth, guiHeight);
        screen.extractRenderState(graphics, (int) Math.floor(mouseX), (int) Math.floor(mouseY), 0.0F);
        return graphics;
    }

    /** Host: draws the named HUD layers (all of them when none is given) after syncing the world. */
    public GuiGraphicsExtractor renderHud(Identifier... names) {
        syncWorld();
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(guiWidth, guiHeight);
        DeltaTracker delta = new DeltaTracker(0.0F);
        if (names.length == 0) {
            gui.layers.render(graphics, delta);
        }
        for (Identifier name : names) {
            if (!gui.layers.render(name, graphics, delta)) {
                throw new IllegalArgumentException("No HUD layer " + name);
            }
        }
        return graphics;
    }

    /** Host: the open screen's widgets in the order they were added. */
    public List<AbstractWidget> widgets() {
        Screen screen = gui.screen();
        return screen == null ? List.of() : screen.children().stream()
                .filter(AbstractWidget.class::isInstance).map(AbstractWidget.class::cast).toList();
    }

    /** Host: "#N" (index in widgets()), else the first widget whose label equals, then contains, the text (any case). */
    public AbstractWidget findWidget(String query) {
        List<AbstractWidget> widgets = widgets();
        if (query.startsWith("#")) {
            int index = Integer.parseInt(query.substring(1));
            return index >= 0 && index < widgets.size() ? widgets.get(index) : null;
        }
        for (AbstractWidget widget : widgets) {
            if (widget.getMessage().getString().equalsIgnoreCase(query)) {
                return widget;
            }
        }
        String lower = query.toLowerCase();
        return widgets.stream().filter(widget -> widget.getMessage().getString().toLowerCase().contains(lower))
                .findFirst().orElse(null);
    }

    /** Host: moves the mouse (GUI pixels). */
    public void moveMouse(double x, double y) {
        mouseX = x;
        mouseY = y;
        if (gui.screen() != null) {
            gui.screen().mouseMoved(x, y);
        }
    }

    /** Host: left click (press and release) in the middle of where the widget was last drawn; false if nothing took it. */
    public boolean click(AbstractWidget widget) {
        renderScreen();
        int[] box = widget.screenBox();
        if (box == null || !widget.visible) {
            return false;
        }
        return click(box[0] + box[2] / 2.0, box[1] + box[3] / 2.0);
    }

    /** Host: left click (press and release) at a GUI position. */
    public boolean click(double x, double y) {
        moveMouse(x, y);
        Screen screen = gui.screen();
        if (screen == null) {
            return false;
        }
        boolean taken = screen.mouseClicked(mouseEvent(x, y), false);
        if (gui.screen() == screen) {
            screen.mouseReleased(mouseEvent(x, y));
        }
        return taken;
    }

    /** Host: wheel steps at the mouse position (positive = up). */
    public boolean scroll(double amount) {
        return gui.screen() != null && gui.screen().mouseScrolled(mouseX, mouseY, 0.0, amount);
    }

    /** Host: press at (x1, y1), move to (x2, y2) in four steps, release there. */
    public void drag(double x1, double y1, double x2, double y2) {
        Screen screen = gui.screen();
        if (screen == null) {
            return;
        }
        moveMouse(x1, y1);
        screen.mouseClicked(mouseEvent(x1, y1), false);
        double lastX = x1;
        double lastY = y1;
        for (int step = 1; step <= 4 && gui.screen() == screen; step++) {
            double x = x1 + (x2 - x1) * step / 4.0;
            double y = y1 + (y2 - y1) * step / 4.0;
            moveMouse(x, y);
            screen.mouseDragged(mouseEvent(x, y), x - lastX, y - lastY);
            lastX = x;
            lastY = y;
        }
        if (gui.screen() == screen) {
            screen.mouseReleased(mouseEvent(x2, y2));
        }
    }

    private static MouseButtonEvent mouseEvent(double x, double y) {
        return new MouseButtonEvent(x, y, new MouseButtonInfo(0, 0));
    }
}
