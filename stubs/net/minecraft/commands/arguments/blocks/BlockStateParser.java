/*
 * Stand-in for Minecraft 1.20.1's BlockStateParser (stubs/): block states as text, e.g.
 * minecraft:oak_stairs[facing=east,half=bottom]. Properties not named take the block's default
 * state's values; block entity data ({...}) is not read.
 */
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockStateParser {
    public record BlockResult(BlockState f_234748_) {
    }

    /** parseForBlock: the whole input must be one block state. */
    public static BlockResult m_245437_(HolderLookup<Block> blocks, String input, boolean allowNbt)
            throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        int start = reader.getCursor();
        while (reader.canRead() && isIdChar(reader.peek())) {
            reader.skip();
        }
        String id = input.substring(start, reader.getCursor());
        if (id.isEmpty()) {
            throw new CommandSyntaxException("Expected a block id", input, start);
        }
        Optional<Block> found = blocks.get(ResourceKey.m_135785_(Registries.f_256747_, new ResourceLocation(id)))
                .map(Holder::m_203334_);
        if (found.isEmpty()) {
            throw new CommandSyntaxException("Unknown block type '" + id + "'", input, start);
        }
        Block block = found.get();
        Map<String, String> given = new LinkedHashMap<>();
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            skipSpaces(reader);
            while (reader.canRead() && reader.peek() != ']') {
                int at = reader.getCursor();
                String name = readWord(reader);
                skipSpaces(reader);
                if (!reader.canRead() || reader.peek() != '=') {
                    throw new CommandSyntaxException("Expected '=' after property " + name, input, reader.getCursor());
                }
                reader.skip();
                skipSpaces(reader);
                String value = readWord(reader);
                if (name.isEmpty() || value.isEmpty()) {
                    throw new CommandSyntaxException("Expected property=value", input, at);
                }
                if (given.put(name, value) != null) {
                    throw new CommandSyntaxException("Property " + name + " is given twice", input, at);
                }
                skipSpaces(reader);
                if (reader.canRead() && reader.peek() == ',') {
                    reader.skip();
                    skipSpaces(reader);
                }
            }
            if (!reader.canRead()) {
                throw new CommandSyntaxException("Expected ']' to close the properties", input, reader.getCursor());
            }
            reader.skip();
        }
        // With allowNbt true, the real parser reads the {...} block entity data; this stub throws
        // in either case, and allowNbt only changes the message.
        if (reader.canRead() && reader.peek() == '{') {
            throw new CommandSyntaxException(allowNbt ? "Block entity data is not read here" : "Block entity data is not allowed here",
                    input, reader.getCursor());
        }
        if (reader.canRead()) {
            throw new CommandSyntaxException("Unexpected text after the block state", input, reader.getCursor());
        }
        return new BlockResult(find(block, id, given, input));
    }

    /** The state among the block's states whose values are the default's with the given ones applied. */
    private static BlockState find(Block block, String id, Map<String, String> given, String input)
            throws CommandSyntaxException {
        Map<String, String> wanted = values(block.m_49966_());
        for (Map.Entry<String, String> entry : given.entrySet()) {
            if (!wanted.containsKey(entry.getKey())) {
                // Unknown properties and unmatched values are reported at cursor 0 of the input,
                // unlike the real parser, which reports the position of the property at fault.
                throw new CommandSyntaxException("Block " + id + " has no property '" + entry.getKey() + "'", input, 0);
            }
            wanted.put(entry.getKey(), entry.getValue());
        }
        for (BlockState state : block.m_49965_().m_61056_()) {
            if (values(state).equals(wanted)) {
                return state;
            }
        }
        throw new CommandSyntaxException("Block " + id + " has no state " + given, input, 0);
    }

    /** toString(BlockState): the block's id and its property values, by property name. */
    public static String m_116769_(BlockState state) {
        StringBuilder out = new StringBuilder(String.valueOf(BuiltInRegistries.f_256975_.m_7981_(state.m_60734_())));
        Map<String, String> values = values(state);
        if (!values.isEmpty()) {
            List<String> parts = new ArrayList<>();
            values.forEach((name, value) -> parts.add(name + "=" + value));
            out.append('[').append(String.join(",", parts)).append(']');
        }
        return out.toString();
    }

    /** The state's property values as text, sorted by property name. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Map<String, String> values(BlockState state) {
        List<Map.Entry<Property<?>, Comparable<?>>> entries = new ArrayList<>(state.m_61148_().entrySet());
        entries.sort(Comparator.comparing(e -> e.getKey().m_61708_()));
        Map<String, String> out = new LinkedHashMap<>();
        for (Map.Entry<Property<?>, Comparable<?>> e : entries) {
            out.put(e.getKey().m_61708_(), ((Property) e.getKey()).m_6940_((Comparable) e.getValue()));
        }
        return out;
    }

    private static boolean isIdChar(char c) {
        return c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '-' || c == '.' || c == ':' || c == '/';
    }

    private static String readWord(StringReader reader) {
        int start = reader.getCursor();
        while (reader.canRead() && (Character.isLetterOrDigit(reader.peek()) || reader.peek() == '_'
                || reader.peek() == '-' || reader.peek() == '.' || reader.peek() == '+')) {
            reader.skip();
        }
        return reader.getString().substring(start, reader.getCursor());
    }

    /**
     * Only the plain space character is skipped here, whereas Brigadier's skipWhitespace, which
     * the real parser uses, skips any character that Character.isWhitespace accepts.
     */
    private static void skipSpaces(StringReader reader) {
        while (reader.canRead() && reader.peek() == ' ') {
            reader.skip();
        }
    }
}
