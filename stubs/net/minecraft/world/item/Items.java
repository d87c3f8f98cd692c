/* Stand-in for Minecraft 1.20.1's Items (stubs/): an item for each placeable block, and the tools, armor and materials the mod's item classes sort. */
package net.minecraft.world.item;

import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;

public final class Items {
    public static final Item AIR = register("air", new BlockItem(Blocks.f_50016_, new Item.Properties()));

    static {
        for (Map.Entry<ResourceKey<Block>, Block> entry : BuiltInRegistries.f_256975_.m_6579_()) {
            Block block = entry.getValue();
            if (!block.m_49966_().m_60795_() && !(block instanceof LiquidBlock)) {
                register(entry.getKey().m_135782_().m_135815_(), new BlockItem(block, new Item.Properties()));
            }
        }
        for (String material : new String[] {"iron_ingot", "gold_ingot", "diamond", "netherite_ingot", "leather", "scute"}) {
            register(material, new Item(new Item.Properties()));
        }
        register("apple", new Item(new Item.Properties().food()));
        register("iron_pickaxe", new TieredItem(Tiers.IRON, new Item.Properties()));
        register("diamond_sword", new TieredItem(Tiers.DIAMOND, new Item.Properties()));
        register("iron_chestplate", new ArmorItem(ArmorMaterials.IRON, new Item.Properties()));
    }

    private Items() {
    }

    private static Item register(String name, Item item) {
        BuiltInRegistries.f_257033_.register(ResourceKey.m_135785_(Registries.f_256913_, new ResourceLocation("minecraft", name)), item);
        return item;
    }

    /** Touching the class fills the item registry. */
    public static void bootstrap() {
    }
}
