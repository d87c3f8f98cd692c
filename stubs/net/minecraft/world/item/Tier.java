/* Stand-in for Minecraft 1.20.1's Tier (stubs/): only the members the mod calls. */
package net.minecraft.world.item;

import net.minecraft.world.item.crafting.Ingredient;

public interface Tier {
    /** getRepairIngredient */
    Ingredient m_6282_();
}
