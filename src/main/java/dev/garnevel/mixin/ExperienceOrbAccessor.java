/*
 * Lets code overwrite a class_1303 orb's stored value by casting the orb to this interface.
 */
package dev.garnevel.mixin;

import net.minecraft.class_1303;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Writes the experience orb's value field. */
@Mixin(class_1303.class)
public interface ExperienceOrbAccessor {

    /**
     * Mixin generates this setter body.
     */
    @Accessor("field_6159")
    void garneVel$setValue(int value);
}
