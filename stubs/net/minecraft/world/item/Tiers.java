/* Stand-in for Minecraft 1.20.1's Tiers (stubs/): the vanilla tool tiers and what repairs them. */
package net.minecraft.world.item;

import net.minecraft.world.item.crafting.Ingredient;

public enum Tiers implements Tier {
    WOOD("oak_planks"),
    STONE("stone"),
    IRON("iron_ingot"),
    DIAMOND("diamond"),
    GOLD("gold_ingot"),
    NETHERITE("netherite_ingot");

    private final String repairItem;

    Tiers(String repairItem) {
        this.repairItem = repairItem;
    }

    @Override
    public Ingredient m_6282_() {
        return Ingredient.of(repairItem);
    }
}
