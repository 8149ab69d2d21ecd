// Stand-in for Minecraft's entity argument: player() reads a player name, getPlayer finds that player online.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public final class EntityArgument implements ArgumentType<EntityArgument.PlayerName> {
    /** The typed name; resolved against the online players only when the command runs. */
    public record PlayerName(String name) {
    }

    private EntityArgument() {
    }

    public static EntityArgument player() {
        return new EntityArgument();
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        String typed = context.getArgument(name, PlayerName.class).name();
        ServerPlayer player = context.getSource().getServer().getPlayerList().getPlayerByName(typed);
        if (player == null) {
            throw new CommandSyntaxException("No player was found");
        }
        return player;
    }

    @Override
    public PlayerName parse(StringReader reader) throws CommandSyntaxException {
        // Reads a single token as a plain name; Minecraft's player argument also accepts selectors
        // such as @p and UUIDs, which this stub treats as names.
        String name = reader.readToken();
        if (name.isEmpty()) {
            throw new CommandSyntaxException("Expected a player name");
        }
        return new PlayerName(name);
    }
}
