/*
 * Builds a map from item ids to material class numbers at pack load and layers it onto the
 * shaderpack's item id lookup through wrap. build gathers Forge-tagged items, applies the bundled
 * item table and the user rules, then walks every registered item, taking its table value or else
 * an inferred one. It publishes the finished map at the end, and clear empties it again. wrap adds
 * the classes only once build has run.
 */
package com.dorvovo.shaderscompanion.client;

import com.dorvovo.shaderscompanion.ShadersCompanion;

import it.unimi.dsi.fastutil.objects.Object2IntFunction;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import net.irisshaders.iris.shaderpack.materialmap.NamespacedId;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SolidBucketItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraftforge.registries.ForgeRegistries;

/** The mod's item classes, built at pack load: items from the item table and the user rules, the rest
 * inferred from tool tiers, armor materials, gun-item classes (classed as metal) and the Forge storage
 * tags. BlockItems are left to the block classes, except solid buckets, which classify here. */
public final class ItemMaterials {
    private static final String TABLE = "/assets/shaderscompanion/materials/items.json";

    /**
     * The map is never changed after publication; build and clear replace it whole, so readers see
     * either the old or the new map.
     */
    private static volatile Object2IntOpenHashMap<NamespacedId> classes = new Object2IntOpenHashMap<>();
    private static volatile boolean active;

    static String status = "";

    private ItemMaterials() {}

    static void clear() {
        active = false;
        classes = new Object2IntOpenHashMap<>();
        status = "";
    }

    /** Wraps the shaderpack's item id function with the mod's item classes, once they are built and
     * not empty. */
    public static Object2IntFunction<NamespacedId> wrap(Object2IntFunction<NamespacedId> packIds) {
        // Before build or after clear, or with a null function, the pack's function comes back as
        // is.
        if (!active || packIds == null) return packIds;
        // Read once into a local so the emptiness check and the wrapper use the same map even if
        // build or clear swaps it meanwhile.
        var c = classes;
        return c.isEmpty() ? packIds : Materials.withClasses(packIds, c);
    }

    static void build(List<String> problems, List<MaterialRules.Rule> user) {
        long start = System.nanoTime();
        var tags = taggedItems();
        var table = new Reference2IntOpenHashMap<Item>();
        int fullTable = MaterialRules.apply(MaterialRules.resource(TABLE, MaterialRules.Kind.ITEM,
                "the item table", problems), MaterialRules.Kind.ITEM, BuiltInRegistries.f_257033_, table, true, problems);
        // User rules, counted as overrides
        int overrides = MaterialRules.apply(user, MaterialRules.Kind.ITEM, BuiltInRegistries.f_257033_, table, false, problems);
        var result = new Object2IntOpenHashMap<NamespacedId>();
        result.defaultReturnValue(0);
        int tabled = 0;
        // Keyed by class name in sorted order, so the log below prints one line per inferred
        // class, alphabetically.
        var inferred = new TreeMap<String, List<String>>();
        for (var entry : ForgeRegistries.ITEMS.getEntries()) {
            Item item = entry.getValue();
            var id = entry.getKey().m_135782_();
            if (item instanceof BlockItem && !(item instanceof SolidBucketItem)) continue; // block classes cover them
            boolean fromTable = table.containsKey(item);
            // containsKey rather than the value decides, so a table entry of 0 or less drops the
            // item even when inference would class it.
            int cls = fromTable ? table.getInt(item) : infer(item, tags);
            if (cls <= 0) continue;
            result.put(Materials.namespacedId(id), cls);
            if (fromTable) tabled++;
            else inferred.computeIfAbsent(Materials.className(cls), c -> new ArrayList<>()).add(id.toString());
        }
        int inferredTotal = 0;
        for (var ids : inferred.values()) inferredTotal += ids.size();
        // classes is written before active; with both volatile, a wrap call that sees active true
        // also sees this map.
        classes = result;
        active = true;
        // The overrides part appears only when positive, giving "(80 entries)" or "(80 entries, 2
        // overrides)".
        status = String.format("%d items given a class: %d from the item table (%d entries%s), %d inferred; %.0f ms",
                result.size(), tabled, fullTable, overrides > 0 ? ", " + overrides + " overrides" : "",
                inferredTotal, (System.nanoTime() - start) / 1e6);
        ShadersCompanion.LOGGER.info("Shaders Companion materials: {}", status);
        for (var e : inferred.entrySet())
            ShadersCompanion.LOGGER.info("Shaders Companion materials: inferred item {} ({}): {}", e.getKey(), e.getValue().size(), String.join(", ", e.getValue()));
    }

    /** Built-in facts for one item, most specific first: tool tier, armor material, gun class, then the
     * storage tags; 0 when none applies. */
    static int infer(Item item, Reference2IntOpenHashMap<Item> tags) {
        // Whenever item.m_41472_() is true the item gets no inferred class, whatever its tier,
        // material or tags.
        if (item.m_41472_()) return 0;
        // Only the tier and armor lookups are guarded; the gun check and tag lookup below run
        // outside the try.
        try {
            if (item instanceof TieredItem tiered) return tierClass(tiered.m_43314_(), tags);
            if (item instanceof ArmorItem armor) return armorClass(armor.m_40401_(), tags);
        } catch (Throwable t) {
            // A broken mod item must not abort the whole load
            return 0;
        }
        // Gun items of mods are recognized by the simple name of their class or a superclass
        for (Class<?> c = item.getClass(); c != null && c != Item.class; c = c.getSuperclass()) {
            // Each class up to but not including Item is tested, so a subclass of a class whose
            // simple name ends in GunItem also counts; the match is case-sensitive.
            if (c.getSimpleName().endsWith("GunItem")) return Materials.classNumber("metal");
        }
        // Otherwise the class from the Forge storage tags, or 0
        return tags.getInt(item);
    }

    private static int tierClass(Tier tier, Reference2IntOpenHashMap<Item> tags) {
        // Vanilla tiers map directly, e.g. an iron pickaxe gets iron and a netherite sword
        // dark_metal; any other tier falls through to its repair ingredient.
        if (tier == Tiers.WOOD || tier == Tiers.STONE) return 0; // no metal or gem class
        if (tier == Tiers.IRON) return Materials.classNumber("iron");
        if (tier == Tiers.GOLD) return Materials.classNumber("gold");
        if (tier == Tiers.DIAMOND) return Materials.classNumber("gem");
        if (tier == Tiers.NETHERITE) return Materials.classNumber("dark_metal");
        return ingredientClass(tier.m_6282_(), tags); // modded tiers: trace the repair ingredient
    }

    private static int armorClass(ArmorMaterial material, Reference2IntOpenHashMap<Item> tags) {
        if (material == ArmorMaterials.LEATHER || material == ArmorMaterials.TURTLE) return 0;
        if (material == ArmorMaterials.IRON || material == ArmorMaterials.CHAIN) return Materials.classNumber("iron");
        if (material == ArmorMaterials.GOLD) return Materials.classNumber("gold");
        if (material == ArmorMaterials.DIAMOND) return Materials.classNumber("gem");
        if (material == ArmorMaterials.NETHERITE) return Materials.classNumber("dark_metal");
        return ingredientClass(material.m_6230_(), tags); // modded materials: trace the repair ingredient
    }

    /** Class of a repair ingredient when all its stacks are tagged items of one class, else 0. */
    private static int ingredientClass(Ingredient ingredient, Reference2IntOpenHashMap<Item> tags) {
        if (ingredient == null) return 0;
        int found = 0;
        // Every stack must carry the same tag class: stacks A and B both tagged with class c give
        // c, one untagged or differently classed stack gives 0, and an ingredient with no stacks
        // leaves found at 0.
        for (var stack : ingredient.m_43908_()) {
            int cls = tags.getInt(stack.m_41720_());
            if (cls == 0 || (found != 0 && cls != found)) return 0;
            found = cls;
        }
        return found;
    }

    private static final String[] METAL_TAG_FOLDERS = {"ingots", "nuggets", "plates", "gears", "rods"};
    private static final String[] GEM_TAGS = {"diamond", "emerald", "amethyst"};

    /** Items in the Forge metal and gem tags, with their class numbers. */
    private static Reference2IntOpenHashMap<Item> taggedItems() {
        var tagged = new Reference2IntOpenHashMap<Item>();
        // A default of 0 makes getInt on an untagged item return 0, which infer and
        // ingredientClass read as no class.
        tagged.defaultReturnValue(0);
        for (var entry : Materials.STORAGE_TAGS.entrySet()) {
            var storageClass = entry.getValue();
            // gems are tagged from GEM_TAGS below; glazed gets no item tags
            if (storageClass.equals("gem") || storageClass.equals("glazed")) continue;
            // An entry with key k and class c adds the items of forge:ingots/k, nuggets/k,
            // plates/k, gears/k and rods/k under c.
            for (var folder : METAL_TAG_FOLDERS)
                addTagged(tagged, tag(folder + "/" + entry.getKey()), Materials.classNumber(storageClass));
        }
        for (var gem : GEM_TAGS) addTagged(tagged, tag("gems/" + gem), Materials.classNumber("gem"));
        return tagged;
    }

    private static void addTagged(Reference2IntOpenHashMap<Item> tagged, TagKey<Item> tag, int number) {
        // putIfAbsent keeps the first class an item receives, so an item in a storage tag and a
        // gem tag keeps its storage class, and among storage tags the map's iteration order wins.
        for (Holder<Item> item : BuiltInRegistries.f_257033_.m_206058_(tag)) tagged.putIfAbsent(item.m_203334_(), number);
    }

    private static TagKey<Item> tag(String path) {
        return TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("forge", path));
    }
}
