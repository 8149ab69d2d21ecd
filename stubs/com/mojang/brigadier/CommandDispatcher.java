// Stand-in for Brigadier's dispatcher: a tree of literal/argument nodes; parses a typed line and runs the node it ends on.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final Map<String, LiteralArgumentBuilder<S>> roots = new LinkedHashMap<>();

    /** Adds a top-level command; registering the same name again replaces it. */
    public void register(LiteralArgumentBuilder<S> command) {
        roots.put(command.getLiteral(), command);
    }

    /** Parses {@code input} (no leading slash) and runs the command of the node the line ends on. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Parse parse = new Parse();
        ArgumentBuilder<S, ?> node = walk(new ArrayList<>(roots.values()), reader, parse);
        if (node == null) {
            String reason = parse.error != null ? parse.error : "Unknown or incomplete command";
            throw new CommandSyntaxException(reason + ": " + input.substring(0, parse.furthest) + "<--[HERE]");
        }
        return node.getCommand().run(new CommandContext<>(source, parse.arguments));
    }

    private static final class Parse {
        final Map<String, Object> arguments = new HashMap<>();
        int furthest;
        String error;

        void failAt(int position, String message) {
            if (position >= furthest) {
                furthest = position;
                error = message;
            }
        }
    }

    // Tries the children in turn (fixed words before arguments), each followed by a space and its own
    // children or by the end of the line; backs out of a branch that does not reach a runnable node.
    private ArgumentBuilder<S, ?> walk(List<ArgumentBuilder<S, ?>> children, StringReader reader, Parse parse) {
        int start = reader.getCursor();
        List<ArgumentBuilder<S, ?>> ordered = new ArrayList<>(children);
        ordered.sort(Comparator.comparing(child -> child instanceof LiteralArgumentBuilder ? 0 : 1));
        parse.failAt(start, null);
        for (ArgumentBuilder<S, ?> child : ordered) {
            reader.setCursor(start);
            String argumentName = null;
            if (child instanceof LiteralArgumentBuilder<?> literal) {
                if (!reader.readToken().equals(literal.getLiteral())) {
                    continue;
                }
            } else if (child instanceof RequiredArgumentBuilder<?, ?> argument) {
                Object value;
                try {
                    value = argument.getType().parse(reader);
                } catch (CommandSyntaxException e) {
                    parse.failAt(reader.getCursor(), e.getMessage());
                    continue;
                }
                if (reader.canRead() && reader.peek() != ' ') {
                    parse.failAt(start, "Incorrect argument for command");
                    continue;
                }
                argumentName = argument.getName();
                parse.arguments.put(argumentName, value);
            }
            if (!reader.canRead()) {
                if (child.getCommand() != null) {
                    return child;
                }
                parse.failAt(reader.getCursor(), null);
            } else {
                reader.skip();
                ArgumentBuilder<S, ?> deeper = walk(child.getArguments(), reader, parse);
                if (deeper != null) {
                    return deeper;
                }
            }
            if (argumentName != null) {
                parse.arguments.remove(argumentName);
            }
        }
        reader.setCursor(start);
        return null;
    }
}
