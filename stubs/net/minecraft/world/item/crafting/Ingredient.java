/* Stand-in for Minecraft 1.20.1's Ingredient (stubs/): a set of items that fit a recipe slot. */
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class Ingredient {
    private final ItemStack[] items;

    private Ingredient(ItemStack[] items) {
        this.items = items;
    }

    /** The registered minecraft items with these names (names not registered are left out). */
    public static Ingredient of(String... names) {
        List<ItemStack> stacks = new ArrayList<>();
        for (String name : names) {
            Item item = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("minecraft", name));
            if (item != null) {
                stacks.add(new ItemStack(item, 1));
            }
        }
        return new Ingredient(stacks.toArray(new ItemStack[0]));
    }

    /** getItems */
    public ItemStack[] m_43908_() {
        return items.clone();
    }
}
