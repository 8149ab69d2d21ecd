/*
 * Connects the client side of the party feature to Forge event buses: a key mapping, a client tick
 * handler, an inventory-screen hook, two HUD overlay layers and a living-entity render hook.
 * initialize has to run before key mappings and overlay layers are registered, because those
 * events reach only the listeners added beforehand.
 */
package dev.garnevel.client;

import dev.garnevel.network.PartyActionPayload;
import dev.garnevel.network.PartyNetwork;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.resources.Identifier;
import net.minecraftforge.client.event.AddGuiOverlayLayersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.gui.overlay.ForgeLayeredDraw;
import net.minecraftforge.event.TickEvent;

public final class GarneVelClient {
    private static final Identifier HUD_LAYER = Identifier.fromNamespaceAndPath(
            "better_party", "party_hud"
    );
    private static final Identifier LOCATOR_LAYER = Identifier.fromNamespaceAndPath(
            "better_party", "member_locator"
    );
    private static final KeyMapping.Category CATEGORY = KeyMapping.Category.register(
            Identifier.fromNamespaceAndPath("better_party", "party")
    );
    private static final KeyMapping OPEN_PARTY = new KeyMapping(
            "key.better_party.party", 89, CATEGORY
    );

    private GarneVelClient() {}

    public static void initialize() {
        RegisterKeyMappingsEvent.BUS.addListener(GarneVelClient::registerKeys);
        TickEvent.ClientTickEvent.Post.BUS.addListener(GarneVelClient::onClientTick);
        ScreenEvent.Init.Post.BUS.addListener(GarneVelClient::onScreenInit);
        AddGuiOverlayLayersEvent.BUS.addListener(GarneVelClient::registerHudLayer);
        RenderLivingEvent.Pre.BUS.addListener(PartyMemberLocator::outlineHiddenMember);
    }

    private static void registerKeys(RegisterKeyMappingsEvent event) {
        event.register(OPEN_PARTY);
    }

    private static void registerHudLayer(AddGuiOverlayLayersEvent event) {
        // The party HUD sits above the item hotbar, and the locator layer is then placed above
        // HUD_LAYER, so this call has to come before the next one.
        event.getLayeredDraw().addAbove(
                ForgeLayeredDraw.HOTBAR_AND_DECOS,
                HUD_LAYER,
                ForgeLayeredDraw.ITEM_HOTBAR,
                PartyHud::render
        );
        event.getLayeredDraw().addAbove(
                ForgeLayeredDraw.HOTBAR_AND_DECOS,
                LOCATOR_LAYER,
                HUD_LAYER,
                PartyMemberLocator::renderMarkers
        );
    }

    private static void onClientTick(TickEvent.ClientTickEvent.Post event) {
        // Drains every click queued since the last tick, but acts on a press only when a player
        // exists and no screen is open.
        while (OPEN_PARTY.consumeClick()) {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.player != null && minecraft.gui.screen() == null) {
                // Asks the server to resync party state, passing an empty argument, before opening
                // the party screen.
                PartyNetwork.sendToServer(new PartyActionPayload(
                        PartyActionPayload.Action.REQUEST_SYNC, ""
                ));
                minecraft.gui.setScreen(new PartyScreen());
            }
        }
    }

    private static void onScreenInit(ScreenEvent.Init.Post event) {
        if (event.getScreen() instanceof InventoryScreen inventory) {
            // The button-settings screen is itself an InventoryScreen, so it always gets the
            // button, in editing mode, even when the user setting hides the button on the normal
            // inventory.
            boolean editing = inventory instanceof PartyInventoryButtonSettingsScreen;
            if (editing || PartyHudSettings.showInventoryButton()) {
                event.addListener(new PartyInventoryButton(inventory, editing));
            }
        }
    }
}
