/* Stand-in for Minecraft 1.20.1's ArmorItem (stubs/): a piece of armor of a material. */
package net.minecraft.world.item;

public class ArmorItem extends Item {
    private final ArmorMaterial material;

    public ArmorItem(ArmorMaterial material, Properties properties) {
        super(properties);
        this.material = material;
    }

    /** getMaterial */
    public ArmorMaterial m_40401_() {
        return material;
    }
}
