// Stand-in for Minecraft's registry holder: a reference to one registered value.
package net.minecraft.core;

public interface Holder<T> {
    T value();
}
