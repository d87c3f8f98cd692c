/* Stand-in for Iris/Oculus's ShaderPack (stubs/): a pack read from its shaders/ folder. Its options (#define
   lines in the shader files) with the user's values, its custom textures (customTexture.* in shaders.properties)
   and its block, item and entity ids (block.properties, item.properties, entity.properties). Options are taken
   from every shader file, not only those a program includes; custom textures from files in the pack are not
   stood in, only those named by namespace:path. */
package net.irisshaders.iris.shaderpack;

import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.irisshaders.iris.shaderpack.materialmap.BlockEntry;
import net.irisshaders.iris.shaderpack.materialmap.NamespacedId;
import net.irisshaders.iris.shaderpack.option.OptionSet;
import net.irisshaders.iris.shaderpack.option.ShaderPackOptions;
import net.irisshaders.iris.shaderpack.option.values.OptionValues;
import net.irisshaders.iris.shaderpack.texture.CustomTextureData;

/**
 * Builds every map once, in the constructor, from the pack's files. A #define with a bracketed
 * list of allowed values becomes a value option, and any other #define, commented out or not,
 * becomes a switch. For each name, the first definition met while walking the files wins. A user
 * value is kept only for a name found that way, and a switch accepts only true or false.
 */
public class ShaderPack {
    /** A switch: "#define NAME" (on) or "//#define NAME" (off), with an optional comment. */
    private static final Pattern SWITCH = Pattern.compile("^\\s*(//)?\\s*#define\\s+(\\w+)\\s*(//.*)?$");
    /** A value: "#define NAME value // comment [allowed values]". */
    private static final Pattern VALUE = Pattern.compile("^\\s*#define\\s+(\\w+)\\s+([^\\s/]+)\\s*//.*\\[.*]\\s*$");

    private final ShaderPackOptions shaderPackOptions;
    private final Map<String, CustomTextureData> customTextures = new LinkedHashMap<>();
    private final Int2ObjectMap<List<BlockEntry>> blockProperties = new Int2ObjectLinkedOpenHashMap<>();
    private final Object2IntMap<NamespacedId> itemIds = new Object2IntOpenHashMap<>();
    private final Object2IntMap<NamespacedId> entityIds = new Object2IntOpenHashMap<>();
    /** The pack has a shadow program, so Iris runs a shadow pass. */
    private final boolean shadowProgram;

    /** shaders: the pack's shaders/ folder; userValues: the user's option values (shaderpacks/<pack>.txt). */
    public ShaderPack(Path shaders, Properties userValues) throws IOException {
        shadowProgram = Files.exists(shaders.resolve("shadow.vsh")) || Files.exists(shaders.resolve("shadow.fsh"));
        Map<String, Boolean> switches = new LinkedHashMap<>();
        Map<String, String> values = new LinkedHashMap<>();
        try (Stream<Path> files = Files.walk(shaders)) {
            for (Path file : files.filter(f -> f.toString().matches(".*\\.(glsl|vsh|fsh|gsh|csh)")).toList()) {
                for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                    Matcher m = VALUE.matcher(line);
                    if (m.matches()) {
                        values.putIfAbsent(m.group(1), m.group(2));
                    } else if ((m = SWITCH.matcher(line)).matches()) {
                        switches.putIfAbsent(m.group(2), m.group(1) == null);
                    }
                }
            }
        }
        OptionSet set = new OptionSet(switches, values);
        Map<String, Boolean> chosenSwitches = new HashMap<>();
        Map<String, String> chosenValues = new HashMap<>();
        for (String name : userValues.stringPropertyNames()) {
            String value = userValues.getProperty(name).trim();
            if (switches.containsKey(name) && (value.equals("true") || value.equals("false"))) {
                chosenSwitches.put(name, Boolean.parseBoolean(value));
            } else if (values.containsKey(name)) {
                chosenValues.put(name, value);
            }
        }
        shaderPackOptions = new ShaderPackOptions(new OptionValues(set, chosenSwitches, chosenValues));

        Properties properties = read(shaders.resolve("shaders.properties"));
        for (String key : new TreeSet<>(properties.stringPropertyNames())) {
            String path = properties.getProperty(key).trim();
            int colon = path.indexOf(':');
            if (key.startsWith("customTexture.") && colon > 0) {
                customTextures.put(key.substring("customTexture.".length()),
                        new CustomTextureData.ResourceData(path.substring(0, colon), path.substring(colon + 1)));
            }
        }

        idLines(read(shaders.resolve("block.properties")), "block.").forEach((id, names) -> {
            List<BlockEntry> entries = new ArrayList<>();
            for (String name : names) {
                // namespace:block:property=value... ; a name without a namespace is minecraft's
                List<String> parts = new ArrayList<>(List.of(name.split(":")));
                Map<String, String> predicates = new LinkedHashMap<>();
                while (parts.size() > 1 && parts.get(parts.size() - 1).contains("=")) {
                    String[] predicate = parts.remove(parts.size() - 1).split("=", 2);
                    predicates.put(predicate[0], predicate[1]);
                }
                entries.add(new BlockEntry(id(String.join(":", parts)), predicates));
            }
            blockProperties.put((int) id, entries);
        });
        itemIds.defaultReturnValue(-1);
        idLines(read(shaders.resolve("item.properties")), "item.")
                .forEach((id, names) -> names.forEach(n -> itemIds.put(id(n), (int) id)));
        entityIds.defaultReturnValue(-1);
        idLines(read(shaders.resolve("entity.properties")), "entity.")
                .forEach((id, names) -> names.forEach(n -> entityIds.put(id(n), (int) id)));
    }

    private static Properties read(Path file) throws IOException {
        Properties properties = new Properties();
        if (Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.ISO_8859_1)) {
                properties.load(reader);
            }
        }
        return properties;
    }

    /** "prefix<id> = name name ..." lines, by id; lines whose id is not a number are skipped. */
    private static Map<Integer, List<String>> idLines(Properties properties, String prefix) {
        Map<Integer, List<String>> lines = new TreeMap<>();
        for (String key : properties.stringPropertyNames()) {
            if (key.startsWith(prefix) && key.substring(prefix.length()).matches("\\d+")
                    && !properties.getProperty(key).isBlank()) {
                lines.put(Integer.parseInt(key.substring(prefix.length())),
                        List.of(properties.getProperty(key).trim().split("\\s+")));
            }
        }
        return lines;
    }

    private static NamespacedId id(String name) {
        int colon = name.indexOf(':');
        return colon < 0 ? new NamespacedId("minecraft", name)
                : new NamespacedId(name.substring(0, colon), name.substring(colon + 1));
    }

    public boolean hasShadowProgram() {
        return shadowProgram;
    }

    public ShaderPackOptions getShaderPackOptions() {
        return shaderPackOptions;
    }

    /** Sampler name to the texture it names. */
    public Map<String, CustomTextureData> getCustomTextures() {
        return customTextures;
    }

    public Int2ObjectMap<List<BlockEntry>> getBlockProperties() {
        return blockProperties;
    }

    public Object2IntMap<NamespacedId> getItemIds() {
        return itemIds;
    }

    public Object2IntMap<NamespacedId> getEntityIds() {
        return entityIds;
    }
}
