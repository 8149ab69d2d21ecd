/*
 * Two hooks inside method_22710 send each outline's color and its alpha argument through
 * PartyMemberLocator, so those values come from the locator instead of vanilla.
 */
package dev.garnevel.mixin;

import dev.garnevel.client.PartyMemberLocator;

import net.minecraft.class_1297;
import net.minecraft.class_761;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Colors party outlines and adjusts their outline alpha. */
@Mixin(class_761.class)
abstract class LevelRendererMixin {

    /**
     * Every method_22861 color lookup in method_22710 is redirected here.
     */
    @Redirect(
            method = "method_22710",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_1297;method_22861()I"))
    private int garneVel$usePartyOutlineColor(class_1297 entity) {
        // The entity is passed along so the locator can pick its color.
        return PartyMemberLocator.outlineColor(entity);
    }

    /**
     * index = 3 targets the fourth int argument of method_23286.
     */
    @ModifyArg(
            method = "method_22710",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_4618;method_23286(IIII)V"),
            index = 3)
    private int garneVel$usePartyOutlineIntensity(int defaultAlpha) {
        // The vanilla alpha is handed in, and whatever the locator returns is used.
        return PartyMemberLocator.takeOutlineAlpha(defaultAlpha);
    }
}
