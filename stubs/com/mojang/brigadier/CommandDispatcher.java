/* Stand-in for Brigadier's CommandDispatcher (stubs/): holds a command tree, parses a command line against it and runs the matching command. */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return (LiteralCommandNode<S>) root.getChild(node.getName());
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /**
     * Parses input (no leading slash) word by word down the tree, taking only nodes the source
     * may use, and runs the command of the node where the input ends. Throws when nothing
     * matches: the error of the furthest point the parse reached.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        Failure failure = new Failure();
        Match<S> match = find(root, new StringReader(input), source, new LinkedHashMap<>(), failure);
        if (match == null) {
            throw failure.error != null ? failure.error : new CommandSyntaxException("Unknown command", input, 0);
        }
        return match.command.run(new CommandContext<>(source, input, match.arguments));
    }

    private record Match<S>(Command<S> command, Map<String, Object> arguments) {
    }

    /** Keeps the error from the furthest position reached. */
    private static final class Failure {
        CommandSyntaxException error;

        void offer(CommandSyntaxException e) {
            if (error == null || e.getCursor() > error.getCursor()) {
                error = e;
            }
        }
    }

    private Match<S> find(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments,
                          Failure failure) {
        String input = reader.getString();
        boolean matchedAny = false;
        for (CommandNode<S> child : node.getChildrenInParseOrder()) {
            if (!child.canUse(source)) {
                continue;
            }
            StringReader r = new StringReader(reader);
            Map<String, Object> args = new LinkedHashMap<>(arguments);
            try {
                if (!child.parse(r, args)) {
                    continue;
                }
            } catch (CommandSyntaxException e) {
                failure.offer(e);
                matchedAny = true;
                continue;
            }
            matchedAny = true;
            if (!r.canRead()) {
                if (child.getCommand() != null) {
                    return new Match<>(child.getCommand(), args);
                }
                failure.offer(new CommandSyntaxException("Unknown or incomplete command", input, r.getCursor()));
                continue;
            }
            if (r.peek() != ' ') {
                failure.offer(new CommandSyntaxException("Expected a space to end the argument", input, r.getCursor()));
                continue;
            }
            r.skip();
            Match<S> found = find(child, r, source, args, failure);
            if (found != null) {
                return found;
            }
        }
        if (!matchedAny) {
            failure.offer(new CommandSyntaxException(node == root ? "Unknown command" : "Incorrect argument for command",
                    input, reader.getCursor()));
        }
        return null;
    }
}
