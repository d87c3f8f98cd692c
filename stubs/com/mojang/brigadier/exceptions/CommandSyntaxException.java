/* Stand-in for Brigadier's CommandSyntaxException (stubs/): a parse or command failure, with where in the input it happened. */
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String rawMessage;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.rawMessage = message;
        this.input = input;
        this.cursor = cursor;
    }

    public int getCursor() {
        return cursor;
    }

    /** The message followed by the input up to the failing spot. */
    @Override
    public String getMessage() {
        int at = Math.min(input.length(), cursor);
        return rawMessage + " at position " + at + ": " + input.substring(Math.max(0, at - 10), at) + "<--[HERE]";
    }
}
