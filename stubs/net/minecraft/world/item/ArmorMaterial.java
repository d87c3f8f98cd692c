/* Stand-in for Minecraft 1.20.1's ArmorMaterial (stubs/): only the members the mod calls. */
package net.minecraft.world.item;

import net.minecraft.world.item.crafting.Ingredient;

public interface ArmorMaterial {
    /** getRepairIngredient */
    Ingredient m_6230_();
}
