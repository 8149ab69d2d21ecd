// Stand-in for Brigadier's string arguments: a single word, or the whole rest of the line.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    /** One word of letters, digits and _ - . + */
    public static StringArgumentType word() {
        return new StringArgumentType(false);
    }

    /** Everything that is left on the line, spaces included. */
    public static StringArgumentType greedyString() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String value = greedy ? reader.readRemaining() : readWord(reader);
        // An empty value throws here and puts the cursor back. Brigadier's own `parse` returns the
        // empty string for both word and greedy arguments.
        if (value.isEmpty()) {
            reader.setCursor(start);
            throw new CommandSyntaxException(greedy ? "Expected text" : "Expected a word");
        }
        return value;
    }

    private static String readWord(StringReader reader) {
        StringBuilder word = new StringBuilder();
        while (reader.canRead() && allowedInWord(reader.peek())) {
            word.append(reader.peek());
            reader.skip();
        }
        return word.toString();
    }

    private static boolean allowedInWord(char c) {
        return (c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
                || c == '_' || c == '-' || c == '.' || c == '+';
    }
}
