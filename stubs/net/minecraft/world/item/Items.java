/* Stand-in for Minecraft 1.20.1's Items (stubs/): an item for each placeable block, the tools, armor and materials the mod's item classes sort, and the items and tags the item table names. */
package net.minecraft.world.item;

import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;

public final class Items {
    public static final Item AIR = register("air", new BlockItem(Blocks.f_50016_, new Item.Properties()));

    static {
        for (Map.Entry<ResourceKey<Block>, Block> entry : BuiltInRegistries.f_256975_.m_6579_()) {
            Block block = entry.getValue();
            if (!block.m_49966_().m_60795_() && !(block instanceof LiquidBlock)) {
                register(entry.getKey().m_135782_(), new BlockItem(block, new Item.Properties()));
            }
        }
        for (String material : new String[] {"iron_ingot", "gold_ingot", "diamond", "netherite_ingot", "leather", "scute"}) {
            register(material, new Item(new Item.Properties()));
        }
        // The items the item table names (it classes the rest by tier, armour material or tag).
        for (String name : new String[] {"bucket", "water_bucket", "lava_bucket", "shears", "compass", "slime_ball"}) {
            register(name, new Item(new Item.Properties()));
        }
        tag("ingots/iron", "iron_ingot");
        tag("ingots/gold", "gold_ingot");
        tag("gems/diamond", "diamond");
        register("apple", new Item(new Item.Properties().food()));
        register("iron_pickaxe", new TieredItem(Tiers.IRON, new Item.Properties()));
        register("diamond_sword", new TieredItem(Tiers.DIAMOND, new Item.Properties()));
        register("iron_chestplate", new ArmorItem(ArmorMaterials.IRON, new Item.Properties()));
        // The rest of the items the item table names (their blocks' items come from the loop above).
        for (String name : new String[] {"glass_bottle", "potion", "splash_potion", "lingering_potion",
                "experience_bottle", "emerald", "amethyst_shard", "diamond_horse_armor", "iron_nugget", "minecart",
                "flint_and_steel", "iron_horse_armor", "gold_nugget", "clock", "golden_horse_armor", "copper_ingot",
                "spyglass"}) {
            register(name, new Item(new Item.Properties()));
        }
        tag("gems/emerald", "emerald");
        tag("gems/amethyst", "amethyst_shard");
        tag("nuggets/iron", "iron_nugget");
        tag("nuggets/gold", "gold_nugget");
        tag("ingots/copper", "copper_ingot");
    }

    private Items() {
    }

    private static Item register(String name, Item item) {
        return register(new ResourceLocation("minecraft", name), item);
    }

    private static Item register(ResourceLocation id, Item item) {
        BuiltInRegistries.f_257033_.register(ResourceKey.m_135785_(Registries.f_256913_, id), item);
        return item;
    }

    private static void tag(String path, String item) {
        BuiltInRegistries.f_257033_.bindTag(TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("forge", path)),
                List.of(BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("minecraft", item))));
    }

    /** Touching the class fills the item registry. */
    public static void bootstrap() {
    }
}
