// Stand-in for Forge's command registration event: carries the server's command dispatcher.
package net.minecraftforge.event;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraftforge.eventbus.api.bus.EventBus;

/**
 * Only the dispatcher here; Forge's event also gives selection and build context.
 */
public class RegisterCommandsEvent {
    public static final EventBus<RegisterCommandsEvent> BUS = new EventBus<>();

    private final CommandDispatcher<CommandSourceStack> dispatcher;

    public RegisterCommandsEvent(CommandDispatcher<CommandSourceStack> dispatcher) {
        this.dispatcher = dispatcher;
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }
}
