/*
 * Gives blocks material classes by packing a class number into the block-state ids a shader pack
 * reads, and builds a one-row RGBA table texture with one texel per class. A pack that asks for
 * the material_table texture sets a flag through noteCustomTexture, and mergeInto consumes that
 * flag once per pass. When the config allows, merge applies the bundled tables and the user's
 * rules, infers classes for other blocks from sound, tags and name words, and gives the bare flag
 * to unlisted unlit collidable states. Items and entities are built last, sharing the same problem
 * list and user rules.
 */
package com.dorvovo.shaderscompanion.client;

import com.dorvovo.shaderscompanion.ShadersCompanion;

import it.unimi.dsi.fastutil.objects.Object2IntFunction;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.irisshaders.iris.shaderpack.materialmap.NamespacedId;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.registries.ForgeRegistries;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.system.MemoryUtil;

/**
 * Material classes for blocks, packed into the block ids a shader pack sees,
 * and the small table texture that describes each class.
 */
public final class Materials {
    private Materials() {}

    /** Written into the table's first texel. */
    static final int PROTOCOL = 1;

    /** Width in texels of the one-row table. */
    static final int TABLE_WIDTH = 512;

    /**
     * Compared against the location passed to noteCustomTexture; no other texture name starts a
     * pass.
     */
    static final String TABLE = "material_table";

    /**
     * Ids at or above 0x4000 (16384) are flagged, and their low nine bits (0..511) hold the class.
     * For example, iron is class 9, so 0x4000|9 = 16393, and 16393 & 0x1FF gives back 9.
     */
    static final int FLAG_RANGE = 0x4000;
    static final int CLASS_MASK = 0x1FF;

    /**
     * The vanilla table is applied before the mod table in merge.
     */
    private static final String VANILLA = "/assets/shaderscompanion/materials/vanilla.json";
    private static final String MODS = "/assets/shaderscompanion/materials/mods.json";

    /** name, then the three channel values written into the class's table texel. */
    private static final Object[][] CLASSES = {
        {"glass", 255, 10, 0},
        {"ice", 235, 5, 0},
        {"gel", 190, 5, 0},
        {"polished", 120, 10, 0},
        {"glazed", 200, 10, 0},
        {"concrete", 90, 10, 0},
        {"obsidian", 215, 10, 0},
        {"gem", 220, 43, 0},
        {"iron", 180, 230, 0},
        {"gold", 200, 231, 0},
        {"aluminum", 170, 232, 0},
        {"chrome", 210, 233, 0},
        {"copper", 165, 234, 0},
        {"exposed_copper", 120, 234, 0},
        {"silver", 190, 237, 0},
        {"metal", 140, 255, 0},
        {"dark_metal", 150, 255, 0},
        {"sound_metal", 140, 255, 0},
        {"sound_copper", 165, 234, 0},
        {"sound_dark_metal", 150, 255, 0},
        {"paint", 170, 10, 0},
    };

    /**
     * Numbers are 1-based so that 0 can mean no class. An unknown name throws, which fails class
     * loading for the constants below and throws inside infer or tagClass for map values resolved
     * there.
     */
    static int classNumber(String name) {
        for (int i = 0; i < CLASSES.length; i++) {
            if (CLASSES[i][0].equals(name)) return i + 1;
        }
        throw new IllegalArgumentException("No material class " + name);
    }

    private static final int GLASS = classNumber("glass");
    private static final int ICE = classNumber("ice");
    private static final int METAL = classNumber("metal");
    private static final int GEM = classNumber("gem");

    /** The classes that share the metal family. */
    private static final Set<Integer> METALS = Set.of(
        classNumber("iron"), classNumber("gold"), classNumber("aluminum"),
        classNumber("chrome"), classNumber("copper"), classNumber("exposed_copper"),
        classNumber("silver"), METAL, classNumber("dark_metal")
    );

    /** The class a metal known only by its sound lands on. */
    private static final Map<Integer, Integer> SOUND_CLASSES = Map.of(
        METAL, classNumber("sound_metal"),
        classNumber("copper"), classNumber("sound_copper"),
        classNumber("dark_metal"), classNumber("sound_dark_metal")
    );

    /** forge:storage_blocks/<type> tags, in the order they are checked, and the class each gives. */
    static final Map<String, String> STORAGE_TAGS = ordered(
        Map.entry("iron", "iron"), Map.entry("gold", "gold"), Map.entry("copper", "copper"),
        Map.entry("netherite", "dark_metal"), Map.entry("aluminum", "aluminum"),
        Map.entry("aluminium", "aluminum"), Map.entry("silver", "silver"),
        Map.entry("platinum", "silver"), Map.entry("steel", "metal"), Map.entry("lead", "metal"),
        Map.entry("tin", "metal"), Map.entry("bronze", "metal"), Map.entry("brass", "metal"),
        Map.entry("nickel", "metal"), Map.entry("zinc", "metal"), Map.entry("osmium", "metal"),
        Map.entry("invar", "metal"), Map.entry("electrum", "gold"), Map.entry("constantan", "copper"),
        Map.entry("titanium", "metal"), Map.entry("chrome", "chrome"), Map.entry("uranium", "metal"),
        Map.entry("tungsten", "metal"), Map.entry("diamond", "gem"), Map.entry("emerald", "gem"),
        Map.entry("amethyst", "gem"), Map.entry("quartz", "glazed")
    );

    /** Strong words: one alone is enough on a full cube. */
    private static final Map<String, String> STRONG_WORDS = Map.ofEntries(
        Map.entry("glass", "glass"), Map.entry("ice", "ice"), Map.entry("steel", "metal"),
        Map.entry("marble", "glazed"), Map.entry("glazed", "glazed"), Map.entry("quartz", "glazed"),
        Map.entry("polished", "polished"), Map.entry("obsidian", "obsidian"),
        Map.entry("chrome", "chrome"), Map.entry("aluminum", "aluminum"),
        Map.entry("aluminium", "aluminum"), Map.entry("titanium", "metal")
    );

    /** Weak words: they only count when a tag or the block's sound backs them up. */
    private static final Map<String, String> WEAK_WORDS = Map.ofEntries(
        Map.entry("iron", "iron"), Map.entry("gold", "gold"), Map.entry("golden", "gold"),
        Map.entry("copper", "copper"), Map.entry("silver", "silver"), Map.entry("platinum", "silver"),
        Map.entry("metal", "metal"), Map.entry("metallic", "metal"), Map.entry("lead", "metal"),
        Map.entry("tin", "metal"), Map.entry("bronze", "metal"), Map.entry("brass", "metal"),
        Map.entry("tungsten", "metal"), Map.entry("plate", "metal"), Map.entry("sheet", "metal"),
        Map.entry("tile", "glazed"), Map.entry("tiles", "glazed"), Map.entry("ceramic", "glazed"),
        Map.entry("porcelain", "glazed"), Map.entry("concrete", "concrete"),
        Map.entry("smooth", "polished"), Map.entry("exposed", "exposed_copper")
    );

    /**
     * If any underscore-split word of a block's key is in this set, infer returns 0 before sound
     * or tags are looked at.
     */
    private static final Set<String> EXCLUDED_WORDS = Set.of(
        "ore", "raw", "sandstone", "nugget", "dust", "crop", "sapling", "leaves",
        "flower", "bush", "weathered", "oxidized"
    );

    /** Words that mark a rough surface: the block's sound is then ignored. */
    private static final Set<String> ROUGH_WORDS = Set.of(
        "stone", "cobblestone", "cobble", "rock", "brick", "bricks", "plank",
        "planks", "wood", "log", "wool", "carpet", "dirt", "sand", "gravel",
        "clay", "terracotta", "mud", "moss"
    );

    /**
     * A LinkedHashMap keeps insertion order, so tagClass walks the storage tags exactly as listed
     * and the first matching tag wins.
     */
    @SafeVarargs
    private static Map<String, String> ordered(Map.Entry<String, String>... entries) {
        Map<String, String> map = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : entries) map.put(entry.getKey(), entry.getValue());
        return Collections.unmodifiableMap(map);
    }

    /** The class bits of a state's id, or 0 when it has none. */
    static int classOf(Object2IntMap<BlockState> ids, BlockState state) {
        // Both a null map and a state that is absent (-1) yield 0, as does any id below the flag
        // range.
        if (ids == null) return 0;
        int id = ids.getOrDefault(state, -1);
        return id >= FLAG_RANGE ? (id & CLASS_MASK) : 0;
    }

    /** An id in the flag range that has no class bits yet. */
    static boolean takesClass(int id) {
        // For example, 0x4000 takes a class, while 0x4009 (already classed) and 200 (below the
        // range) do not.
        return id >= FLAG_RANGE && (id & CLASS_MASK) == 0;
    }

    /** Layer classes over the pack's ids: without a class the pack's id stands; a key
     *  the pack listed keeps its id, with the class added when the id takes one;
     *  anything else gets the flag with the class. */
    static <K> Object2IntFunction<K> withClasses(Object2IntFunction<K> packIds, Object2IntFunction<K> classes) {
        // Listed keys can only be told apart when packIds is also a map; otherwise every classed
        // key gets the flag-plus-class form.
        Object2IntMap<K> listed = packIds instanceof Object2IntMap<K> map ? map : null;
        return new Object2IntFunction<K>() {
            @Override
            public int getInt(Object key) {
                int material = classes.getInt(key);
                // With no class, the pack's answer passes through unchanged, including its default
                // for unknown keys.
                if (material <= 0) return packIds.getInt(key);
                if (listed != null && listed.containsKey(key)) {
                    int id = listed.getInt(key);
                    // For example, a listed id of 16384 with class 9 becomes 16393, while a listed
                    // id of 100 stays 100 and the class is dropped.
                    return takesClass(id) ? (id | material) : id;
                }
                return FLAG_RANGE | material;
            }
            @Override
            public int defaultReturnValue() {
                return packIds.defaultReturnValue();
            }
        };
    }

    /**
     * Builds an Iris NamespacedId from the key's m_135827_ and m_135815_ parts.
     */
    public static NamespacedId namespacedId(ResourceLocation key) {
        return new NamespacedId(key.m_135827_(), key.m_135815_());
    }

    static String className(int material) {
        // Takes a class number from 1 to CLASSES.length; 0 or anything larger throws
        // ArrayIndexOutOfBoundsException.
        return (String) CLASSES[material - 1][0];
    }

    /** The little table: one texel per class at x=1..n, a header in x=0. */
    static ByteBuffer tableTexels() {
        // memCalloc returns zeroed native memory of 512 × 4 = 2048 bytes, so texels past the last
        // class stay all zero. The caller owns the buffer and must memFree it.
        ByteBuffer texels = MemoryUtil.memCalloc(TABLE_WIDTH * 4);
        // Absolute puts leave the buffer position at 0, so the whole buffer is read from its start
        // by GL. The header's third byte carries PROTOCOL.
        texels.put(0, (byte) 42).put(1, (byte) 42).put(2, (byte) PROTOCOL);
        for (int i = 0; i < CLASSES.length; i++) {
            // Class i+1 sits at texel x = i+1. For example, iron (index 8) starts at byte 36,
            // texel 9, which matches class number 9. The double cast unboxes the Integer; values
            // up to 255 wrap to negative bytes but keep the same bits.
            int at = (i + 1) * 4;
            texels.put(at, (byte) (int) CLASSES[i][1])
                .put(at + 1, (byte) (int) CLASSES[i][2])
                .put(at + 2, (byte) (int) CLASSES[i][3])
                .put(at + 3, (byte) 0xFF);
        }
        return texels;
    }

    static void uploadTable() {
        ByteBuffer texels = tableTexels();
        try {
            // Writes into whatever texture is bound to GL_TEXTURE_2D, so it needs a current GL
            // context and a bound texture of at least 512×1.
            GL11C.glTexSubImage2D(GL11C.GL_TEXTURE_2D, 0, 0, 0, TABLE_WIDTH, 1,
                GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, texels);
        } finally {
            // The finally block frees the native buffer even when the GL call throws.
            MemoryUtil.memFree(texels);
        }
    }

    /** Set when the pack asks for the material_table texture: the map pass runs only then. */
    private static boolean tableWanted;

    public static void noteCustomTexture(String location) {
        if (TABLE.equals(location)) tableWanted = true;
    }

    /** One-line summary of the last pass. */
    static String status = "no shader pack has asked for it";

    /** The map pass: tables and user overrides, then inference, then the no-light marks. */
    public static void mergeInto(Object2IntMap<BlockState> ids) {
        // Reading and clearing the flag means each request runs at most one pass. Item and entity
        // classes are cleared even when the pass is skipped, so results from an earlier pack do
        // not linger.
        boolean wanted = tableWanted;
        tableWanted = false;
        ItemMaterials.clear();
        EntityMaterials.clear();
        if (!wanted) {
            status = "the shader pack doesn't read it";
            return;
        }
        if (!Config.ENABLED.get() || !Config.MATERIALS.get()) {
            status = "turned off in the config";
            return;
        }
        // Catching Throwable records the failure in status and the log instead of propagating it;
        // ids may already be partly changed by then.
        try {
            merge(ids);
        } catch (Throwable t) {
            status = "stopped after an error: " + t;
            ShadersCompanion.LOGGER.error("Shaders Companion couldn't give blocks their material classes", t);
        }
    }

    private static void merge(Object2IntMap<BlockState> ids) {
        long start = System.nanoTime();
        // The bundled tables first, then the user's own overrides.
        Reference2IntOpenHashMap<Block> fixed = new Reference2IntOpenHashMap<>();
        List<String> problems = new ArrayList<>();
        // User rules are loaded first so their problems are collected, but they are applied only
        // after both bundled tables.
        List<MaterialRules.Rule> user = MaterialRules.user(problems);
        // Apply calls run in the order vanilla, mods, user; the vanilla call's count is not kept.
        MaterialRules.apply(MaterialRules.resource(VANILLA, MaterialRules.Kind.BLOCK, "the vanilla table", problems),
            MaterialRules.Kind.BLOCK, BuiltInRegistries.f_256975_, fixed, true, problems);
        int fromMods = MaterialRules.apply(
            MaterialRules.resource(MODS, MaterialRules.Kind.BLOCK, "the mod table", problems),
            MaterialRules.Kind.BLOCK, BuiltInRegistries.f_256975_, fixed, true, problems);
        int overrides = MaterialRules.apply(user, MaterialRules.Kind.BLOCK,
            BuiltInRegistries.f_256975_, fixed, false, problems);

        int states = 0, blocksFixed = 0, blocksInferred = 0, skippedIds = 0;
        Map<String, List<String>> inferred = new TreeMap<>();
        Set<Block> liquids = liquidBlocks();
        for (Map.Entry<ResourceKey<Block>, Block> entry : ForgeRegistries.BLOCKS.getEntries()) {
            Block block = entry.getValue();
            ResourceLocation key = entry.getKey().m_135782_();
            // fluid blocks get no class
            if (liquids.contains(block)) continue;
            // A table entry takes precedence over inference. Unlisted blocks whose key's m_135827_
            // is "minecraft" get 0 and are skipped.
            boolean isFixed = fixed.containsKey(block);
            int material = isFixed ? fixed.getInt(block)
                : "minecraft".equals(key.m_135827_()) ? 0 : infer(block, key);
            if (material <= 0) continue;
            int given = 0;
            for (BlockState state : block.m_49965_().m_61056_()) {
                int id = ids.getOrDefault(state, -1);
                if (id < 0) {
                    // States the pack doesn't list get flag|class. Inferred blocks skip states
                    // with no collision shape, while table entries class every state.
                    if (!isFixed && hasNoCollision(state)) continue;
                    ids.put(state, FLAG_RANGE | material);
                } else if (!takesClass(id)) {
                    skippedIds++;
                    continue;
                } else {
                    ids.put(state, id | material);
                }
                given++;
            }
            // A block is counted only if at least one of its states actually got a class.
            if (given > 0) {
                states += given;
                if (isFixed) {
                    blocksFixed++;
                } else {
                    blocksInferred++;
                    // The TreeMap groups inferred keys by class name so the log lists the classes
                    // alphabetically.
                    inferred.computeIfAbsent(className(material), k -> new ArrayList<>())
                        .add(key.toString());
                }
            }
        }
        // Unlisted states that give no light and have collision get the bare flag,
        // except on plant-like blocks.
        int unlit = 0;
        // Runs after classing, so classed states already have an id of 0 or more and are never
        // overwritten. Each state marked here gets class 0 under classOf.
        for (Map.Entry<ResourceKey<Block>, Block> entry : ForgeRegistries.BLOCKS.getEntries()) {
            Block block = entry.getValue();
            if (plantLike(block, entry.getKey().m_135782_())) continue;
            for (BlockState state : block.m_49965_().m_61056_()) {
                if (ids.getOrDefault(state, -1) < 0 && state.m_60791_() == 0 && !hasNoCollision(state)) {
                    ids.put(state, FLAG_RANGE);
                    unlit++;
                }
            }
        }
        int soundOnly = 0;
        for (Map.Entry<String, List<String>> entry : inferred.entrySet()) {
            // This counts only inferred blocks that reached a sound_ class through SOUND_CLASSES;
            // glass or gem known only by sound, and metal block entities, are not included.
            soundOnly += entry.getKey().startsWith("sound_") ? entry.getValue().size() : 0;
        }
        status = String.format("%d blocks (%d block states) given a class: %d from the tables (%d from the mod table%s), %d inferred (%d by their sound alone); %d states kept the pack's own id; %d other unlisted states marked as giving no light; %.0f ms",
            blocksFixed + blocksInferred, states, blocksFixed, fromMods,
            overrides > 0 ? ", " + overrides + " overrides" : "", blocksInferred, soundOnly,
            skippedIds, unlit, (System.nanoTime() - start) / 1e6)
            + (problems.isEmpty() ? "" : "; " + problems.size() + " problems in the tables (see the log)");
        ShadersCompanion.LOGGER.info("Shaders Companion materials: {}", status);
        for (Map.Entry<String, List<String>> entry : inferred.entrySet()) {
            ShadersCompanion.LOGGER.info("Shaders Companion materials: inferred {} ({}): {}",
                entry.getKey(), entry.getValue().size(), String.join(", ", entry.getValue()));
        }
        // Items and entities each run in their own try, so one failing doesn't stop the other.
        // Both add their problems to the same list, which is logged afterwards.
        try {
            ItemMaterials.build(problems, user);
            status += "; " + ItemMaterials.status;
        } catch (Throwable t) {
            status += "; items stopped after an error: " + t;
            ShadersCompanion.LOGGER.error("Shaders Companion couldn't give items their material classes", t);
        }
        try {
            EntityMaterials.build(problems, user);
            status += "; " + EntityMaterials.status;
        } catch (Throwable t) {
            status += "; entities stopped after an error: " + t;
            ShadersCompanion.LOGGER.error("Shaders Companion couldn't give entities their material classes", t);
        }
        for (String problem : problems) {
            ShadersCompanion.LOGGER.warn("Shaders Companion materials: {}", problem);
        }
    }

    private static Set<Block> liquidBlocks() {
        // An identity set, because blocks are compared as registry objects.
        Set<Block> blocks = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Fluid fluid : ForgeRegistries.FLUIDS.getValues()) {
            try {
                Block block = fluid.m_76145_().m_76188_().m_60734_();
                // Blocks.f_50016_ is left out. A RuntimeException or LinkageError for one fluid
                // skips only that fluid.
                if (block != Blocks.f_50016_) blocks.add(block);
            } catch (RuntimeException | LinkageError ignored) {}
        }
        return blocks;
    }

    /** Guesses a class from the block's sound, tags and name; 0 when they disagree or say too little. */
    static int infer(Block block, ResourceLocation key) {
        // For example, if the words include "ore", the method returns 0 at once.
        String[] words = key.m_135815_().toLowerCase(Locale.ROOT).split("_");
        for (String word : words) {
            if (EXCLUDED_WORDS.contains(word)) return 0;
        }
        BlockState state = block.m_49966_();
        int sound = soundClass(state.m_60827_());
        boolean rough = false;
        for (String word : words) rough |= ROUGH_WORDS.contains(word);
        // A rough word in the name, or an m_60791_ value above 0, drops the sound signal entirely.
        if (rough || state.m_60791_() > 0) sound = 0;
        int tag = tagClass(state);
        // a strong word outranks a weak one
        int strongName = 0, weakName = 0;
        for (String word : words) {
            // Takes the first strong word and the first weak word, in name order.
            if (strongName == 0 && STRONG_WORDS.containsKey(word)) strongName = classNumber(STRONG_WORDS.get(word));
            if (weakName == 0 && WEAK_WORDS.containsKey(word)) weakName = classNumber(WEAK_WORDS.get(word));
        }
        int name = strongName != 0 ? strongName : weakName;
        int chosen = 0;
        // Signals are checked in the order sound, tag, name. A later signal from the same family
        // replaces the earlier one, so the name beats the tag, which beats the sound. For example,
        // metal sound (16), a gold storage tag (10) and the word "iron" (9) give 9. Glass sound
        // together with the word "steel" gives 0.
        for (int signal : new int[] {sound, tag, name}) {
            if (signal == 0) continue;
            // two clearly different materials read as nothing rather than a guess
            if (chosen != 0 && family(chosen) != family(signal)) return 0;
            chosen = signal;
        }
        if (chosen == 0) return 0;
        boolean full = isFullCube(state);
        // a full cube needs one strong signal; other shapes need a tag, or sound and name together
        boolean enough = full
            ? (sound != 0 || tag != 0 || strongName != 0)
            : (tag != 0 || (sound != 0 && name != 0));
        if (!enough) return 0;
        // a metal known only by its sound gets the matching sound class, except on block entities
        if (tag == 0 && name == 0 && family(sound) == METAL && !(block instanceof EntityBlock)) {
            // Metal sound alone on a full cube gives class 16, which maps to sound_metal (18).
            // soundClass only returns metal, copper or dark_metal in this family, and all three
            // are keys of SOUND_CLASSES.
            return SOUND_CLASSES.getOrDefault(sound, chosen);
        }
        return chosen;
    }

    /** Whether the block's shape fills the whole cube. */
    private static boolean isFullCube(BlockState state) {
        try {
            // The shape is taken with an empty getter at the origin. Any throw counts as not full,
            // which then needs stronger evidence in infer.
            return Block.m_49916_(state.m_60808_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_));
        } catch (Throwable t) {
            return false;
        }
    }

    /** Glass and ice count as one family, all metals as another. */
    private static int family(int material) {
        // Glass and ice become GLASS and every metal becomes METAL; any other class is its own
        // family, so gem and glazed disagree.
        if (material == GLASS || material == ICE) return GLASS;
        return METALS.contains(material) ? METAL : material;
    }

    private static int soundClass(SoundType sound) {
        // Matches a few SoundType constants by identity; any other sound gives 0.
        if (sound == SoundType.f_56744_) return GLASS;
        if (sound == SoundType.f_56743_ || sound == SoundType.f_56749_
            || sound == SoundType.f_56728_ || sound == SoundType.f_56762_) return METAL;
        if (sound == SoundType.f_154663_) return classNumber("copper");
        if (sound == SoundType.f_56725_) return classNumber("dark_metal");
        if (sound == SoundType.f_154654_) return GEM;
        return 0;
    }

    private static int tagClass(BlockState state) {
        // Glass tags are checked first, then ice, then the storage tags in order. For example, a
        // block tagged both storage_blocks/iron and storage_blocks/steel gets iron.
        if (state.m_204336_(tag("forge", "glass")) || state.m_204336_(tag("forge", "glass_panes"))) return GLASS;
        if (state.m_204336_(tag("minecraft", "ice"))) return ICE;
        for (Map.Entry<String, String> entry : STORAGE_TAGS.entrySet()) {
            if (state.m_204336_(tag("forge", "storage_blocks/" + entry.getKey()))) {
                return classNumber(entry.getValue());
            }
        }
        return 0;
    }

    private static TagKey<Block> tag(String namespace, String path) {
        // A new TagKey is built on each check.
        return TagKey.m_203882_(Registries.f_256747_, new ResourceLocation(namespace, path));
    }

    /** Plants, by the block's sound or a plant word in its name. */
    private static boolean plantLike(Block block, ResourceLocation key) {
        SoundType sound = block.m_49966_().m_60827_();
        if (sound == SoundType.f_56740_ || sound == SoundType.f_56758_
            || sound == SoundType.f_56757_ || sound == SoundType.f_56760_
            || sound == SoundType.f_154664_ || sound == SoundType.f_154673_
            || sound == SoundType.f_56712_ || sound == SoundType.f_56722_
            || sound == SoundType.f_154666_ || sound == SoundType.f_154667_
            || sound == SoundType.f_154665_ || sound == SoundType.f_154671_
            || sound == SoundType.f_154670_ || sound == SoundType.f_271137_
            || sound == SoundType.f_56755_ || sound == SoundType.f_271370_
            || sound == SoundType.f_56752_ || sound == SoundType.f_56741_) return true;
        // This word list differs from EXCLUDED_WORDS; plant, vine(s), grass and crops count here.
        for (String word : key.m_135815_().toLowerCase(Locale.ROOT).split("_")) {
            if (word.equals("sapling") || word.equals("crop") || word.equals("crops")
                || word.equals("flower") || word.equals("bush") || word.equals("leaves")
                || word.equals("plant") || word.equals("vine") || word.equals("vines")
                || word.equals("grass")) return true;
        }
        return false;
    }

    private static boolean hasNoCollision(BlockState state) {
        try {
            // Any throw is treated as no collision, so the state is skipped by inference and by
            // the unlit pass, though table entries still class it.
            return state.m_60812_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_).m_83281_();
        } catch (Throwable t) {
            return true;
        }
    }
}
