/*
 * Registers the /party command tree and the /p chat shortcut with Brigadier, and turns each
 * subcommand into a call on the server's PartyManager. Each handler needs a player source, because
 * getPlayerOrException throws for any other sender. The invite handlers also pass the current
 * server tick count, and handlers report the returned Result through respond, green on success and
 * red otherwise. Leave, kick and disband go through syncingMembers, which records the party's
 * member ids before the change and resyncs those still online afterwards. Status builds its own
 * summary from party data, and every handler returns 1.
 */
package dev.garnevel.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.garnevel.GarneVelConfig;
import dev.garnevel.network.PartyNetwork;
import dev.garnevel.party.Party;
import dev.garnevel.party.PartyManager;
import dev.garnevel.party.PartyMember;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class PartyCommands {
    private PartyCommands() {
    }

    /**
     * Bare /party shows the status summary. invite needs a resolved online player through
     * EntityArgument, while kick, promote and demote take one word with no spaces and pass it to
     * the manager as raw text.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("party")
                .executes(PartyCommands::status)
                .then(Commands.literal("invite")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> invite(ctx, EntityArgument.getPlayer(ctx, "player")))))
                .then(Commands.literal("accept").executes(PartyCommands::accept))
                .then(Commands.literal("deny").executes(PartyCommands::deny))
                .then(Commands.literal("leave").executes(PartyCommands::leave))
                .then(Commands.literal("kick")
                        .then(Commands.argument("player", StringArgumentType.word())
                                .executes(PartyCommands::kick)))
                .then(Commands.literal("promote")
                        .then(Commands.argument("player", StringArgumentType.word())
                                .executes(PartyCommands::promote)))
                .then(Commands.literal("demote")
                        .then(Commands.argument("player", StringArgumentType.word())
                                .executes(PartyCommands::demote)))
                .then(Commands.literal("pvp").executes(PartyCommands::togglePvp))
                .then(Commands.literal("xp").executes(PartyCommands::toggleXp))
                .then(Commands.literal("disband").executes(PartyCommands::disband)));

        // greedyString takes the rest of the line, spaces included, as the message.
        dispatcher.register(Commands.literal("p")
                .then(Commands.argument("message", StringArgumentType.greedyString())
                        .executes(PartyCommands::partyChat)));
    }

    /**
     * The current tick count goes to the manager with the invite, as it does for accept and deny.
     */
    private static int invite(CommandContext<CommandSourceStack> ctx, ServerPlayer target) throws CommandSyntaxException {
        ServerPlayer sender = ctx.getSource().getPlayerOrException();
        PartyManager.Result result = PartyManager.forServer(ctx.getSource().getServer())
                .invite(sender, target, ctx.getSource().getServer().getTickCount());
        respond(ctx, result);
        return 1;
    }

    private static int accept(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        respond(ctx, PartyManager.forServer(ctx.getSource().getServer()).acceptInvite(player, ctx.getSource().getServer().getTickCount()));
        return 1;
    }

    private static int deny(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        respond(ctx, PartyManager.forServer(ctx.getSource().getServer())
                .denyInvite(ctx.getSource().getPlayerOrException(), ctx.getSource().getServer().getTickCount()));
        return 1;
    }

    private static int leave(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Routed through syncingMembers so the leaving player is resynced after dropping out of
        // the party.
        return syncingMembers(ctx, player -> PartyManager.forServer(ctx.getSource().getServer()).leave(player));
    }

    private static int kick(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // The kicked player was in the member list taken before the change, so they also get a
        // fresh snapshot.
        return syncingMembers(ctx, player -> PartyManager.forServer(ctx.getSource().getServer())
                .kick(player, StringArgumentType.getString(ctx, "player")));
    }

    private static int promote(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        respond(ctx, PartyManager.forServer(ctx.getSource().getServer())
                .promote(ctx.getSource().getPlayerOrException(), StringArgumentType.getString(ctx, "player")));
        return 1;
    }

    private static int demote(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        respond(ctx, PartyManager.forServer(ctx.getSource().getServer())
                .demote(ctx.getSource().getPlayerOrException(), StringArgumentType.getString(ctx, "player")));
        return 1;
    }

    private static int togglePvp(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        respond(ctx, PartyManager.forServer(ctx.getSource().getServer())
                .toggleFriendlyFire(ctx.getSource().getPlayerOrException()));
        return 1;
    }

    private static int toggleXp(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        respond(ctx, PartyManager.forServer(ctx.getSource().getServer())
                .toggleExperience(ctx.getSource().getPlayerOrException()));
        return 1;
    }

    private static int disband(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        return syncingMembers(ctx, player -> PartyManager.forServer(ctx.getSource().getServer()).disband(player));
    }

    /**
     * The caller's party members are collected before the change. Players who leave, are kicked or
     * see the party disbanded still get a snapshot of their new state, which the live sync, reaching
     * only members and invitees, would not send them.
     */
    private static int syncingMembers(CommandContext<CommandSourceStack> ctx, Function<ServerPlayer, PartyManager.Result> change)
            throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        MinecraftServer server = ctx.getSource().getServer();
        // With no party the list is empty, so only the reply is sent and nobody is resynced.
        List<UUID> members = PartyManager.forServer(server).partyOf(player.getUUID())
                .map(party -> party.members().stream().map(PartyMember::playerId).toList()).orElse(List.of());
        respond(ctx, change.apply(player));
        // This runs even when the change failed, and it includes the caller if they were a member;
        // ids whose player is offline give null from getPlayer and are skipped.
        for (UUID memberId : members) {
            ServerPlayer online = server.getPlayerList().getPlayer(memberId);
            if (online != null) {
                PartyNetwork.syncState(online);
            }
        }
        return 1;
    }

    /**
     * Nothing is sent through respond here; any feedback is left to sendPartyChat.
     */
    private static int partyChat(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        PartyManager.forServer(ctx.getSource().getServer())
                .sendPartyChat(player, StringArgumentType.getString(ctx, "message"));
        return 1;
    }

    private static int status(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        // A player with no party gets the hint message instead of a summary.
        Party party = PartyManager.forServer(ctx.getSource().getServer()).partyOf(player.getUUID()).orElse(null);
        if (party == null) {
            ctx.getSource().sendSuccess(() -> PartyManager.prefix().append(Component.translatable("better_party.command.not_in_party_hint")), false);
            return 1;
        }

        MutableComponent status = Component.translatable(
                "better_party.command.status_header",
                party.name(),
                party.size(),
                party.memberLimit()
        ).withStyle(ChatFormatting.GOLD);
        // The flag puts a separator only between entries, so three members give two " · "
        // separators and none before the first.
        boolean anyMemberListed = false;
        for (PartyMember member : party.members()) {
            if (anyMemberListed) {
                status.append(Component.literal(" · ").withStyle(ChatFormatting.DARK_GRAY));
            }
            status.append(Component.translatable(
                    "better_party.command.status_member",
                    member.lastKnownName(),
                    Component.translatable("better_party.role." + member.role().name().toLowerCase(Locale.ROOT))
            ).withStyle(member.role().color()));
            anyMemberListed = true;
        }
        // XP shows as on only when the config allows sharing and the party has it enabled, so the
        // display can differ from the party's stored flag.
        status.append(Component.translatable(
                "better_party.command.status_settings",
                Component.translatable(party.friendlyFire() ? "better_party.common.on" : "better_party.common.off"),
                Component.translatable(GarneVelConfig.xpSharingAllowed() && party.shareExperience()
                        ? "better_party.common.on" : "better_party.common.off"),
                Component.translatable("better_party.access." + party.access().name().toLowerCase(Locale.ROOT)),
                Component.translatable(party.memberLocatorEnabled() ? "better_party.common.on" : "better_party.common.off")
        ).withStyle(ChatFormatting.GRAY));

        // The false argument keeps the reply from being broadcast to operators; only the caller
        // sees it.
        ctx.getSource().sendSuccess(() -> PartyManager.prefix().append(status), false);
        return 1;
    }

    private static void respond(CommandContext<CommandSourceStack> ctx, PartyManager.Result result) {
        // The message is copied before styling, so the component held by the Result is not
        // restyled.
        ctx.getSource().sendSuccess(() -> PartyManager.prefix().append(result.message().copy()
                .withStyle(result.success() ? ChatFormatting.GREEN : ChatFormatting.RED)), false);
    }
}
