// Stand-in for Minecraft's typed registry key (here: a dimension id); equal when the ids are equal.
package net.minecraft.resources;

public record ResourceKey<T>(Identifier identifier) {
    @Override
    public String toString() {
        return "ResourceKey[" + identifier + "]";
    }
}
