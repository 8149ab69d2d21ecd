package dev.garnevel.mixin;

import dev.garnevel.GarneVel;

import net.minecraft.class_1303;
import net.minecraft.class_1657;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets the party share an orb's experience before vanilla handles the pickup.
 *
 * <p>When the experience was shared, the vanilla pickup is cancelled.</p>
 */
@Mixin(class_1303.class)
abstract class ExperienceOrbMixin {

    /**
     * Runs at HEAD so sharing happens before any vanilla pickup work. The cancellable flag is
     * required for cancel to take effect.
     */
    @Inject(method = "method_5694", at = @At("HEAD"), cancellable = true)
    private void garneVel$shareExperience(class_1657 player, CallbackInfo callback) {
        // Only server-side players share; any other player falls through to the vanilla pickup.
        if (player instanceof class_3222 serverPlayer
                && GarneVel.shareCollectedExperience((class_1303) (Object) this, serverPlayer)) {
            callback.cancel();
        }
    }
}
