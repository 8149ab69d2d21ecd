// Stand-in for Minecraft's recipe book panel: only the sprites of the recipe book button.
package net.minecraft.client.gui.screens.recipebook;

import net.minecraft.client.gui.components.WidgetSprites;
import net.minecraft.resources.Identifier;

public final class RecipeBookComponent {
    public static final WidgetSprites RECIPE_BUTTON_SPRITES = new WidgetSprites(
            Identifier.fromNamespaceAndPath("minecraft", "recipe_book/button"),
            Identifier.fromNamespaceAndPath("minecraft", "recipe_book/button"),
            Identifier.fromNamespaceAndPath("minecraft", "recipe_book/button_highlighted"),
            Identifier.fromNamespaceAndPath("minecraft", "recipe_book/button_highlighted"));

    private RecipeBookComponent() {
    }
}
