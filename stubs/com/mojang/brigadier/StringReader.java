/* Stand-in for Brigadier's StringReader (stubs/): a cursor over a command line. */
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public StringReader(StringReader other) {
        this.string = other.string;
        this.cursor = other.cursor;
    }

    public String getString() {
        return string;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public boolean canRead() {
        return cursor < string.length();
    }

    public char peek() {
        return string.charAt(cursor);
    }

    public void skip() {
        cursor++;
    }

    /** A decimal integer, with an optional leading minus. */
    public int readInt() throws CommandSyntaxException {
        int start = cursor;
        while (canRead() && (Character.isDigit(peek()) || peek() == '-' || peek() == '.')) {
            cursor++;
        }
        String number = string.substring(start, cursor);
        if (number.isEmpty()) {
            // The wording differs from Brigadier's own reader, whose messages are "Expected
            // integer" here and "Invalid integer '…'" for a number that does not parse.
            throw new CommandSyntaxException("Expected an integer", string, start);
        }
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException e) {
            cursor = start;
            throw new CommandSyntaxException("Not a valid integer: '" + number + "'", string, start);
        }
    }
}
