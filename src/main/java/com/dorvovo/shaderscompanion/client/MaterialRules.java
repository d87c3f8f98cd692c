/*
 * Collects material-class rules from the jar's tables, the user's JSON file and the user's .rules
 * files as Rule records, then resolves them against a registry into an object-to-class map.
 * Parsing and resolving are separate steps: resource and user only read text and never touch a
 * registry, while apply runs later, once per kind and registry. Every reader appends to a
 * caller-supplied problems list instead of throwing, so one bad entry or file never stops the rest
 * from loading. The order of the returned lists is what makes later rules win, because apply
 * writes them in sequence into one map.
 */
package com.dorvovo.shaderscompanion.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * The rules shared by block materials, item materials and entity materials: which classes exist, and how
 * a rule's target (a literal id, a {@code *} wildcard or a {@code #tag}) is turned into registry objects.
 *
 * <p>Three places write them, and they all land here, in this order, so that a later rule overrides an
 * earlier one:
 * <ol>
 *   <li>the mod's own tables (classpath resources);</li>
 *   <li>{@code config/shaderscompanion-materials.json} (its top-level keys are block classes, and
 *       {@code items} and {@code entities} hold the other two sets of rules);</li>
 *   <li>every {@code *.rules} file in {@code config/shaderscompanion}, read alphabetically.</li>
 * </ol>
 *
 * <p>The {@code .rules} syntax is deliberately small:
 * <pre>
 * # a comment
 * [block|item|entity] &lt;class&gt; &lt;target&gt; [more targets]
 * </pre>
 * {@code block} is the default. A target is an id ({@code minecraft:iron_block}), an id with {@code *}
 * wildcards ({@code mekanism:*_tank}; {@code *} never crosses the {@code :}), or a {@code #tag}
 * ({@code #forge:glass}). Unknown literal ids may be reported; wildcards and tags may legitimately match
 * nothing.
 */
final class MaterialRules {
    /**
     * Resolved against the config directory; its top level holds block classes, with items and
     * entities as nested objects.
     */
    private static final String JSON_FILE = "shaderscompanion-materials.json";
    private static final String RULES_FOLDER = "shaderscompanion";
    /**
     * Every line is a comment, so once written to example.rules and read on a later pass, this
     * text adds no rules.
     */
    private static final String EXAMPLE =
        "# Shaders Companion material rules. Every *.rules file in this folder is read, in alphabetical order, after the\n"
            + "# mod's own tables and config/shaderscompanion-materials.json; later rules win. Changes take effect when the\n"
            + "# shader pack is next loaded (reload it from the shader pack menu, or press the reload shaders key).\n"
            + "#\n"
            + "# A rule: [block|item|entity] <class> <target> [more targets]\n"
            + "#   block is the default. A target is an id (minecraft:iron_block), an id with * wildcards (mekanism:*_tank;\n"
            + "#   * never crosses the :), or a #tag (#forge:glass). A block entity takes its block's class; armour, tools\n"
            + "#   and other items are items; mobs and vehicles are entities (with \"Entity materials\" on in the shader pack).\n"
            + "#\n"
            + "# Classes: glass, ice, gel, polished, glazed, concrete, obsidian, gem, iron, gold, aluminum, chrome, copper,\n"
            + "# exposed_copper, silver, metal, dark_metal, paint (a glossy coat over its colour), and none (no class, even\n"
            + "# where the mod would infer one).\n"
            + "#\n"
            + "# Examples (remove the # in front to use one):\n"
            + "# metal betterblockz:ironslate_*\n"
            + "# none mdm:white_bathtub\n"
            + "# glass #forge:glass\n"
            + "# item metal tacz:modern_kinetic_gun\n"
            + "# entity paint superbwarfare:*\n";

    /**
     * The word is used both to recognise the optional first word of a .rules line and to name the
     * kind in reported problems.
     */
    enum Kind {
        BLOCK("block"), ITEM("item"), ENTITY("entity");

        final String word;

        Kind(String word) {
            this.word = word;
        }
    }

    /**
     * material is never 0: it is -1 for none or whatever Materials.classNumber returned, and
     * source is only a label used in problem messages.
     */
    record Rule(Kind kind, int material, String target, String source) {
    }

    private MaterialRules() {
    }

    /**
     * A material table shipped in the mod's own resources (the jar classpath): {@code {"<class>":
     * ["<target>", ...], ...}}, class named by {@link Materials#classNumber}. Entries whose name starts
     * with {@code _} are ignored; anything else that isn't a class, or lists something that isn't a
     * string, is reported and skipped rather than failing the load.
     */
    static List<Rule> resource(String resource, Kind kind, String source, List<String> problems) {
        List<Rule> rules = new ArrayList<>();
        // Nothing is read if the stream is null, so a missing resource yields an empty list plus
        // one problem rather than an exception.
        try (InputStream in = MaterialRules.class.getResourceAsStream(resource)) {
            if (in == null) {
                problems.add(source + " is missing from the jar");
                return rules;
            }
            // A root that isn't a JSON object makes getAsJsonObject throw, which the catch below
            // turns into a problem.
            readJson(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject(),
                kind, source, false, rules, problems);
        } catch (Exception e) {
            problems.add(source + " can't be read: " + e.getMessage());
        }
        return rules;
    }

    /** Reads the user's materials file, if there is one, then the {@code .rules} files, writing the example
     * {@code .rules} file when the folder has none. */
    static List<Rule> user(List<String> problems) {
        List<Rule> rules = new ArrayList<>();
        Path config = FMLPaths.CONFIGDIR.get();
        Path json = config.resolve(JSON_FILE);
        // The file is optional; when it is absent, no problem is reported and only the .rules
        // folder is read.
        if (Files.isRegularFile(json)) {
            try (Reader reader = Files.newBufferedReader(json, StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                // Passing topLevel true makes readJson skip the items and entities objects here,
                // so they are read only by the two calls below with their own kinds.
                readJson(root, Kind.BLOCK, JSON_FILE, true, rules, problems);
                if (root.has("items") && root.get("items").isJsonObject()) {
                    readJson(root.getAsJsonObject("items"), Kind.ITEM, JSON_FILE + " (items)", false, rules, problems);
                }
                if (root.has("entities") && root.get("entities").isJsonObject()) {
                    readJson(root.getAsJsonObject("entities"), Kind.ENTITY, JSON_FILE + " (entities)", false, rules,
                        problems);
                }
            } catch (Exception e) {
                problems.add(JSON_FILE + " can't be read: " + e.getMessage());
            }
        }
        Path folder = config.resolve(RULES_FOLDER);
        try {
            // Creating the folder first means Files.list never fails just because the folder
            // doesn't exist yet.
            Files.createDirectories(folder);
            List<Path> found;
            try (Stream<Path> files = Files.list(folder)) {
                // Path ordering sorts by file name here, so 10.rules comes before 2.rules, and a
                // rule in zz.rules overrides one in aa.rules.
                found = files.filter(f -> f.getFileName().toString().endsWith(".rules")).sorted().toList();
            }
            if (found.isEmpty()) {
                // found was taken before this write, so the example isn't read on this pass; on
                // later passes it is listed, so it is not rewritten unless every .rules file has
                // been removed.
                Files.writeString(folder.resolve("example.rules"), EXAMPLE, StandardCharsets.UTF_8);
            }
            for (Path file : found) {
                try {
                    readRules(file, rules, problems);
                } catch (IOException e) {
                    problems.add(file.getFileName() + " can't be read: " + e.getMessage());
                }
            }
        } catch (IOException e) {
            problems.add("config/" + RULES_FOLDER + " can't be read: " + e.getMessage());
        }
        return rules;
    }

    /** {@code {"<class>": "<target>" or ["<target>", ...], ...}} - {@code topLevel} is where the block
     * targets live in {@link #JSON_FILE}, together with {@code items} and {@code entities} which mean
     * something else. */
    private static void readJson(JsonObject root, Kind kind, String source, boolean topLevel,
            List<Rule> rules, List<String> problems) {
        for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
            String name = entry.getKey();
            JsonElement value = entry.getValue();
            // Keys starting with an underscore are skipped before any other check, so they can
            // hold anything, even an object.
            if (name.startsWith("_")) {
                continue;
            }
            if (value.isJsonObject()) {
                // Only the materials file's own top level may hold these objects; inside the items
                // or entities object, topLevel is false, so a nested items object is reported.
                if (topLevel && (name.equals("items") || name.equals("entities"))) {
                    continue;
                }
                problems.add(source + ": " + name + " is an object; only \"items\" and \"entities\" may be, at the top");
                continue;
            }
            int material = material(name);
            // none returns -1 and passes this check; only an unrecognised name gives 0.
            if (material == 0) {
                problems.add(source + ": no class named " + name);
                continue;
            }
            if (isString(value)) {
                rules.add(new Rule(kind, material, value.getAsString(), source));
                continue;
            }
            if (value.isJsonArray()) {
                // Each non-string element is reported on its own, while the string elements around
                // it still become rules.
                for (JsonElement element : value.getAsJsonArray()) {
                    if (isString(element)) {
                        rules.add(new Rule(kind, material, element.getAsString(), source));
                    } else {
                        problems.add(source + ": " + name + " lists " + element
                            + ", which isn't an id, pattern or #tag in quotes");
                    }
                }
                continue;
            }
            problems.add(source + ": " + name + " is " + value + ", not a list of ids, patterns and #tags");
        }
    }

    /**
     * Numbers and booleans are primitives too, but they fail the isString check, so a bare 5 is
     * reported rather than read as an id.
     */
    private static boolean isString(JsonElement element) {
        return element.isJsonPrimitive() && element.getAsJsonPrimitive().isString();
    }

    /** One rule per line: {@code [block|item|entity] <class> <target> [more targets]}. */
    private static void readRules(Path file, List<Rule> rules, List<String> problems) throws IOException {
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        for (int i = 0; i < lines.size(); i++) {
            // Trimming first lets an indented # still count as a comment.
            String line = lines.get(i).trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // Line numbers are one-based so the message matches what an editor shows.
            String source = file.getFileName() + " line " + (i + 1);
            String[] words = line.split("\\s+");
            Kind kind = Kind.BLOCK;
            int at = 0;
            // The first word is compared with every kind and no break is needed because the words
            // differ; for example, item metal tacz:gun sets kind to ITEM and at to 1.
            for (Kind candidate : Kind.values()) {
                if (words[0].equalsIgnoreCase(candidate.word)) {
                    kind = candidate;
                    at = 1;
                }
            }
            // A kind word needs at least a class and one target after it: item metal is two words,
            // fewer than at + 2 = 3, and is reported.
            if (words.length < at + 2) {
                problems.add(source + ": a rule is [block|item|entity] <class or none> <id, pattern or #tag> ...");
                continue;
            }
            int material = material(words[at]);
            if (material == 0) {
                problems.add(source + ": no class named " + words[at]);
                continue;
            }
            // Every remaining word becomes its own rule with the same kind and class, so one line
            // can list many targets.
            for (int w = at + 1; w < words.length; w++) {
                rules.add(new Rule(kind, material, words[w], source));
            }
        }
    }

    /** A class, or {@code none} ({@code -1}: the object is explicitly cleared), or 0 when the name
     * means nothing. */
    private static int material(String name) {
        // Class names are matched case-insensitively, so NONE, Glass and glass all work.
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.equals("none")) {
            return -1;
        }
        try {
            // An unknown name is expected to throw IllegalArgumentException, which maps to 0, the
            // value callers treat as no such class.
            return Materials.classNumber(lower);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    /**
     * Writes every rule of {@code kind} into {@code fixed}, in order, so that a later rule overrides an
     * earlier one. A literal id the registry doesn't have is skipped, and reported when {@code report} is
     * set and its namespace is a loaded mod; a target that can't be parsed is always reported.
     *
     * @return how many registry objects got the class
     */
    static <T> int apply(List<Rule> rules, Kind kind, Registry<T> registry, Reference2IntOpenHashMap<T> fixed,
            boolean report, List<String> problems) {
        // Counts every put, so an object matched by two rules, or by a tag and a pattern, is
        // counted twice.
        int set = 0;
        for (Rule rule : rules) {
            if (rule.kind() != kind) {
                continue;
            }
            String target = rule.target();
            try {
                // The tag check comes first, so a target like #forge:* goes here, and the * makes
                // the ResourceLocation constructor throw, which is reported below.
                if (target.startsWith("#")) {
                    TagKey<T> tag = TagKey.m_203882_(registry.m_123023_(), new ResourceLocation(target.substring(1)));
                    for (Holder<T> holder : registry.m_206058_(tag)) {
                        // put replaces any earlier value for the same object, which is what lets a
                        // later rule override an earlier one.
                        fixed.put(holder.m_203334_(), rule.material());
                        set++;
                    }
                } else if (target.contains("*")) {
                    // A pattern without a namespace gets minecraft:, so *_glass only matches
                    // objects in that namespace.
                    String full = target.contains(":") ? target : "minecraft:" + target;
                    // Quoting makes the rest of the target literal and each * becomes [^:]*, so
                    // mekanism:*_tank becomes \Qmekanism:\E[^:]*\Q_tank\E, which matches
                    // mekanism:basic_tank with matches() requiring the whole id.
                    Pattern pattern = Pattern.compile(Pattern.quote(full).replace("*", "\\E[^:]*\\Q"));
                    for (Map.Entry<ResourceKey<T>, T> entry : registry.m_6579_()) {
                        if (pattern.matcher(entry.getKey().m_135782_().toString()).matches()) {
                            fixed.put(entry.getValue(), rule.material());
                            set++;
                        }
                    }
                } else {
                    // An id without a namespace is read as minecraft, and illegal characters
                    // throw, which is reported below.
                    ResourceLocation id = new ResourceLocation(target);
                    T value = registry.m_6612_(id).orElse(null);
                    if (value == null) {
                        // Ids from namespaces that aren't loaded are skipped silently, so rules
                        // for mods that aren't installed cause no noise.
                        if (report && ModList.get().isLoaded(id.m_135827_())) {
                            problems.add(rule.source() + ": no " + kind.word + " " + target);
                        }
                        continue;
                    }
                    fixed.put(value, rule.material());
                    set++;
                }
            } catch (RuntimeException e) {
                problems.add(rule.source() + ": " + target + " is not an id, pattern or #tag (" + e.getMessage() + ")");
            }
        }
        return set;
    }
}
