// Stand-in for Minecraft's living entity: health, absorption, armor, status effects and taking damage.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public abstract class LivingEntity extends Entity {
    private float health;
    private float maxHealth = 20.0F;
    private float absorption;
    private int armor;
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new LinkedHashMap<>();

    protected LivingEntity(Level level, UUID uuid) {
        super(level, uuid);
        health = maxHealth;
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(maxHealth, health));
    }

    public float getMaxHealth() {
        return maxHealth;
    }

    public float getAbsorptionAmount() {
        return absorption;
    }

    public void setAbsorptionAmount(float absorption) {
        this.absorption = Math.max(0.0F, absorption);
    }

    public int getArmorValue() {
        return armor;
    }

    public void setArmorValue(int armor) {
        this.armor = Math.max(0, Math.min(20, armor));
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return effects.values();
    }

    /** Adds or replaces the effect of the same type. */
    public void addEffect(MobEffectInstance effect) {
        // Replaces any instance of the same type outright, unlike vanilla, which merges the new
        // instance into the old one and keeps the higher amplifier or longer duration.
        effects.put(effect.getEffect(), effect);
    }

    /**
     * Posts LivingHurtEvent; a cancelled event deals no damage. Otherwise the amount is taken from absorption first, then from health.
     */
    public boolean hurt(DamageSource source, float amount) {
        if (isRemoved() || isDeadOrDying()) {
            return false;
        }
        LivingHurtEvent event = new LivingHurtEvent(this, source, amount);
        if (LivingHurtEvent.BUS.post(event) || event.getAmount() <= 0.0F) {
            return false;
        }
        float damage = event.getAmount();
        // Armor and resistance never lower the damage in this stub, unlike vanilla, which reduces
        // the amount for armor before absorption takes its share.
        float absorbed = Math.min(absorption, damage);
        absorption -= absorbed;
        setHealth(health - (damage - absorbed));
        return true;
    }

    /** One tick: effects run down and expired ones are dropped. */
    @Override
    public void tick() {
        super.tick();
        List<Holder<MobEffect>> expired = new ArrayList<>();
        effects.forEach((type, effect) -> {
            if (!effect.tick()) {
                expired.add(type);
            }
        });
        expired.forEach(effects::remove);
    }
}
