/*
 * Mixin-generated invoker that lets code call a shared-flag setter on a class_1297 instance
 * through a cast.
 */
package dev.garnevel.mixin;

import net.minecraft.class_1297;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Provides an invoker for Entity#setSharedFlag. */
@Mixin(class_1297.class)
public interface EntityAccessor {

    /**
     * The flag index and value pass through unchanged.
     */
    @Invoker("method_5729")
    void garneVel$setSharedFlag(int flag, boolean value);
}
