// Stand-in for Minecraft's key binding: a named action on a default key (numbered as GLFW does), counting presses until consumed.
package net.minecraft.client;

import net.minecraft.resources.Identifier;

public class KeyMapping {
    /** A group of bindings in the controls list. */
    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }
    }

    private final String name;
    private final int key;
    private final Category category;
    private int clickCount;

    public KeyMapping(String name, int key, Category category) {
        this.name = name;
        this.key = key;
        this.category = category;
    }

    public String getName() {
        return name;
    }

    public int getKey() {
        return key;
    }

    /** Host: one press of the bound key. */
    public void click() {
        clickCount++;
    }

    /** True once per press not yet consumed. */
    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }
}
