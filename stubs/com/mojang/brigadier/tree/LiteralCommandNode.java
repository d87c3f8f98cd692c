/* Stand-in for Brigadier's LiteralCommandNode (stubs/): a fixed word of a command. */
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;

import java.util.Map;
import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
        super(command, requirement);
        this.literal = literal;
    }

    @Override
    public String getName() {
        return literal;
    }

    /** Matches only the whole word: followed by a space or the end of the input. */
    @Override
    public boolean parse(StringReader reader, Map<String, Object> arguments) {
        String input = reader.getString();
        int start = reader.getCursor();
        int end = start + literal.length();
        if (input.startsWith(literal, start) && (end == input.length() || input.charAt(end) == ' ')) {
            reader.setCursor(end);
            return true;
        }
        return false;
    }
}
