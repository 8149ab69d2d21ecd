// Stand-in for Brigadier's command error: a typed line that does not parse, or a command that refuses to run.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message, null, false, false);
    }
}
