/* Stand-in for Minecraft 1.20.1's ArmorMaterials (stubs/): the vanilla armor materials and what repairs them. */
package net.minecraft.world.item;

import net.minecraft.world.item.crafting.Ingredient;

public enum ArmorMaterials implements ArmorMaterial {
    LEATHER("leather"),
    CHAIN("iron_ingot"),
    IRON("iron_ingot"),
    GOLD("gold_ingot"),
    DIAMOND("diamond"),
    TURTLE("scute"),
    NETHERITE("netherite_ingot");

    private final String repairItem;

    ArmorMaterials(String repairItem) {
        this.repairItem = repairItem;
    }

    @Override
    public Ingredient m_6230_() {
        return Ingredient.of(repairItem);
    }
}
