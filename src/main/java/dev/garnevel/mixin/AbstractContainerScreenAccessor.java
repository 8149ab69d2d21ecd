package dev.garnevel.mixin;

import net.minecraft.class_465;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the container screen's left edge position. */
@Mixin(class_465.class)
public interface AbstractContainerScreenAccessor {

    /**
     * The target name must match the runtime field name, or Mixin cannot generate this accessor.
     */
    @Accessor("field_2776")
    int garneVel$getLeftPos();
}
