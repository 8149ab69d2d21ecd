/*
 * Builds the default party HUD registry from seven member-scoped elements. Each element gets a
 * better_party: id, a translatable label and description, a default size, an option list, a
 * renderer and a tooltip. A renderer draws nothing when the context has no member or no member
 * data, and the health bar also requires the member to be online. The effects element and its
 * tooltip use the same icon grid and the same filtered effect list, so a hovered position maps
 * back to the icon drawn there.
 */
package dev.garnevel.client;

import dev.garnevel.api.v1.client.PartyHudCanvas;
import dev.garnevel.api.v1.client.PartyHudElement;
import dev.garnevel.api.v1.client.PartyHudElementContext;
import dev.garnevel.api.v1.client.PartyHudElementOption;
import dev.garnevel.api.v1.model.PartyMemberValue;
import dev.garnevel.api.v1.model.PartyMemberView;
import dev.garnevel.api.v1.model.PartyStatusEffect;

import java.util.List;

import net.minecraft.network.chat.Component;

/** Built-in party HUD elements. */
public final class BuiltinPartyHudElements {
    private BuiltinPartyHudElements() {}

    /** Creates a new registry containing the built-in elements. */
    public static PartyHudElementRegistry createRegistry() {
        PartyHudElementRegistry registry = new PartyHudElementRegistry();
        add(registry, "name", 100, 10, List.of(),
                (context, canvas) -> context.member().ifPresent(member -> canvas.text(
                        Component.literal(member.name()), 0, 0, member.colorArgb(), true
                )), (context, x, y) -> List.of());
        // Uses the smaller layout side so the head stays square inside a non-square slot; the
        // default 24 by 24 gives a 24-pixel head.
        add(registry, "portrait", 24, 24, List.of(),
                (context, canvas) -> context.member().ifPresent(member -> canvas.playerHead(
                        member.playerId(), 0, 0, Math.min(context.layout().width(), context.layout().height())
                )), (context, x, y) -> List.of());
        // Both the bar and the tooltip require an online member, so an offline member shows an
        // empty slot and no health text.
        add(registry, "health", 100, 9, List.of(),
                (context, canvas) -> context.member().filter(PartyMemberView::online).ifPresent(member ->
                        canvas.bar(0, 0, context.layout().width(), context.layout().height(),
                                member.stats().health(), member.stats().maxHealth(),
                                0xAA220000, 0xFFCC3333)),
                (context, x, y) -> context.member().filter(PartyMemberView::online).map(member -> List.<Component>of(
                        Component.literal(member.stats().health() + " / " + member.stats().maxHealth())
                )).orElse(List.of()));
        // Progress is drawn against a maximum of 1.0, so the value is used as a fraction as it
        // stands.
        add(registry, "experience", 100, 4, List.of(),
                (context, canvas) -> context.memberData().ifPresent(data -> canvas.bar(
                        0, 0, context.layout().width(), context.layout().height(),
                        data.vitals().experienceProgress(), 1.0F, 0xAA112200, 0xFF80DD33
                )), (context, x, y) -> List.of());
        add(registry, "air", 100, 4, List.of(),
                (context, canvas) -> context.memberData().ifPresent(data -> canvas.bar(
                        0, 0, context.layout().width(), context.layout().height(),
                        data.vitals().air(), data.vitals().maxAir(), 0xAA001122, 0xFF55AAFF
                )), (context, x, y) -> List.of());
        // show_hidden defaults to false, which drops effects whose icon is not shown, and
        // show_duration defaults to true.
        add(registry, "effects", 120, 18, List.of(
                new PartyHudElementOption(
                        "show_hidden", label("effects.show_hidden"),
                        PartyMemberValue.bool(false)
                ),
                new PartyHudElementOption(
                        "show_duration", label("effects.show_duration"),
                        PartyMemberValue.bool(true)
                )
        ), BuiltinPartyHudElements::effects, BuiltinPartyHudElements::effectTooltip);
        add(registry, "value_bar", 100, 9, List.of(
                new PartyHudElementOption(
                        "value_key", label("value_bar.value_key"),
                        PartyMemberValue.text("example:mana")
                ),
                new PartyHudElementOption(
                        "maximum_key", label("value_bar.maximum_key"),
                        PartyMemberValue.text("example:max_mana")
                ),
                new PartyHudElementOption(
                        "color", label("value_bar.color"),
                        PartyMemberValue.integer(0xFF55AAFFL)
                )
        ), (context, canvas) -> context.memberData().ifPresent(data -> {
            // The options name keys in the member's custom values; a missing key yields null,
            // which number turns into 0.
            float value = number(data.values().get(context.option("value_key").asText()));
            float maximum = number(data.values().get(context.option("maximum_key").asText()));
            // The color option is held as a long and cast to int, which keeps its low 32 bits, so
            // 0xFF55AAFFL becomes an int with the same bit pattern.
            canvas.bar(
                    0,
                    0,
                    context.layout().width(),
                    context.layout().height(),
                    value,
                    maximum,
                    0xAA111111,
                    (int) context.option("color").asLong()
            );
        }), (context, x, y) -> List.of());
        return registry;
    }

    private static Component label(String key) {
        // Produces keys such as better_party.hud.element.health and, for descriptions,
        // better_party.hud.element.health.description.
        return Component.translatable("better_party.hud.element." + key);
    }

    private static void add(
            PartyHudElementRegistry registry,
            String id,
            int width,
            int height,
            List<PartyHudElementOption> options,
            PartyHudElement.Renderer renderer,
            PartyHudElement.Tooltip tooltip
    ) {
        // Every built-in element is member-scoped, and its id gets the better_party: prefix, so
        // "effects" becomes better_party:effects.
        registry.register(new PartyHudElement(
                "better_party:" + id,
                label(id),
                label(id + ".description"),
                PartyHudElement.Scope.MEMBER,
                width,
                height,
                options,
                renderer,
                tooltip
        ));
    }

    private static float number(PartyMemberValue value) {
        // A missing value and a non-numeric type both read as 0, and integers are widened to
        // float, which can lose precision above 16,777,216.
        if (value == null) {
            return 0.0F;
        }
        return switch (value.type()) {
            case INTEGER -> value.asLong();
            case DECIMAL -> (float) value.asDouble();
            default -> 0.0F;
        };
    }

    private static List<PartyStatusEffect> visibleEffects(PartyHudElementContext context) {
        // Effects without a shown icon are kept only when show_hidden is on, and effects with no
        // ticks left at the current server tick are dropped; both effects and effectTooltip call
        // this, so their indexes agree.
        return context.memberData().stream()
                .flatMap(data -> data.effects().stream())
                .filter(effect -> effect.showIcon() || context.option("show_hidden").asBoolean())
                .filter(effect -> effect.remainingTicks(context.serverTick()) > 0L)
                .toList();
    }

    private static void effects(PartyHudElementContext context, PartyHudCanvas canvas) {
        // Icons are at most 18 pixels and shrink to fit the layout height, and a zero or negative
        // height draws nothing.
        int size = Math.min(18, context.layout().height());
        if (size <= 0) {
            return;
        }
        List<PartyStatusEffect> effects = visibleEffects(context);
        // Each slot is size plus a 2-pixel gap, and an icon is drawn only if its right edge fits;
        // with width 120 and size 18 the stride is 20, index 5 ends at 118 and is drawn, and index
        // 6 would end at 138 and stops the loop.
        for (int index = 0; index < effects.size()
                && (index + 1) * (size + 2) - 2 <= context.layout().width(); index++) {
            PartyStatusEffect effect = effects.get(index);
            int x = index * (size + 2);
            canvas.statusEffectIcon(effect.effectId(), x, 0, size);
            if (context.option("show_duration").asBoolean()) {
                // Seconds are rounded up from ticks at 20 per second, so 21 ticks give (21 + 19) /
                // 20 = 2 and 20 ticks give 1.
                Component duration = Component.literal(effect.infinite()
                        ? "∞"
                        : Long.toString((effect.remainingTicks(context.serverTick()) + 19L) / 20L));
                // Places the text at the bottom of the icon, or at its top when the line is taller
                // than the icon.
                canvas.text(duration, x, Math.max(0, size - canvas.lineHeight()), 0xFFFFFFFF, true);
            }
        }
    }

    private static List<Component> effectTooltip(
            PartyHudElementContext context, double localX, double localY
    ) {
        int size = Math.min(18, context.layout().height());
        // Returns nothing below the icon row or when the cursor is in the 2-pixel gap after a
        // slot; with size 18, localX 19 gives 19 % 20 = 19 and falls in the gap.
        if (size <= 0 || localY >= size || localX % (size + 2) >= size) {
            return List.of();
        }
        // The cast applies to localX before the division, so localX 45.7 becomes 45 and selects
        // slot 45 / 20 = 2.
        int index = (int) localX / (size + 2);
        List<PartyStatusEffect> effects = visibleEffects(context);
        // Mirrors the draw loop's fit test, so no tooltip appears for an effect that was not
        // drawn.
        if (index >= effects.size()
                || (index + 1) * (size + 2) - 2 > context.layout().width()) {
            return List.of();
        }
        PartyStatusEffect effect = effects.get(index);
        // Turns an id such as minecraft:speed into the key effect.minecraft.speed, with any
        // slashes in the path replaced by dots, and shows the level as amplifier plus one.
        String[] id = effect.effectId().split(":", 2);
        return List.of(
                Component.translatable("effect." + id[0] + "." + id[1].replace('/', '.'))
                        .append(" " + (effect.amplifier() + 1)),
                Component.literal(effect.infinite()
                        ? "∞"
                        : ((effect.remainingTicks(context.serverTick()) + 19L) / 20L) + " s")
        );
    }
}
