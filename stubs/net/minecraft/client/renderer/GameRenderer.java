// Stand-in for Minecraft's world renderer: the main camera and the player-model pass that posts RenderLivingEvent.Pre.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.event.RenderLivingEvent;

public class GameRenderer {
    private final Minecraft minecraft;
    private final Camera mainCamera;

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.mainCamera = new Camera(minecraft);
    }

    public Camera mainCamera() {
        return mainCamera;
    }

    /** Host: builds the render state of every other player in the client level and posts Pre; returns the states drawn (not cancelled). */
    public List<AvatarRenderState> renderPlayers() {
        List<AvatarRenderState> drawn = new ArrayList<>();
        if (minecraft.level == null) {
            return drawn;
        }
        for (Player player : List.copyOf(minecraft.level.players())) {
            if (player == minecraft.player || !(player instanceof AbstractClientPlayer avatar)) {
                continue;
            }
            AvatarRenderState state = new AvatarRenderState();
            state.id = avatar.getId();
            var event = new RenderLivingEvent.Pre<AbstractClientPlayer, AvatarRenderState, Void>(state);
            if (!RenderLivingEvent.Pre.BUS.post(event)) {
                drawn.add(state);
            }
        }
        return drawn;
    }
}
