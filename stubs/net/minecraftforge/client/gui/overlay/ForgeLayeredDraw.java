// Stand-in for Forge's HUD layer stacks: named layers drawn in order; mods insert theirs above a named layer.
package net.minecraftforge.client.gui.overlay;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public class ForgeLayeredDraw {
    public interface Layer {
        void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker);
    }

    private record Entry(Identifier name, Layer layer) {
    }

    public static final Identifier HOTBAR_AND_DECOS = Identifier.fromNamespaceAndPath("minecraft", "hotbar_and_decos");
    public static final Identifier ITEM_HOTBAR = Identifier.fromNamespaceAndPath("minecraft", "item_hotbar");

    private final Map<Identifier, List<Entry>> stacks = new LinkedHashMap<>();

    /** Host: the vanilla HUD, whose hotbar-and-decorations stack starts with the item hotbar. */
    public ForgeLayeredDraw(Layer itemHotbar) {
        stacks.put(HOTBAR_AND_DECOS, new ArrayList<>(List.of(new Entry(ITEM_HOTBAR, itemHotbar))));
    }

    /** Inserts the layer right above {@code above} in the given stack; unknown stack/anchor or a taken name throws. */
    public ForgeLayeredDraw addAbove(Identifier stack, Identifier name, Identifier above, Layer layer) {
        List<Entry> entries = stacks.get(stack);
        if (entries == null) {
            throw new IllegalArgumentException("Unknown layer stack " + stack);
        }
        if (names().contains(name)) {
            throw new IllegalArgumentException("Layer " + name + " is already registered");
        }
        for (int index = 0; index < entries.size(); index++) {
            if (entries.get(index).name().equals(above)) {
                entries.add(index + 1, new Entry(name, layer));
                return this;
            }
        }
        throw new IllegalArgumentException("Layer " + above + " is not in stack " + stack);
    }

    /** Host: every layer name in drawing order. */
    public List<Identifier> names() {
        return stacks.values().stream().flatMap(List::stream).map(Entry::name).toList();
    }

    /** Host: draws every layer in order. */
    public void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        stacks.values().forEach(entries -> List.copyOf(entries).forEach(entry -> entry.layer().render(graphics, deltaTracker)));
    }

    /** Host: draws one named layer; false when there is none. */
    public boolean render(Identifier name, GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        for (List<Entry> entries : stacks.values()) {
            for (Entry entry : entries) {
                if (entry.name().equals(name)) {
                    entry.layer().render(graphics, deltaTracker);
                    return true;
                }
            }
        }
        return false;
    }
}
