// Stand-in for Minecraft's saved data type: id (file name), factory for fresh data and the codec.
package net.minecraft.world.level.saveddata;

import com.mojang.serialization.Codec;
import net.minecraft.resources.Identifier;

import java.util.function.Supplier;

/** The fourth argument (the data fixer type in the game) is accepted and ignored. */
public record SavedDataType<T extends SavedData>(Identifier id, Supplier<T> constructor, Codec<T> codec,
        Object dataFixType) {
}
